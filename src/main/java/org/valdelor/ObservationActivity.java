/*
 * Shows one observation's photos and the species names contributors voted for, and lets the user
 * cast or change their own name vote. onCreate reads the name, the project and the id from the
 * intent, then starts GetObservationVotesTask, which calls back onLoaded or onFailed. onLoaded
 * fills a carousel from attachment URLs and inflates one row per voted name, recording row
 * position to name in namesList. That map must stay aligned with the child order of llNames,
 * because selectNewName addresses rows by that index. Choosing a row, pressing the undefined or
 * malformed buttons, or answering the species dialog all go through updateName and selectNewName.
 * These adjust the shown counts, send SetNameVoteTask and show a thank-you dialog that closes the
 * activity; saved state is routed through SavedInstanceFragment instead of the system Bundle.
 */
package org.valdelor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valdelor.Interfaces.LoadObservationListener;
import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.Tasks.GetObservationVotesTask;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Tasks.SetNameVoteTask;
import org.valdelor.Utils.SavedInstanceFragment;
import org.valdelor.Views.SetSpeciesDialog;

/**
 * Observation activity to display all details about the observation.
 *
 */
public class ObservationActivity extends AppCompatActivity implements LoadObservationListener, ObservationListener {

    /**
     * Milliseconds the thank-you dialog in closeActivity stays up before it is dismissed and the
     * activity finishes.
     */
    private static final int ALERT_DURATION = 1250;
    /**
     * Intent extra keys: PARAM_PROJECT_OBJECT carries a Project serialized to JSON with Gson, and
     * the other two carry plain strings.
     */
    public static final String PARAM_OBSERVATION_NAME = "observation_name";
    public static final String PARAM_OBSERVATION_ID = "observation_id";
    public static final String PARAM_PROJECT_OBJECT = "project_object";

    // Variables
    private String name;
    /**
     * Observation id from the intent; without a non-empty id the votes are never requested and
     * onFailed runs at once.
     */
    private String id;
    /**
     * Name the current user voted for, taken from the loaded votes and replaced by selectNewName;
     * closeActivity turns "undefined" and "malformed" into readable titles.
     */
    private String nameByUser;
    /**
     * Maps a row position in llNames to the species name in that row. Keys start at 0 and grow by
     * one per added row, so updateName can use size() as the next index.
     */
    private Map<Integer, String> namesList = new HashMap<>();
    private Project project;
    /**
     * Position of the checked row in llNames, or -1 when none is checked; selectNewName uses it to
     * un-check that row and decrement its count.
     */
    private int selectedIndex = -1;
    private TextView lblUndefined;
    private Button btnUndefined;
    private Button btnUndefinedDisabled;
    private Button btnMalformed;

    // View
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout content;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CarouselView carousel;
    private LinearLayout llNames;
    private TextView txtName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onSaveInstanceState moves the state into SavedInstanceFragment and clears the real
        // Bundle, so the stored copy is popped here before super.onCreate to let restoration see
        // it.
        if (getFragmentManager() != null) {
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle b = frag.popData();
                if (b != null) {
                    savedInstanceState = b;
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observation);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_observation);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A null, empty or "undefined" name is shown as the indeterminate label. The
        // undefined-button check below compares against that exact string. A "malformed" name
        // keeps the indeterminate title; otherwise the title is the resulting name.
        if (getIntent() != null && getIntent().hasExtra(PARAM_OBSERVATION_NAME)) {
            name = getIntent().getStringExtra(PARAM_OBSERVATION_NAME);
            if (name == null || name.length() == 0 || name.equals("undefined"))  {
                name = getString(R.string.indeterminate);
            } else if (name.equals("malformed"))  {
                setTitle(getString(R.string.indeterminate));
            }

            if (!name.equals("malformed")) {
                setTitle(name);
            }
        }

        // The project passed as JSON comes first; when it is absent or parses to null, the current
        // project from ProjectManager is used. That can still be null, which leads to onFailed
        // below.
        if (getIntent() != null && getIntent().hasExtra(PARAM_PROJECT_OBJECT)) {
            Gson gson = new Gson();
            String strProject = getIntent().getStringExtra(PARAM_PROJECT_OBJECT);

            project = gson.fromJson(strProject, Project.class);
        }
        if (project == null) {
            project = ProjectManager.getCurrentProject(this);
        }

