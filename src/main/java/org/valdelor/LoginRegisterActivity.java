/*
 * Hosts the login and register forms in R.id.frag_layout and swaps them on request. It keeps the
 * "bundleKey" bundle from the starting intent so that LoginFragment can return it with a
 * successful result. Back and Up both finish with RESULT_CANCELED. The saved state is parked in a
 * SavedInstanceFragment and read back in the same way as in GalleryActivity.
 */
package org.valdelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import org.valdelor.Utils.SavedInstanceFragment;

public class LoginRegisterActivity extends AppCompatActivity {
    private Bundle bundle;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (getFragmentManager() != null) {
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle data = frag.popData();
                if (data != null) {
                    savedInstanceState = data;
                }
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_register);

        // Get the bundle sent from the previous activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The bundle stays null when the caller sent none, and LoginFragment then returns no
            // bundle.
            bundle = extras.getBundle("bundleKey");
        }

        // Display action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar_login);

        // Configure action bar
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_activity_login));
        // setSupportActionBar with the toolbar has just created the action bar that these calls
        // configure.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_back_w);

        // Display Login fragment, unless a restored login or register form is already there
        if (getSupportFragmentManager().findFragmentById(R.id.frag_layout) == null) {
            LoginFragment loginFragment = new LoginFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frag_layout, loginFragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed(){
        Intent returnIntent = new Intent();
        // Leaving through Back reports a cancel, so callers can tell it apart from a successful
        // login.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
        return true;
    }

    // Method called when user change Fragment
    public void showRegister(){
        RegisterFragment registerFragment = new RegisterFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace keeps only one form in the container. The transaction is not added to the back
        // stack, so Back leaves the activity instead of returning to the other form.
        transaction.replace(R.id.frag_layout, registerFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    // Method called when user change Fragment
    public void showLogin(){
        LoginFragment loginFragment = new LoginFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frag_layout, loginFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
        // Copies the state into the retained fragment and clears the Bundle, as GalleryActivity
        // does; onCreate and onRestoreInstanceState read it back.
        frag.pushData((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (getFragmentManager() != null) {
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle data = frag.popData();
                if (data != null) {
                    savedInstanceState = data;
                }
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
