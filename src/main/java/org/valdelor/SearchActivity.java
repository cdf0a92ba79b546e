/*
 * Runs the observation screen: a two-tab pager with the observation form (SearchFragment) and the
 * result list (SearchResultFragment), plus floating add buttons, an auto-search switch and family
 * or genus filter dialogs. Query results come in through onQueryCompleted and setResults, which
 * fill the result tab, may switch to it and show errors or an empty message. The outdatedResults
 * flag links the parts: it is cleared when results are shown, and while it is set, opening the
 * result tab or turning auto-search on calls checkForIdentify(true) on the form. Edits through
 * updateName, updateLocality and updateObs change the shared observation, save it with JsonHandler
 * and redraw the form. Saved state goes through SavedInstanceFragment, and only the observation,
 * project and edit mode go into the system bundle.
 */
package org.valdelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.tr4android.support.extension.widget.FloatingActionMenu;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.valdelor.Interfaces.ContributionListener;
import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Interfaces.QueryListener;
import org.valdelor.Interfaces.TaskListener;
import org.valdelor.Managers.ShareManager;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.Models.QResults;
import org.valdelor.Tasks.GetSpeciesByTaxonTask;
import org.valdelor.Utils.FusedLocationService;
import org.valdelor.Utils.JsonHandler;
import org.valdelor.Utils.PermissionsHelper;
import org.valdelor.Utils.SavedInstanceFragment;

public class SearchActivity extends AbstractProjectActivity implements QueryListener, ContributionListener, ObservationListener, TaskListener {

    private ViewPager viewPager;
    private SearchFragment searchFragment;
    private SearchResultFragment searchResultFragment;
    /**
     * The observation being built or viewed. Every update method changes it, saves it and hands it
     * back to the form fragment, and contribute cleans it before sharing.
     */
    private Observation observation;
    private Project project;
    private FloatingActionButton addPictureButton;
    private FloatingActionButton menuButton;
    private FloatingActionButton newPlantButton;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Last query result. Its session, when present, is copied into the observation even if the
     * query failed.
     */
    private QResults results;
    /**
     * False for an observation passed in by the caller. It hides the add buttons and keeps
     * location updates off in onResume.
     */
    private boolean editable = true;
    private Menu menu;
    /**
     * Set when the shown results no longer match the observation. Opening the result tab or
     * switching auto-search on while it is set calls checkForIdentify on the form, and showing OK
     * results clears it.
     */
    private boolean outdatedResults;

    /**
     * Gets the obervation.
     *
     * @return the obervation
     */
    public Observation getObservation() {
        return observation;
    }

    /**
     * Sets the obervation.
     *
     * @param obs the new obervation
     */
    public void setObservation(Observation obs) {
        observation = obs;
    }

    @Override
    public Project getProject() {
        return project;
    }

    public QResults getResults() {
        return results;
    }

    public boolean getAutoSearch() {
        return autoSearch;
    }

    /**
     * Only a status of "OK" fills the result tab. In that case the flag is cleared, tab 1 is
     * selected if showview is set, and a non-empty first error message is shown as a dialog over
     * the results. For example, status "OK" with error_results[0].message "m" shows both the list
     * and a dialog reading "m". Any other status shows the empty-result dialog.
     */
    public void setResults(QResults r, boolean showview) {
        results = r;

        if (results != null && results.session != null)
            observation.setSession(results.session);

        if (results != null && results.status.equals("OK")) {
            searchResultFragment.setResults(project, r, this);
            outdatedResults = false;

            if (showview)
                viewPager.setCurrentItem(1, true);

            if (results != null && results.error_results != null && results.error_results.size() > 0 && results.error_results.get(0) != null && results.error_results.get(0).message != null && results.error_results.get(0).message.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.action_search);
                builder.setMessage(results.error_results.get(0).message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            displayEmptyMessage(getFilter());
        }
    }

    /**
     * Image filter name from the last query. The empty-result dialog names it.
     */
    private String filter;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String name) {
        filter = name;
    }