        coordinatorLayout   = (CoordinatorLayout) findViewById(R.id.root);
        content             = (RelativeLayout) findViewById(R.id.content);
        swipeRefreshLayout  = (SwipeRefreshLayout) findViewById(R.id.swipt_to_refresh);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            // Refreshing is started through post so it applies once the view is attached; the
            // spinner is the loading indicator until displayContent hides it.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        carousel     = (CarouselView) findViewById(R.id.carousel);
        llNames      = (LinearLayout) findViewById(R.id.names);
        txtName      = (TextView) findViewById(R.id.txt_name);
        if (txtName != null) {
            txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets an empty Project when none is known, and it reports the
                    // chosen name back through this activity's listener methods, such as
                    // updateName.
                    Project p = project;
                    if (p == null) {
                        p = new Project();
                    }

                    SetSpeciesDialog setSpeciesDialog = new SetSpeciesDialog();
                    setSpeciesDialog.init(null, ObservationActivity.this, p);
                    setSpeciesDialog.show(getSupportFragmentManager(), "fragment_species_name");
                }
            });
        }

        btnUndefined  = (Button) findViewById(R.id.btn_undefined);
        // Compared with the localized indeterminate label set above. When the observation has no
        // determined name, the active "undefined" button is replaced by a greyed label and a
        // disabled button, so that vote cannot be cast.
        if (!name.equals(getString(R.string.indeterminate))) {
            btnUndefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateName("undefined", false);
                }
            });
        } else {
            lblUndefined = (TextView) findViewById(R.id.lbl_undefined);
            if (lblUndefined != null) {
                lblUndefined.setTextColor(ContextCompat.getColor(this, R.color.white_grey));
            }

            btnUndefinedDisabled = (Button) findViewById(R.id.btn_undefined_disabled);
            if (btnUndefinedDisabled != null) {
                btnUndefinedDisabled.setVisibility(View.VISIBLE);
            }
            btnUndefined.setVisibility(View.GONE);
        }

        btnMalformed  = (Button) findViewById(R.id.btn_malformed);
        // The malformed button is always active and votes the special name "malformed" through
        // updateName, which reuses an existing row or adds a hidden one.
        btnMalformed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateName("malformed",false);
            }
        });

        if (getIntent() != null && getIntent().hasExtra(PARAM_OBSERVATION_ID)) {
            id = getIntent().getStringExtra(PARAM_OBSERVATION_ID);
        }

        // Votes are fetched only when there is a project and a non-empty id; the task reports back
        // through onLoaded or onFailed.
        if (project != null && id != null && id.length() > 0) {
            GetObservationVotesTask task = new GetObservationVotesTask(this, this, project, id);
            task.execute();
        } else {
            onFailed();
        }
    }
    /**
     * Every menu item returns true, marking it handled; only the home (up) button acts, by
     * finishing the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    //region GUI
    /**
     * Display content view.
     */
    private void displayContent() {
        // Stops the spinner and swaps it for the content view; both onLoaded and onFailed call
        // this, so the loading indicator is removed on either outcome.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
        }
        });
        swipeRefreshLayout.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    /**
     * Display advice then close activity
     */
    private void closeActivity() {
        // The user's vote becomes the dialog title, with the two special names turned into
        // readable strings. The dialog cannot be cancelled, and the posted runnable dismisses it
        // and finishes the activity after ALERT_DURATION ms.
        String name = nameByUser;
        if (name.equals("undefined")) {
            name = getString(R.string.unknown_species);
        }
        if (name.equals("malformed")) {
            name = getString(R.string.malformed_observation);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(R.string.thanks)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        //set auto close
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                finish();
        }
        };

        handler.postDelayed(runnable, ALERT_DURATION);    }

    //endregion
    //region Loading
    @Override
    public void onLoaded(GetObservationVotesTask.ObservationVotes observation) {
        // Rebuilds the screen from the loaded votes; namesList is replaced so its indexes start
        // again at 0 and match the fresh children of llNames.
        displayContent();

        // Ensure it's emptied
        llNames.removeAllViews();

        // A previous nameByUser is kept when the loaded votes carry no name for this user.
        if (observation.user_votes != null) {
            if (observation.user_votes != null && observation.user_votes.getVoteName() != null) {
                nameByUser = observation.user_votes.getVoteName();
            }
        }

        namesList = new HashMap<>();

        final List<Species.Image> images = new ArrayList<>();
        // Each attachment is a map of fields; only its "m_url" entry becomes a carousel image,
        // credited to the observation's author.
        if (observation.obs != null && observation.obs.attachments != null) {
            for (Map.Entry<String, Map<String, String>> kv : observation.obs.attachments.entrySet()) {
                for (Map.Entry<String, String> entry : kv.getValue().entrySet()) {
                    if (entry.getKey().equals("m_url")) {
                        String url = entry.getValue();
                        Species.Image image = new Species.Image(observation.obs.author_obs, url);
                        images.add(image);
                    }
            }
            }
            if (images.size() > 0) {
                if (carousel != null) {
                    carousel.setImageListener(new ImageListener() {
                        @Override
                        public void setImageForPosition(final int position, ImageView imageView) {
                            // The bounds check keeps a position past the collected list from being
                            // loaded.
                            if (position < images.size()) {
                                // Show image
                                Picasso.with(ObservationActivity.this)
                                        .load(images.get(position).image_url)
                                        .placeholder(R.drawable.placeholder)
                                        .fit()
                                        .centerCrop()
                                        .into(imageView);

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the gallery at the tapped position, passing the
                                        // whole image list as JSON and the observation name as the
                                        // title.
                                        Gson gson = new Gson();

                                        Intent i = new Intent(ObservationActivity.this, GalleryActivity.class);
                                        i.putExtra("title", name);
                                        i.putExtra("start_pos", position);
                                        i.putExtra("images", gson.toJson(images));
                                        startActivity(i);
                                    }
                                });
                            }
                        }
                    });

                    // The indicator radius is set to 0 when the carousel has only one page.
                    if (images.size() == 1) {
                        carousel.setRadius(0);
                    }
                    carousel.setPageCount(images.size());
                }
            }
        }

        if (observation.contrib_votes != null && observation.contrib_votes.getVoteNames() != null) {
            int index = 0;
            // One row per voted name, in the map's iteration order. index counts every row, hidden
            // ones included, so it always equals the child position in llNames.
            for (final Map.Entry<String, Integer> entry : observation.contrib_votes.getVoteNames().entrySet()) {
                // inflate child item
                View view = LayoutInflater.from(this).inflate(R.layout.observation_name, llNames, false);

                namesList.put(index, entry.getKey());

                ImageButton btnInfo = (ImageButton) view.findViewById(R.id.btn_info);
                btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loads details for this row's name. On HONEYCOMB and later it runs on the
                        // thread pool, so it does not wait behind other AsyncTasks on the serial
                        // executor.
                        GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(ObservationActivity.this, entry.getKey(), null, project);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    }
                });

                TextView txtName = (TextView) view.findViewById(R.id.txt_name);
                txtName.setText(entry.getKey());

                ImageButton btnRate = (ImageButton) view.findViewById(R.id.btn_select);
                // The row matching the user's current vote starts checked and becomes
                // selectedIndex, so a later choice decrements its count.
                if (nameByUser != null && nameByUser.equals(entry.getKey())) {
                    btnRate.setImageResource(R.drawable.ic_action_rate_good_checked);
                    selectedIndex = index;
                }
                // Copy of index captured by the listener, since index itself changes on each pass.
                final int finalIndex = index;
                btnRate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNewName(finalIndex);
                    }
                });

                TextView txtCount = (TextView) view.findViewById(R.id.txt_count);
                // A null count shows as empty text; selectNewName then fails to parse it and falls
                // back to 1.
                txtCount.setText(entry.getValue() != null ? entry.getValue().toString() : "");

                // The special names stay in llNames and namesList, keeping indexes aligned, but
                // their rows are hidden.
                if (entry.getKey().equals("undefined") || entry.getKey().equals("malformed")) {
                    view.setVisibility(View.GONE);
            }

                // add child item into container
                llNames.addView(view);
                index++;
        }
        }
    }

    /**
     * Update name selected by user
     */
    private void selectNewName(int index) {
        // The shown counts change locally: the old row loses one and the new row gains one. For
        // example, an old "3" becomes "2" and a new "5" becomes "6". Text that does not parse
        // counts as 1, so it becomes 0 or 2.
        if (selectedIndex != -1 && selectedIndex < llNames.getChildCount()) {
            View oldView = llNames.getChildAt(selectedIndex);

            ImageButton btnRate = (ImageButton) oldView.findViewById(R.id.btn_select);
            btnRate.setImageResource(R.drawable.ic_action_rate_good);
            TextView txtCount = (TextView) oldView.findViewById(R.id.txt_count);
            String strValue = txtCount.getText().toString();
            Integer intValue = 1;
            try {
                intValue = Integer.parseInt(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            intValue--;

            strValue = intValue + "";
            txtCount.setText(strValue);
        }

        // selectedIndex is set even when the index is out of range. nameByUser is replaced only
        // when the row exists and has a namesList entry; otherwise the previous vote name is sent.
        selectedIndex = index;
        if (selectedIndex != -1 && selectedIndex < llNames.getChildCount() && namesList.containsKey(selectedIndex)) {
            View newView = llNames.getChildAt(selectedIndex);

            ImageButton btnRate = (ImageButton) newView.findViewById(R.id.btn_select);
            btnRate.setImageResource(R.drawable.ic_action_rate_good_checked);
            TextView txtCount = (TextView) newView.findViewById(R.id.txt_count);
            String strValue = txtCount.getText().toString();
            Integer intValue = 1;
            try {
                intValue = Integer.parseInt(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

            intValue ++;

            strValue = intValue + "";
            txtCount.setText(strValue);

            nameByUser = namesList.get(index);
        }

        // Update name
        SetNameVoteTask task = new SetNameVoteTask(this, this, project, id, nameByUser);
        // The vote is sent in the background and the activity closes right after; closeActivity
        // reads nameByUser, so it must already hold the chosen name here.
        task.execute();

        // Close activity
        closeActivity();
    }

    @Override
    public void onFailed() {
        // On failure the content is still revealed; the indefinite snackbar stays until OK is
        // pressed, which finishes the activity.
        displayContent();
        // Show error
        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
        }
        });
        snackbar.show();
    }

    @Override
    public void updateName(String name, boolean auto) {
        // Null or empty names do nothing. A name already in namesList just selects its row.
        // Otherwise a new row with count "0" is appended at index namesList.size(), and selecting
        // it raises the shown count to 1.
        if (name != null && name.length() > 0) {
            for (Map.Entry<Integer, String> entry : namesList.entrySet()) {
                if (entry.getValue().equals(name)) {
                    // Only choose this name
                    selectNewName(entry.getKey());
                    return;
            }
            }

            // So it's a new name
            int index = namesList.size();

            String strName = name;
            // The header text shows the readable form of the special names, while namesList and
            // the new row keep the raw name so later lookups still match.
            switch (strName) {
                case "undefined":
                    strName = getString(R.string.unknown_species);
                    txtName.setText(strName);
                    break;
                case "malformed":
                    strName = getString(R.string.malformed_observation);
                    txtName.setText(strName);
                    break;
                default:
                    // Update value
                    txtName.setText(strName);
                    break;
            }

            // inflate child item
            View view = LayoutInflater.from(this).inflate(R.layout.observation_name, llNames, false);

            namesList.put(index, name);

            // This local shadows the header field of the same name; it is the new row's own label.
            TextView txtName = (TextView) view.findViewById(R.id.txt_name);
            txtName.setText(name);

            TextView txtCount = (TextView) view.findViewById(R.id.txt_count);
            String strValue = "0";
            txtCount.setText(strValue);

            // Special names are added hidden, as in onLoaded.
            if (name.equals("undefined") || name.equals("malformed")) {
                view.setVisibility(View.GONE);
        }

            // add child item into container
            llNames.addView(view);

            selectNewName(index);
        }
        }

    /**
     * The remaining ObservationListener callbacks have no use on this screen.
     */
    @Override
    public void updateObs(Observation obs) {
        // Do nothing
        }

    @Override
    public void updateLocality(String locality, double lat, double lon, boolean isManual) {
        // Do nothing
        }

    @Override
    public void contribute() {
        // Do nothing
        }
    //endregion
    //region Lifecycle
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole state is copied into SavedInstanceFragment and the outgoing Bundle is cleared;
        // onCreate or this class's restore method pops the copy back.
        super.onSaveInstanceState(outState);

        // save data
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // When SavedInstanceFragment holds no copy, the Bundle given by the system is used
        // unchanged.
        if (getFragmentManager() != null) {
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle b = frag.popData();
                if (b != null) {
                    savedInstanceState = b;
        }
        }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }
//endregion
}
