/*
 * Hosts WebFragment to show one page, with the address, title and JavaScript flag taken from the
 * "url", "title" and "js" intent extras. Saved state bypasses the system bundle.
 * onSaveInstanceState copies it into SavedInstanceFragment and empties outState, and onCreate and
 * onRestoreInstanceState take the copy back before passing it to their superclass methods. Back
 * and up both close the screen.
 */
package org.valdelor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import org.valdelor.Utils.SavedInstanceFragment;

public class WebActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private WebFragment fragment;

    private String url;
    private String title;
    private boolean needjs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The held copy must replace savedInstanceState before super.onCreate, which restores
        // fragments from that bundle.
        if(getFragmentManager() != null) {
            SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(getFragmentManager());
            if (savedInstanceFragment != null) {
                Bundle savedState = savedInstanceFragment.popData();
                if (savedState != null) {
                    savedInstanceState = savedState;
                }
            }
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            title = extras.getString("title");
            needjs = extras.getBoolean("js", false);
        } else {
            // Without extras, url stays null, so the fragment loads nothing.
            title = "";
            needjs = false;
        }

        toolbar = (Toolbar)findViewById(R.id.toolbar_web);
        setSupportActionBar(toolbar);

        this.setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_back_w);

        fragment = (WebFragment)getSupportFragmentManager().findFragmentById(R.id.activity_web_fragment);

        // After recreation the restored fragment is reused and only given the current url and
        // flag. A fresh fragment reads url and js from its arguments when its view is built.
        if(fragment == null) {
            fragment = new WebFragment();
            fragment.setArguments(extras);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_web_fragment, fragment);
            transaction.commit();
        } else {
            fragment.setUrl(url, needjs);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Closes the screen without stepping back through the page's web history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //noinspection ConstantConditions
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
        // The pushed clone keeps the content, so clearing leaves only an empty bundle for the
        // system to store.
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(getFragmentManager() != null) {
            SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(getFragmentManager());
            if (savedInstanceFragment != null) {
                Bundle savedState = savedInstanceFragment.popData();
                if (savedState != null) {
                    savedInstanceState = savedState;
                }
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