    public Boolean getEditable() {
        return editable;
    }

    /**
     * State is read from two places. Layout and fragment state come from the bundle held in
     * SavedInstanceFragment, and the observation, project and mode come from the small system
     * bundle written in onSaveInstanceState.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Bundle temp = savedInstanceState;

        SavedInstanceFragment frag;
        if (getFragmentManager() != null) {
            frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                // A bundle pushed there in onSaveInstanceState takes the place of the emptied
                // system bundle, so super.onCreate restores the framework's full state.
                Bundle saved = frag.popData();
                if (saved != null) {
                    temp = saved;
                }
            }
        }

        super.onCreate(temp);
        setContentView(R.layout.activity_search);
        Bundle extras = getIntent().getExtras();
        // Intent extras are read only on first creation; a recreated screen uses its saved bundle.
        // Extras without "bundleKey" leave the observation null, so a new one is made below. With
        // no extras and no saved state, an empty project is used.
        if (extras != null && savedInstanceState == null) {
            Bundle b = extras.getBundle("bundleKey");
            if (b != null)
                project = b.getParcelable("project");

            if (b != null)
                observation = b.getParcelable("observation");

        } else if (savedInstanceState != null) {
            observation = savedInstanceState.getParcelable("observation");
            project = savedInstanceState.getParcelable("project");
        } else {
            project = new Project();
        }

        // An observation passed in is an existing one. It is cleaned and opened read-only, which
        // hides the add buttons and keeps location updates off. A recreated screen keeps its mode.
        if (observation != null) {
            observation.clean();
            editable = savedInstanceState != null && savedInstanceState.getBoolean("editable");
        } else {
            editable = true;
            // A new observation is stamped with the current time and the installed app version. A
            // failed version lookup is only logged.
            observation = new Observation(new Date());
            try {
                android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                observation.setAppVersion(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ValdeLor", e.getMessage());
            }
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.search_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);

        setSupportActionBar(toolbar);
        setTitle(getString(R.string.observation));
        // Action bar setup errors are ignored, and the subtitle is set only when a project exists.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_back_w);
            if (project != null)
                getSupportActionBar().setSubtitle(project.getName());
        } catch (Exception e) {
        }

        // If the pager or tabs fail to set up, the error is ignored and the screen stays without
        // tabs.
        try {
            viewPager = (ViewPager) findViewById(R.id.viewpager_search);
            setupViewPager(viewPager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_search);
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
        }

        addPictureButton = (FloatingActionButton) findViewById(R.id.add_image);
        newPlantButton = (FloatingActionButton) findViewById(R.id.new_plant);
        // Both add buttons start disabled. The listener below enables them only while the floating
        // menu is expanded, so taps on the collapsed buttons do nothing.
        addPictureButton.setEnabled(false);
        newPlantButton.setEnabled(false);
        menuButton = (FloatingActionButton) findViewById(R.id.search_floating_menu_button);

        if (menuButton.getParent() != null) {
            ((FloatingActionMenu) menuButton.getParent()).setOnFloatingActionsMenuUpdateListener(new FloatingActionMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    addPictureButton.setEnabled(true);
                    newPlantButton.setEnabled(true);
                }

                @Override
                public void onMenuCollapsed() {
                    addPictureButton.setEnabled(false);
                    newPlantButton.setEnabled(false);
                }
            });
        }

        // In read-only mode all three buttons are hidden and no click listeners are attached.
        if (!editable) {
            addPictureButton.hide();
            newPlantButton.hide();
            menuButton.hide();
        } else {
            addPictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPicture();
                }
            });
            newPlantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes with result code 101 and an empty Intent, and carries no
                    // observation back.
                    Intent data = new Intent();
                    setResult(101, data);
                    finish();
                }
            });
        }
        // True unless results already holds entries, so the first visit to the result tab triggers
        // a search.
        outdatedResults = results == null || results.size() == 0;
    }

    /*OnClick of the add button*/
    protected void addPicture() {
        if (searchFragment != null) {
            if (searchFragment.getCameraMode()) {
                searchFragment.performCameraChooser();
            } else {
                searchFragment.performGalleryChooser();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera icon is set again on each resume.
        addPictureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_access_camera_w));

        FusedLocationService locationService = searchFragment.getLocationService();
        // Location updates start only for editable observations. onPause stops the service
        // whatever the mode.
        if (locationService != null && getEditable())
            locationService.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        FusedLocationService locationService = searchFragment.getLocationService();
        if (locationService != null)
            locationService.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The order of addFragment fixes the positions: 0 is the form and 1 is the results. setResults
     * and the page listener rely on position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter tabAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Fragments the manager restored are the ones the adapter shows: it finds them by tag and
        // asks getItem for no others.
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
        if (searchFragment == null)
            searchFragment = new SearchFragment();
        if (searchResultFragment == null)
            searchResultFragment = new SearchResultFragment();

        tabAdapter.addFragment(searchFragment, getString(R.string.title_fragment_observation));
        tabAdapter.addFragment(searchResultFragment, getString(R.string.title_fragment_search_result));

        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The search runs once per stale state: clearing the flag here stops swiping back
                // and forth from repeating it until results change again.
                if (position == 1 && (results == null || outdatedResults)) {
                    searchFragment.checkForIdentify(true);
                    outdatedResults = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Pager adapter over a fixed list of fragments. The fragment and title lists are parallel and
     * indexed by page position, and addFragment must be called before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private Fragment mCurrentFragment;
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps the fragment the pager now shows as primary, then lets the superclass update
            // menu visibility.
            if (getCurrentFragment() != object)
                mCurrentFragment = ((Fragment) object);

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onQueryCompleted(QResults r, String imageFilter, boolean showView) {
        setFilter(imageFilter);
        setResults(r, showView);
    }

    @Override
    public void onContributionCompleted() {
        // With a determination set, a rate prompt is set up with no install-day or launch-count
        // threshold, and the activity finishes when one of its buttons is clicked, or at once when
        // the prompt is not shown. Without a determination the activity finishes at once.
        if (observation.getDetermination() != null && !observation.getDetermination().equals("")) {
            AppRate.with(this).setInstallDays(0).setLaunchTimes(0).setRemindInterval(2).setShowLaterButton(true).setOnClickButtonListener(new OnClickButtonListener() {
                @Override
                public void onClickButton(int which) {
                    SearchActivity.this.finish();
                }
            }).monitor();
            if (!AppRate.showRateDialogIfMeetsConditions(this))
                finish();
        } else
            finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getBundleExtra("bundleKey");
                if (b != null) {
                    Observation obs = b.getParcelable("observation");
                    ShareManager.contribute(this, this, obs, this.project, SearchActivity.this);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requires the menu button's parent to be a FloatingActionMenu.
     */
    public void closeFloatingMenu() {
        ((FloatingActionMenu) menuButton.getParent()).collapse();
    }

    //Menu
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        getMenuInflater().inflate(R.menu.search_activity, optionsMenu);
        MenuItem contribute_button = optionsMenu.findItem(R.id.action_contribute);
        if (observation.getIsShared() == 1)
            contribute_button.setVisible(false);

        SharedPreferences pref = getSharedPreferences("PNETTimeStamps", MODE_PRIVATE);
        autoSearch = pref.getBoolean("auto_search", true);
        menu = optionsMenu;
        closeFloatingMenu();
        SwitchCompat autoSearchSwitch = (SwitchCompat) menu.findItem(R.id.action_switch).getActionView().findViewById(R.id.switchForActionBar);
        autoSearchSwitch.setChecked(autoSearch);
        autoSearchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Confirms the new setting with a long toast in either direction.
                if (isChecked)
                    Toast.makeText(getApplicationContext(), getString(R.string.auto_search_on), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.auto_search_off), Toast.LENGTH_LONG).show();

                // An immediate identification runs only on a real off-to-on change, with stale
                // results and the results tab not showing. autoSearch must still hold the old
                // value at this test, so it is updated afterwards and the identification is forced.
                if (isChecked && !autoSearch && viewPager.getCurrentItem() != 1 && outdatedResults)
                    searchFragment.checkForIdentify(true);

                autoSearch = isChecked;

                // apply writes the preference in the background, so the next onCreateOptionsMenu
                // reads the new value.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("auto_search", autoSearch);
                editor.apply();
            }
        });
        return true;
    }

    /**
     * Defaults to true until onCreateOptionsMenu loads the preference. getAutoSearch exposes it.
     */
    private boolean autoSearch = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contribute:
                contribute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The message is chosen in order of priority: the filter name if non-empty, then the first
     * error message if non-empty, then the generic no-result text. For example, a query with
     * filter "f" shows no_result_found_for with "f" even when errors exist.
     */
    private void displayEmptyMessage(String filter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_search);
        if (filter != null && filter.length() > 0) {
            builder.setMessage(getString(R.string.no_result_found_for, filter));
        } else if (results != null && results.error_results != null && results.error_results.size() > 0 && results.error_results.get(0) != null) {
            if (results.error_results.get(0).message != null && results.error_results.get(0).message.length() > 0) {
                builder.setMessage(results.error_results.get(0).message);
            } else {
                builder.setMessage(R.string.no_result_found);
            }
        } else {
            builder.setMessage(R.string.no_result_found);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Chooses which dialog onTaskCompleted shows. The show methods set it before populateFilters,
     * so a request made during a fetch still decides the dialog shown when that fetch ends.
     */
    private boolean isFamilyFilter = false;


    public void showGenusFilterDialog() {
        isFamilyFilter = false;
        populateFilters();
    }

    public void showFamilyFilterDialog() {
        isFamilyFilter = true;
        populateFilters();
    }

    /**
     * Each list starts with a blank entry at index 0. The preFilter indices point into these
     * lists, and 0 is the blank entry, meaning no filter.
     */
    private ArrayList<String> families = new ArrayList<>();
    private int preFilterFamily = 0;
    private ArrayList<String> genus = new ArrayList<>();
    private int preFilterGenus = 0;
    private GetSpeciesByTaxonTask taxonTask;

    /**
     * Both lists are fetched again when either one holds no more than its blank first entry, which
     * is the item selected when preFilterFamily or preFilterGenus is 0. Once filled, later calls
     * reuse them and go straight to onTaskCompleted. While a fetch runs, its end shows the dialog.
     */
    private void populateFilters() {
        // A fetch still in progress blocks a second one. Its completion shows the dialog for the
        // latest request.
        if (taxonTask != null && taxonTask.getStatus() != AsyncTask.Status.FINISHED)
            return;
        if (families == null || families.size() < 2 || genus == null || genus.size() < 2) {
            families = new ArrayList<>();
            genus = new ArrayList<>();
            families.add("");
            genus.add("");
            // New lists are created and passed to the task, and onTaskCompleted reads these same
            // objects through the fields.
            GetSpeciesByTaxonTask task = new GetSpeciesByTaxonTask(this, this, null, families, false, project, genus);
            taxonTask = task;
            // From Honeycomb on, execute runs tasks one at a time, so the thread pool is used to
            // avoid waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            onTaskCompleted();
        }
    }

    @Override
    public void onTaskCompleted() {

        searchFragment.setFamilies(families);
        searchFragment.setGenus(genus);

        if (isFamilyFilter) {
            String[] items = families.toArray(new String[families.size()]);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.filter_family);
            // Picking an index clears the genus index, so only one filter holds at a time. For
            // example, choosing item 3 sets preFilterFamily to 3 and preFilterGenus to 0, then the
            // dialog closes and checkForIdentify(true) runs.
            dialog.setSingleChoiceItems(items, preFilterFamily, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preFilterGenus = 0;
                    preFilterFamily = which;
                    searchFragment.setPreFilterFamily(which);
                    dialog.cancel();
                    searchFragment.checkForIdentify(true);
                }
            });
            AlertDialog dial = dialog.create();
            // getListView is only available after create. Fast scroll helps with long taxon lists.
            dial.getListView().setFastScrollEnabled(true);
            dial.show();
        } else {
            String[] items = genus.toArray(new String[genus.size()]);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.filter_genus);
            // Mirrors the family case: choosing a genus clears the family index before
            // checkForIdentify(true) runs.
            dialog.setSingleChoiceItems(items, preFilterGenus, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preFilterFamily = 0;
                    preFilterGenus = which;
                    searchFragment.setPreFilterGenus(which);
                    dialog.cancel();
                    searchFragment.checkForIdentify(true);
                }
            });
            AlertDialog dial = dialog.create();
            dial.getListView().setFastScrollEnabled(true);
            dial.show();
        }
    }

    @Override
    public void updateName(String determination, boolean reset) {
        observation.setDetermination(determination, project.getId());
        observation.setIsDeterminatedManually(reset ? 0 : 1);
        try {
            JsonHandler.saveQuery(this, observation);
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            e.printStackTrace();
        }
        searchFragment.setObservation(observation);
        searchFragment.showObsData();
    }

    @Override
    public void updateLocality(String locality, double latitude, double longitude, boolean isManual) {
        observation.setLocality(locality);
        // setLongLat takes longitude first, so the arguments are swapped relative to this method's
        // parameters.
        observation.setLongLat(longitude, latitude);
        observation.setIsLocateddManually(isManual ? 1 : 0);

        try {
            JsonHandler.saveQuery(this, observation);
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            e.printStackTrace();
        }
        searchFragment.setObservation(observation);
        searchFragment.showObsData();
    }

    @Override
    public void updateObs(Observation obs) {
        observation = obs;

        try {
            JsonHandler.saveQuery(this, observation);
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            e.printStackTrace();
        }
        searchFragment.setObservation(obs);
        searchFragment.showObsData();
    }

    @Override
    public void contribute() {
        observation.clean();
        if (!(observation.getIsShared() == 1))
            ShareManager.showContributeDialog(this, observation, project, SearchActivity.this);
    }

    public void setOutdatedResults(boolean outdated) {
        this.outdatedResults = outdated;
    }

    /**
     * Shows a long snackbar whose OK action opens the permission request via PermissionsHelper.
     * The storage version below works the same way.
     */
    public void displayCameraSnack() {
        Snackbar.make(coordinatorLayout, R.string.ask_grant_camera, Snackbar.LENGTH_LONG)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionsHelper.startPermissionsIntent(SearchActivity.this);
                    }
                }).setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary)).show();
    }

    public void displayExternalStorageSnack() {
        Snackbar.make(coordinatorLayout, R.string.ask_grant_external_storage, Snackbar.LENGTH_LONG)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionsHelper.startPermissionsIntent(SearchActivity.this);
                    }
                }).setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary)).show();
    }

    /**
     * The whole saved state is cloned into SavedInstanceFragment and outState is then emptied, so
     * only the observation, its project and the screen's mode reach the system bundle. onCreate
     * and onRestoreInstanceState read the rest back from that fragment. super runs first so the
     * framework's own state is inside the clone. Bundle.clone is a shallow copy.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
        outState.clear();
        outState.putParcelable("observation", observation);
        outState.putParcelable("project", project);
        outState.putBoolean("editable", editable);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Bundle temp = savedInstanceState;
        SavedInstanceFragment frag;
        if (getFragmentManager() != null) {
            frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle saved = frag.popData();
                if (saved != null) {
                    temp = saved;
                }
            }
        }

        super.onRestoreInstanceState(temp);
    }
}
