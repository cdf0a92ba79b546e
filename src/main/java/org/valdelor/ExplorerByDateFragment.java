/*
 * Shows a project's recent contributions in a paged list that loads more as the user nears the end
 * and reloads on swipe-to-refresh. Each page is fetched by GetSpeciesByDateTask, which reports
 * back through updatingEnd with the next start offset. The loading flag guards against overlapping
 * fetches. startLoading sets it, and endLoading clears it, stops the spinner and picks the empty
 * or normal list state. Loading can only start once onCreateView has built the list and adapter;
 * before that, updateProjects only stores the project.
 */
package org.valdelor;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.valdelor.Adapters.SpeciesByDateAdapter;
import org.valdelor.Interfaces.UpdatableInterface;
import org.valdelor.Models.LastContribution;
import org.valdelor.Models.Project;
import org.valdelor.Tasks.GetSpeciesByDateTask;
import org.valdelor.Utils.ServiceHelper;

public class ExplorerByDateFragment extends AbstractMainFragment implements UpdatableInterface {

    private RecyclerView recyclerView;
    private SpeciesByDateAdapter adapter;
    private Project project;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from startLoading until endLoading, blocking scroll-triggered and project-change loads
     * meanwhile.
     */
    private boolean loading = false;
    private int previousTotal = 0;
    /**
     * Number of items left below the visible ones at which the next page is requested.
     */
    private int visibleThreshold = 5;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private LinearLayoutManager mLayoutManager;
    /**
     * Paging offset handed to the task: reset to "0" on reload and advanced only by a successful
     * updatingEnd.
     */
    private String start = "0";
    private StatesRecyclerViewAdapter statesRecyclerViewAdapter;

    private List<LastContribution> lastContributions = null;

    @Override
    public void updateProjects(List<Project> projects, Project selectedProject) {
        // Ignores a call while loading, or when the same project by name already has
        // contributions. For example, passing the current project again with 3 items loaded does
        // nothing.
        if (!loading && selectedProject != null && (project == null || !project.getName().equals(selectedProject.getName()) || lastContributions == null || lastContributions.size() == 0)) {
            project = selectedProject;
            // If the view has not been created yet, the project is only kept, and onCreateView
            // hands it to the new adapter.
            if (adapter != null) {
                if (lastContributions != null) {
                    lastContributions.clear();
                }
                adapter.setProject(project);
                adapter.notifyDataSetChanged();
                reload();
            }

        }
    }

    /**
     * Restarts paging from offset 0. With no project yet, it asks the host to refresh its project
     * instead of fetching.
     */
    public void reload() {
        start = "0";
        if (project == null) {
            try {
                // A host that is not MainActivity throws ClassCastException here, which is caught
                // and only logged.
                MainActivity activity = (MainActivity) getActivity();
                activity.refreshProject(true);
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }
        } else {
            startLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explorer_by_date,
                container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipt_to_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reload();
                    }

                });

        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        lastContributions = new ArrayList<>();
        // The adapter shares the lastContributions list, and endLoading reads that list to choose
        // the empty or normal state.
        adapter = new SpeciesByDateAdapter(getContext(), getActivity(), lastContributions, project);
        start = "0";

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        View emptyState = inflater.inflate(R.layout.view_nodata, recyclerView, false);
        // The same no-data view is passed for all three state views of the wrapper.
        statesRecyclerViewAdapter = new StatesRecyclerViewAdapter(adapter, emptyState, emptyState, emptyState);
        recyclerView.setAdapter(statesRecyclerViewAdapter);
        if(lastContributions.size()==0){
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        }
        else{
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Swipe-to-refresh is enabled only while the first item is fully visible, so a
                // pull gesture in mid-list scrolls instead.
                swipeRefreshLayout.setEnabled(mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        previousTotal = totalItemCount;
                    }
                }
                // Loads more when the items left below the visible ones are within the threshold.
                // For example, with 20 items, 8 visible and the first at 7: 20 - 8 = 12 <= 7 + 5 =
                // 12, so a load starts.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached
                    startLoading();
                }
            }
        });


        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        return rootView;
    }

    private void startLoading() {
        if (recyclerView != null) {
            // The flag is set before the connectivity check, so the offline branch must call
            // endLoading to clear it.
            loading = true;
            if (ServiceHelper.hasConnexion(getActivity())) {
                // setRefreshing is posted to the view's queue rather than called directly, so it
                // runs after any pending layout.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
                // The fragment is the callback, and the task gets the current start offset and
                // project.
                GetSpeciesByDateTask task = new GetSpeciesByDateTask(getContext(), this, adapter, start, project);
                // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool
                // executor lets this fetch run alongside other AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.connection_needed), Toast.LENGTH_LONG)
                        .show();
                endLoading();
            }
        }
    }

    private void endLoading() {
        loading = false;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The state follows the shared list's contents after the task has run, and a null list
        // counts as empty.
        if(lastContributions==null || lastContributions.isEmpty()){
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        }
        else{
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
        }
    }

    @Override
    public void updatingEnd(boolean success, String newStart) {
        // On failure the offset is kept, so the next scroll near the end asks for the same page
        // again.
        if (success)
            start = newStart;

        endLoading();
    }

    @Override
    public void setNoMoreData() {

    }
}
