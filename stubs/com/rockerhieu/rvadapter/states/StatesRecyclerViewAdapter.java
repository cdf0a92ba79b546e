/*
 * Wraps an adapter and, in any state but normal, shows only that state's view as a single row, or
 * no row when that view is null; every change in the wrapped adapter is passed on as a full
 * data-set change.
 */
package com.rockerhieu.rvadapter.states;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small replacement for rvadapter-states (not served): wraps an adapter and, outside the normal
 * state, shows one row with the loading, empty or error view instead of its rows.
 */
public class StatesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_EMPTY = 2;

    private static final int TYPE_STATE = Integer.MIN_VALUE;

    private final RecyclerView.Adapter wrapped;
    private final View[] stateViews;
    private int state = STATE_NORMAL;

    public StatesRecyclerViewAdapter(@NonNull RecyclerView.Adapter wrapped, @Nullable View loadingView,
                                     @Nullable View emptyView, @Nullable View errorView) {
        this.wrapped = wrapped;
        this.stateViews = new View[]{null, loadingView, emptyView, errorView};
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return state == STATE_NORMAL ? wrapped.getItemCount() : (stateViews[state] != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return state == STATE_NORMAL ? wrapped.getItemViewType(position) : TYPE_STATE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_STATE) {
            View view = stateViews[state];
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (state == STATE_NORMAL) {
            wrapped.onBindViewHolder(holder, position);
        }
    }
}
