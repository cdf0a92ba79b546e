/*
 * Lists projects in a RecyclerView wrapped by a StatesRecyclerViewAdapter, which shows a no-data
 * view until projects arrive. The host pushes data in through updateProjects, which refills the
 * adapter, marks the selected project and switches between the empty and normal states.
 * Swipe-to-refresh calls reload. reload checks connectivity, asks MainActivity to update its
 * logged state when the local list is empty, and then resets the spinner and the state in
 * endLoading.
 */
package org.valdelor;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.valdelor.Adapters.ProjectsAdapter;
import org.valdelor.Models.Project;
import org.valdelor.Utils.ServiceHelper;

public class ProjectsFragment extends AbstractMainFragment {
    // Variables
    private List<Project> projects;
    private ProjectsAdapter adapter;
    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;

    // View
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_projects, container, false);

        swipeRefreshLayout  = (SwipeRefreshLayout) view.findViewById(R.id.swipt_to_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.projects);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setClickable(true);


        // The same no-data view serves as the loading, empty and error view of the states adapter.
        View emptyView = inflater.inflate(R.layout.view_nodata, recyclerView, false);

        this.projects = new ArrayList<>();
        this.adapter = new ProjectsAdapter(getActivity(), this.projects, null);
        this.statesRecyclerViewAdapter =
                new StatesRecyclerViewAdapter(adapter, emptyView, emptyView, emptyView);
        recyclerView.setAdapter(this.statesRecyclerViewAdapter);

        // Empty state
        this.statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);

        return view;
    }

    @Override
    public void updateProjects(List<Project> projects, Project selected) {
        // Runs only when both a list and a selected project are given; otherwise nothing changes.
        // The adapter is refilled with the selected project's id, and the state follows whether
        // the new list is empty.
        if (projects != null && selected != null) {
            if (adapter != null) {
                adapter.refill(projects, selected.getId());
            }
            if (statesRecyclerViewAdapter != null) {
                if (projects.isEmpty()) {
                    // Empty state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                } else {
                    // Regular state
                    statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                }
            }
        }
    }

    public void reload() {
        startLoading();
    }

    private void startLoading() {
        if (recyclerView != null) {
            // Without a connection a long toast is shown instead; either way endLoading runs.
            if (ServiceHelper.hasConnexion(getActivity())) {
                // When the fragment's own list is empty, the host is asked to refresh its logged
                // state, but only when the host is a MainActivity.
                if (projects == null || projects.isEmpty()) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).updateLoggedState();
                    }
                }

                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                }
                });

                endLoading();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.connection_needed), Toast.LENGTH_LONG).show();
                endLoading();
            }
        }
    }

    /**
     * swipeRefreshLayout and statesRecyclerViewAdapter are used without null checks, so
     * onCreateView must have run; startLoading ensures this by checking recyclerView first.
     */
    private void endLoading() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
        }
        });

        if (projects == null || projects.isEmpty()) {
            // Empty state
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        } else {
            // Regular state
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
        }
    }
}
