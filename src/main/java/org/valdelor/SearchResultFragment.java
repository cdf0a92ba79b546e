/*
 * Shows query results in a list for the second tab of SearchActivity. Until setResults is called,
 * the list shows a placeholder empty view through a states wrapper. setResults builds a new
 * ResultListViewAdapter each time, sets it directly for an "OK" status, or wraps it again in the
 * empty state otherwise. The menu's genus and family items call SearchActivity's filter dialogs,
 * so this fragment must be hosted by that activity.
 */
package org.valdelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import org.valdelor.Adapters.ResultListViewAdapter;
import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Models.Project;
import org.valdelor.Models.QResults;

public class SearchResultFragment extends Fragment {

    private RecyclerView listView;
    private ResultListViewAdapter adapter;
    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;
    private View emptyView;

    public SearchResultFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        listView = (RecyclerView) view.findViewById(R.id.result_list_view);
        // A view cache size of 0 makes scrolled-off rows rebind instead of being kept.
        listView.setItemViewCacheSize(0);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(llm);
        // The first view gets an adapter over an empty QResults with no project or listener. The
        // one empty view serves as the loading, empty and error view.
        if (adapter == null) {
            adapter = new ResultListViewAdapter(getContext(), null, R.layout.item_results, R.layout.not_find_button, new QResults(), null);
            emptyView = inflater.inflate(R.layout.view_nodata, listView, false);
            statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(adapter, emptyView, emptyView, emptyView);
            listView.setAdapter(statesRecyclerViewAdapter);
        } else {
            // A view made again for this fragment takes the adapter it already has.
            listView.setAdapter(statesRecyclerViewAdapter);
        }
        // show the empty state view
        statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Clears the adapter's data and detaches it so the old views are released. listView stays null
     * until onCreateView runs again.
     */
    @Override
    public void onDestroyView() {
        adapter.clearData();
        listView.setAdapter(null);
        listView = null;
        super.onDestroyView();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.top_action_filter_genus:
                ((SearchActivity) getActivity()).showGenusFilterDialog();
                return true;
            case R.id.top_action_filter_family:
                ((SearchActivity) getActivity()).showFamilyFilterDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searchresult_fragment, menu);
    }

    /**
     * An "OK" result replaces the states wrapper with the plain adapter, so the empty view goes
     * away. Any other result rebuilds the wrapper around the new adapter, with the empty view
     * shown.
     */
    public void setResults(Project project, QResults results, ObservationListener listener) {
        adapter = new ResultListViewAdapter(getActivity(), project, R.layout.item_results, R.layout.not_find_button, results, listener);
        if (results != null && results.status.equals("OK")) {
            listView.setAdapter(adapter);
        } else {
            statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(adapter, emptyView, emptyView, emptyView);
            listView.setAdapter(statesRecyclerViewAdapter);
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        }
    }
}
