/*
 * Shows the species of the selected project in a list, with a search box, autocomplete suggestions
 * and a family picker. The list is wrapped in a states adapter that switches between the rows and
 * a no-data view. updateProjects stores the chosen project, and reload runs GetSpeciesByTaxonTask
 * with the adapter and a new families list. When the task reports back through onTaskCompleted, a
 * forced search applies the current filter and the suggestions are rebuilt. Every search goes
 * through search(String, boolean), which filters the adapter only when the text changed, showing
 * the refresh spinner until filtering ends.
 */
package org.valdelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.valdelor.Adapters.SpeciesByTaxonAdapter;
import org.valdelor.Adapters.StatesFastRecyclerViewAdapter;
import org.valdelor.Interfaces.TaskListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.Tasks.GetSpeciesByTaxonTask;

/**
 * Implements TaskListener so the species task can call onTaskCompleted, and SearchView's listener
 * so typed or submitted queries reach search.
 */
public class ExplorerByTaxonFragment extends AbstractMainFragment implements TaskListener, SearchView.OnQueryTextListener {

    /**
     * The same list object is handed to the adapter, so clearing it here also empties the
     * adapter's data; fillSearchAdapter reads it to build suggestions.
     */
    private List<Species> species;
    /**
     * Replaced by a new list on each reload and project change; the task gets that reference and
     * the family dialog reads it.
     */
    private ArrayList<String> families = new ArrayList<>();
    private Project project;
    private SpeciesByTaxonAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    private ArrayAdapter<String> searchadapter;
    private StatesFastRecyclerViewAdapter statesRecyclerViewAdapter;
    /**
     * When non-null this text wins over anything typed, and the options menu stays hidden.
     */
    private String forcedFilter;
    /**
     * Starts null, so the first unforced search always filters, because "".equals(null) is false.
     */
    private String previousFilter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explorer_by_taxon, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipt_to_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reload();
                    }
                }
        );

        // The field outlives the view, so a recreated view reuses species already loaded instead
        // of starting empty.
        if (species == null) {
            species = new ArrayList<>();
        }


        adapter = new SpeciesByTaxonAdapter(this.getActivity(), species, project);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        View emptyView = inflater.inflate(R.layout.view_nodata, recyclerView, false);

        // The one no-data view serves for each of the three extra states of the wrapper.
        statesRecyclerViewAdapter = new StatesFastRecyclerViewAdapter(adapter, emptyView, emptyView, emptyView);
        recyclerView.setAdapter(statesRecyclerViewAdapter);

        // 2: empty state, 0: list of items
        if (species.isEmpty()) {
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        } else {
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
        }

        // A project given before the view existed is loaded now.
        if (project != null && species.isEmpty()) {
            reload();
        }

        // allow to add a menu item, unless a forced filter hides it
        setHasOptionsMenu(forcedFilter == null);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (menu != null) {
            // Hides the activity's own menu group so only this fragment's items show.
            menu.setGroupVisible(R.id.main_activity_group, false);
        }

        menuInflater.inflate(R.menu.explo_by_taxon, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        List<String> items = new ArrayList<>();
        final SearchView.SearchAutoComplete searchSrcTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // Suggestions appear after the first typed character.
        searchSrcTextView.setThreshold(1);
        searchadapter = new ArrayAdapter<String>(getContext(), R.layout.item_dropdown, items);
        searchSrcTextView.setAdapter(searchadapter);
        fillSearchAdapter();

        searchSrcTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                String selected = searchadapter.getItem(position);
                // Submitting with true routes the pick through onQueryTextSubmit and so through
                // search.
                searchView.setQuery(selected, true);

            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_family:
                showFamilyDialog();
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }


    /**
     * Without a project, asks the host activity to refresh its projects; the cast or call may
     * throw, which is only logged.
     */
    public void reload() {

        // ensure latest list
        if (project == null) {
            try {
                ((MainActivity)this.getActivity()).refreshProject(true);
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }
        } else {
            // start waiting.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            if (searchView != null) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
            }
            // reset list
            families = new ArrayList<>();

            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks; on older
            // platforms execute() already uses a pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                GetSpeciesByTaxonTask task = new GetSpeciesByTaxonTask(this.getContext(), this, adapter, families, true, project);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                GetSpeciesByTaxonTask task = new GetSpeciesByTaxonTask(this.getContext(), this, adapter, families, true, project);
                task.execute();
            }
        }
    }
    @Override
    public void updateProjects(List<Project> _projects, Project _selectedProject) {
        // ensure we have something selected
        if ((_selectedProject != null) && ((project == null) ||  !project.getName().equals(_selectedProject.getName()) || (species == null))) {
            project = _selectedProject;
            // refresh adapter
            if (species != null) {
                species.clear();
            }
            families = new ArrayList<>();
            // Before onCreateView the project is only stored; onCreateView loads it.
            if (adapter != null) {
                adapter.setProject(project);
                adapter.notifyDataSetChanged();
                reload();
            }
        }
    }


    private void showFamilyDialog() {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.display_families));

        // With no families known yet, a toast replaces the dialog.
        if (families.size()>0) {

            final String[] local_families = families.toArray(new String[families.size()]);

            // Add the buttons
            builder.setItems(local_families, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which < local_families.length) {

                        String tmp = local_families[which];
                        // Keeps the text up to the character before the first dash: for "Rosaceae
                        // - 12", indexOf gives 9, minus 1 is 8, and substring(0, 8) is "Rosaceae".
                        tmp = tmp.substring(0, tmp.indexOf("-") - 1);
                        // Submitting sends the family name through onQueryTextSubmit; the view is
                        // expanded and unfocused so the query shows without the keyboard.
                        searchView.setQuery(tmp, true);
                        searchView.setIconified(false);
                        searchView.clearFocus();
                    }
                }
            });


            // Create the AlertDialog
            builder.create().show();
        }else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    private void search(String searchtxt) {

        // Analytics runs only for non-empty text in the production environment; any failure is
        // caught so the search below still runs.
        if (searchtxt != null && !searchtxt.equals("")) {
        if (ProjectManager.getEnv(getContext()) == ProjectManager.PROD_ENV) {
            // Track search calls using Analytics
            try {
                ValdeLor application = (ValdeLor) getActivity().getApplication();
                Tracker mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Search")
                        .setAction(searchtxt)
                        .setLabel(project.getName())
                        .build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }
        // Filtering happens whether or not tracking ran.
        search(searchtxt, false);
    }

    private void search(String searchtxt, boolean forced) {
        // Precedence is the forced filter, then the given text, then "" for null.
        String txt = forcedFilter;
        if (txt==null) {
            txt = searchtxt;
            if (txt == null) {
                txt = "";
            }
        }

        // check that filter have changed
        if (forced || !txt.equals(previousFilter)) {
            // call filter
            startLoading();
            previousFilter = txt;
            // The filter runs asynchronously; stopLoading waits for the listener, called once
            // results are published.
            adapter.getFilter().filter(txt, new Filter.FilterListener() {
                public void onFilterComplete(int count) {
                    stopLoading();
                }
            });
        } else {
            // stop waiting
            stopLoading();
        }
    }

    public void startLoading() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }
    public void stopLoading() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The wrapper's state follows the filtered adapter, so a search with no matches shows the
        // no-data view.
        if (adapter.isEmpty()) {
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
        } else {
            statesRecyclerViewAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
        }
    }

    @Override
    public void onTaskCompleted() {
        // Passing "" with forced set still applies a pending forcedFilter, because it takes
        // precedence in search.
        search("", true);
        if (searchadapter != null) {
            // searchadapter is null until the options menu is built; onCreateOptionsMenu fills it
            // then.
            fillSearchAdapter();
        }

    }

    /**
     * Each species adds its name followed by all of its getCns entries, in list order; duplicate
     * strings are kept.
     */
    private void fillSearchAdapter() {
        searchadapter.clear();
        List<String> newlist = new ArrayList<>();
        if (species!=null) {
            for(Species sp : species) {
                newlist.add(sp.getName());
                newlist.addAll(sp.getCns());
            }
            searchadapter.addAll(newlist);
        }
    }

    public void setFilter(String filter) {

        forcedFilter = filter;
        // A forced filter removes the search and family menu.
        setHasOptionsMenu(false);
        // Before the view exists the filter waits for the list; onTaskCompleted applies it.
        if (adapter != null) {
            // Goes through the tracking overload, so a non-empty filter is logged in production.
            search(filter);
        }
    }

    /* ------------------------------------------------------------- */
/* ----------------------- Query handling ---------------------- */
/* ------------------------------------------------------------- */

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        searchView.clearFocus();
        // Returning true marks the submit as handled by this fragment.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only clearing the box filters at once; typed text waits for a submit or a suggestion
        // pick. Returning false leaves SearchView's default handling in place.
        if (TextUtils.isEmpty(newText)) {
            search("");
            searchView.clearFocus();
        }
        return false;
    }
}
