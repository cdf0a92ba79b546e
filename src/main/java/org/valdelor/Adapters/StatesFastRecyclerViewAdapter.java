/*
 * Wraps a SpeciesByTaxonAdapter in a StatesRecyclerViewAdapter, which takes optional loading,
 * empty and error views, and names fast-scroll sections from the species at each position.
 */
package org.valdelor.Adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.valdelor.Models.Species;

public class StatesFastRecyclerViewAdapter extends StatesRecyclerViewAdapter implements FastScrollRecyclerView.SectionedAdapter {
    private SpeciesByTaxonAdapter adapter;

    public StatesFastRecyclerViewAdapter(@NonNull SpeciesByTaxonAdapter wrapped, @Nullable View loadingView, @Nullable View emptyView, @Nullable View errorView) {
        super(wrapped, loadingView, emptyView, errorView);
        adapter = wrapped;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        Species item = adapter.getItem(position);
        // The section is the first character of the name, so "Quercus robur" gives "Q"; a missing
        // item, a null name or an empty name gives "".
        return item != null && item.getName() != null && item.getName().length() > 0 ? item.getName().charAt(0) + "" : "";
    }
}
