/*
 * Shows the taxon explorer for a single project inside ExplorerByTaxonFragment, reading the
 * project, genus and family from the intent's "bundleKey" bundle. The activity keeps its instance
 * state in a retained SavedInstanceFragment rather than in the system bundle: onSaveInstanceState
 * pushes a copy there and empties the bundle. onCreate and onRestoreInstanceState pop it back. The
 * explorer fragment is reused after recreation or added in code the first time, and in both cases
 * it gets the filters and the project.
 */
package org.valdelor;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import org.valdelor.Models.Project;
import org.valdelor.Utils.SavedInstanceFragment;

public class ExplorerActivity extends AbstractProjectActivity {

    private Toolbar toolbar;
    private String genus;
    private String family;
    private ExplorerByTaxonFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restore the state kept in the retained fragment, if any
        Bundle state = savedInstanceState;
        // The retained holder uses the framework fragment manager, not the support one that holds
        // the explorer fragment.
        if (getFragmentManager() != null) {
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle bundle = frag.popData();

                if (bundle != null) {
                    state = bundle;
                }
            }
        }
        // A popped bundle takes the place of the one the system passed in, which
        // onSaveInstanceState left empty.
        super.onCreate(state);
        setContentView(R.layout.activity_explorer);
        Bundle extras = getIntent().getBundleExtra("bundleKey");
        if (extras != null) {
            project = extras.getParcelable("project");
            genus = extras.getString("genus");
            family = extras.getString("family");
        } else {
            // Without extras, an empty Project is used, so getName below still has an object to
            // read.
            project = new Project();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar_explorer);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_activity_explorer));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_back_w);
        getSupportActionBar().setSubtitle(project.getName());

        // Reuse the fragment if it already exists
        fragment = (ExplorerByTaxonFragment) getSupportFragmentManager().findFragmentById(R.id.activity_explorer_fragment);

        if (fragment != null) {
            // setFilter runs for family and then genus, so when both are non-empty the genus call
            // comes last; empty or null values are skipped.
            if(family!=null && !family.equals("")){
                this.fragment.setFilter(family);

            }
            if(genus!=null && !genus.equals("")){
                this.fragment.setFilter(genus);

            }

            // The projects list is passed as null, since only the selected project is used here.
            fragment.updateProjects(null, project);
        } else {
            // this is the first time this activity is created
            //Add the fragment in code rather than in XML
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            this.fragment = new ExplorerByTaxonFragment();
            ft.replace(R.id.activity_explorer_fragment, this.fragment);
            // commit() is asynchronous, so setFilter and updateProjects run before the fragment's
            // view exists; the fragment keeps both and loads once its view is created.
            ft.commit();
            if(family!=null && !family.equals("")){
                this.fragment.setFilter(family);

            }
            if(genus!=null && !genus.equals("")){
                this.fragment.setFilter(genus);

            }
            fragment.updateProjects(null, project);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // Keeps a copy of the state in the retained fragment and clears the bundle
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs first so that the cloned bundle already holds the fragment and view state
        // written by the framework.
        super.onSaveInstanceState(outState);

        // Only the clone survives in the holder; after clear(), the system keeps an empty bundle.
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // As in onCreate, a bundle popped from the holder replaces the one passed in before the
        // framework restores views.
        Bundle state = savedInstanceState;
        if (getFragmentManager() != null) {
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle bundle = frag.popData();

                if (bundle != null) {
                    state = bundle;
                }
            }
        }

        super.onRestoreInstanceState(state);
    }

}
