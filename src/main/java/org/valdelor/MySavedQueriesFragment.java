/*
 * Lists the saved queries read from JsonHandler in a RecyclerView wrapped by a
 * StatesRecyclerViewAdapter, which swaps in a no-data view when nothing is stored. refreshView
 * re-reads the store and refills the adapter; it runs when the view is created, on updateObs and
 * on onContributionCompleted. updateProjects keeps the project data for the adapter whether it
 * arrives before or after the view exists.
 */
package org.valdelor;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.valdelor.Adapters.SavedQueriesAdapter;
import org.valdelor.Interfaces.ContributionListener;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.Utils.JsonHandler;

public class MySavedQueriesFragment extends AbstractMainFragment implements ContributionListener{

    private ArrayList<Observation> queries;
    private View view;
    private RecyclerView recyclerView;
    private SavedQueriesAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private Project project;
    private List<Project> projects;
    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_saved_queries, container, false);
        recyclerView = view.findViewById(R.id.saved_queries_recycler_view);
        queries = new ArrayList<>();
        // Built with whatever project data updateProjects has already delivered; later changes
        // reach it through setProject.
        adapter = new SavedQueriesAdapter(getActivity(), this.getContext(), queries
                , project, projects);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        View emptyView = inflater.inflate(R.layout.view_nodata, recyclerView, false);
        // The same no-data view is passed for all three of the wrapper's state views.
        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(adapter, emptyView, emptyView, emptyView);
        recyclerView.setAdapter(statesRecyclerViewAdapter);
        refreshView(view);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * The view argument is not used; the method works on fields set in onCreateView. A bad JSON
     * store is printed and the previous list is kept, and a null result becomes an empty list.
     */
    public void refreshView(View view){
        try { queries = (ArrayList)JsonHandler.getQueries(getContext());
        } catch (JsonHandler.BadJSONException e) { e.printStackTrace(); }
        if (queries == null) {
            queries = new ArrayList<>();
        }
        boolean empty = true;
        // The value returned by refill is taken as an emptiness flag; without an adapter the list
        // counts as empty.
        if (adapter != null)
            empty = adapter.refill(queries);
        // State 2 shows the empty view, state 0 the list
        if ( (empty || queries.isEmpty() ) && statesRecyclerViewAdapter!= null)
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        else if (statesRecyclerViewAdapter != null)
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
    }

    @Override
    public void updateObs() {
        this.refreshView(this.view);
    }

    @Override
    public void updateProjects(List<Project> projects, Project currentProject) {
        project = currentProject;
        this.projects = projects;
        if(adapter != null)
            adapter.setProject(project, projects);
    }

    @Override
    public void onContributionCompleted() {
        this.refreshView(this.view);
    }

}
