/*
 * Shows one observation, fetched by the id passed in the launch intent, once
 * GetObservationVotesTask reports back through onLoaded or onFailed; until then a refresh spinner
 * covers the screen. onLoaded fills a photo carousel with per-photo vote counts, a species-name
 * button, and a two-tab pager whose GeoFragment shows the map, date and locality and whose
 * DetFragment lists the initial, current and community-voted names. Instance state is moved into a
 * SavedInstanceFragment on save and taken back out before super.onCreate and
 * super.onRestoreInstanceState, so the bundle held by the system stays empty. The edit menu item
 * opens ObservationActivity only after a load has succeeded.
 */
package org.valdelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.valdelor.Interfaces.LoadObservationListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.Tasks.GetObservationVotesTask;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Utils.SavedInstanceFragment;
import org.valdelor.Views.WrapContentViewPager;

public class MyObservationActivity extends AppCompatActivity implements LoadObservationListener {

    /**
     * Observation identifier param
     */
    public static final String PARAM_OBSERVATION_ID = "observation_id";
    /**
     * Url index in the picture array
     */
    public static final int INDEX_URL = 0;
    /**
     * Good score index in the picture array
     */
    public static final int INDEX_GOOD = 1;
    /**
     * Bad score index in the picture array
     */
    public static final int INDEX_BAD = 2;
    /**
     * Observation id read from the intent extra; it stays null when the extra is absent, which
     * sends onCreate straight to onFailed.
     */
    private String id;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View content;
    /**
     * Current project from ProjectManager; a null project also makes onCreate fail without
     * loading, and it is handed to the determination tab and to every species-details lookup.
     */
    private Project project;
    private WrapContentViewPager pager;
    private TabLayout tabs;
    private CarouselView carousel;
    private Button btnSpeciesName;
    /**
     * Last loaded observation, null until onLoaded runs; startObservationActivity does nothing
     * while it is null, so the edit action is inert during loading or after a failure.
     */
    private GetObservationVotesTask.ObservationVotes savedObs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A bundle held by the SavedInstanceFragment takes priority over the system one, because
        // onSaveInstanceState clears the bundle it hands to the system; it has to be swapped in
        // before super.onCreate so restored fragments and views see it.
        Bundle savedState = null;
        if (this.getFragmentManager() != null){
            SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(this.getFragmentManager());
            if (savedInstanceFragment != null){
                savedState = savedInstanceFragment.popData();
            }
        }
        if(savedState != null) {
            savedInstanceState = savedState;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_observation);
        // Set the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar_my_observation);
        // set p the toolbar as actionbar.
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        coordinatorLayout = findViewById(R.id.root);
        content = findViewById(R.id.content);
        swipeRefreshLayout = findViewById(R.id.swipt_to_refresh);
        if (swipeRefreshLayout != null) {
            // Configure the refreshing colors
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            // Posted so the spinner is switched on after the layout pass rather than during
            // onCreate; displayContent switches it off again the same way.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
        // Initialize views
        carousel = findViewById(R.id.carousel);
        btnSpeciesName = findViewById(R.id.btn_species_name);
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        project = ProjectManager.getCurrentProject(this);
        // Get the Observation id
        if (getIntent() !=null &&  getIntent().hasExtra(PARAM_OBSERVATION_ID)) {
            id = getIntent().getStringExtra(PARAM_OBSERVATION_ID);
        }
        // An empty id is treated like a missing one; either case, or a missing project, goes
        // straight to the error snackbar without starting a task.
        if (project != null && id != null && id.length() > 0) {
            // Call the observation if we have an id.
            GetObservationVotesTask task = new GetObservationVotesTask(this,
                    this, project, id);
            // The task reports back through this activity's onLoaded or onFailed, since the
            // activity is passed as its listener.
            task.execute();
        } else {
            // If not raise the error
            onFailed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the top bar menu
        getMenuInflater().inflate(R.menu.my_observation_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; the edit case runs on into the default branch, which
        // only breaks.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit:
                startObservationActivity();
            default:
                break;
        }

        return true;
    }

    /**
     * Opens the editor with this observation's id and its current taxa name, or an empty name when
     * taxa is null or empty; with no loaded observation the call does nothing.
     */
    private void startObservationActivity() {
        if (savedObs != null) {
            Intent intent = new Intent(this, ObservationActivity.class);
            intent.putExtra(PARAM_OBSERVATION_ID, this.id);
            String name = "";
            if (savedObs.obs != null && savedObs.obs.taxa != null && savedObs.obs.taxa.length() > 0) {
                name = savedObs.obs.taxa;
            }
            intent.putExtra("observation_name", name);
            this.startActivity(intent);
        }
    }

    /**
     * Display the content by hiding the loader
     */
    private void displayContent() {
        // Turns the spinner off and hides the whole refresh layout to reveal the content view;
        // called on both success and failure so the loader never stays up.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        swipeRefreshLayout.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(final GetObservationVotesTask.ObservationVotes observation) {
        // When the observation is loaded displayed it.
        displayContent();
        // Stored before anything else so the edit action works even when the observation has no
        // obs body.
        savedObs = observation;
        if (observation.obs != null) {
            if (observation.obs.attachments != null){
                // urls and images are filled in step, one entry each per attachment that has an
                // m_url, so a carousel position indexes both lists alike.
                List<String[]> urls = new ArrayList<>();
                final List<Species.Image> images = new ArrayList<>();
                for(Map.Entry<String, Map<String,String>> kv : observation.obs.attachments.entrySet()){
                    // Each row is {url, good, bad} by the INDEX_ constants; counts default to "0"
                    // when the attachment key has no vote entry, e.g. votes {good: 3} for this key
                    // give {url, "3", "0"}.
                    String[] values = new String[]{ null, "0", "0" };
                    if( observation.contrib_votes != null && observation.contrib_votes.getImagesVotes() != null) {
                        if (observation.contrib_votes.getImagesVotes().containsKey(kv.getKey())) {
                            Map<String, Integer> votes = observation.contrib_votes.getImagesVotes().get(kv.getKey());
                            if( votes.containsKey("good") )
                                values[INDEX_GOOD] = votes.get("good").toString();
                            if( votes.containsKey("bad") )
                                values[INDEX_BAD] = votes.get("bad").toString();
                        }
                    }
                    // Only the m_url entry of an attachment's map is used; an attachment without
                    // one adds no row, and since map keys are unique it adds at most one.
                    for(Map.Entry<String,String> entry : kv.getValue().entrySet()){
                        if( entry.getKey().equals("m_url") ) {
                            values[INDEX_URL] = entry.getValue();
                            urls.add(values);
                            images.add(new Species.Image("", entry.getValue()));
                        }
                    }

                }
                // With no displayable photo the carousel is left unconfigured.
                if (urls.size() > 0 && carousel != null) {
                    // Display the images
                    carousel.setViewListener(new ViewListener() {

                        @Override
                        public View setViewForPosition(final int position) {
                            // Create the image view
                            View view = getLayoutInflater().inflate(R.layout.item_carousel, null);
                            ImageView yourImageView = view.findViewById(R.id.image);
                            if (yourImageView != null) {
                                if ((position < urls.size())) {
                                    Picasso.with(MyObservationActivity.this)
                                            .load(urls.get(position)[INDEX_URL])
                                            .fit()
                                            .centerCrop()
                                            .into(yourImageView);
                                }
                                if (position < images.size()) {
                                    // A tap opens the gallery at this position with every image
                                    // serialized to JSON, so the gallery can page through all of
                                    // them.
                                    yourImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Gson g = new Gson();
                                            Intent i = new Intent(MyObservationActivity.this, GalleryActivity.class);
                                            i.putExtra("title",
                                                    MyObservationActivity.this.getString(R.string.title_fragment_observation));
                                            i.putExtra("start_pos", position);
                                            i.putExtra("images", g.toJson(images));
                                            MyObservationActivity.this.startActivity(i);
                                        }
                                    });
                                }
                            }
                            TextView txtGood = view.findViewById(R.id.txt_good);
                            if (txtGood != null) {
                                txtGood.setText(urls.get(position)[INDEX_GOOD]);
                            }
                            TextView txtBad = view.findViewById(R.id.txt_bad);
                            if (txtBad != null) {
                                txtBad.setText(urls.get(position)[INDEX_BAD]);
                            }
                            return view;
                        }
                    });
                    // A zero indicator radius hides the page dots when there is only one photo.
                    if (urls.size() == 1) {
                        carousel.setRadius(0);
                    }
                    // Set after the view listener so each page the carousel asks for can be built.
                    carousel.setPageCount(urls.size());
                }
            }
            //set the name of the plant (title of the observation)
            if(observation.obs.taxa != null && observation.obs.taxa.length() > 0) {
                // The button keeps its layout text and gets no click action when taxa is null or
                // empty.
                btnSpeciesName.setText(observation.obs.taxa);
                btnSpeciesName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Execute the species task
                        GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(MyObservationActivity.this, observation.obs.taxa,
                                null, project);
                        task.execute();
                    }
                });
            }
            // Initialize the adapter
            MyObservationPagerAdapter adapter = new MyObservationPagerAdapter(getSupportFragmentManager());
            // Initialize the geo tab fragment
            GeoFragment geoFragment = new GeoFragment();
            geoFragment.setObservation(observation);
            // Initialize the determination tab fragment
            DetFragment detFragment = new DetFragment();
            detFragment.setObservation(observation);
            detFragment.setProject(project);
            // Add the fragment to the pager with the name of each tab
            adapter.addFragment(geoFragment, getString(R.string.observation));
            adapter.addFragment(detFragment, getString(R.string.rename));
            pager.setAdapter(adapter);
            // Display the tab
            tabs.setupWithViewPager(pager);
        }
    }

    /**
     * Reached for a missing id or project and for a task failure; the snackbar stays until OK is
     * pressed, which closes the activity.
     */
    @Override
    public void onFailed() {
        // Display the content
        displayContent();
        // Show the error snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout,
                R.string.error, Snackbar.LENGTH_INDEFINITE)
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A copy of the state goes into the SavedInstanceFragment and the system's bundle is
        // emptied; onCreate and onRestoreInstanceState take the copy back.
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle)outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Same swap as in onCreate: a bundle from the holder fragment replaces the system one,
        // otherwise the system bundle is passed on unchanged.
        Bundle savedState = null;
        if (this.getFragmentManager() != null){
            SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(this.getFragmentManager());
            if (savedInstanceFragment != null){
                savedState = savedInstanceFragment.popData();
                if( savedState != null )
                    savedInstanceState = savedState;
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Location tab showing map, date and locality, each only when the observation carries it.
     */
    public static class GeoFragment extends Fragment implements OnMapReadyCallback {

        /**
         * Zoom used to centre the camera on the observation point.
         */
        private static final float ZOOM_LEVEL = 11;

        private GoogleMap map;
        private SupportMapFragment mapFragment;
        /**
         * Set in onCreateView before the map is requested, so onMapReady finds it whenever
         * coordinates existed.
         */
        private LatLng point;
        private GetObservationVotesTask.ObservationVotes observation;

        /**
         * Observation
         *
         * @param observation observation to display
         */
        public void setObservation(GetObservationVotesTask.ObservationVotes observation) {
            this.observation = observation;
            // Kept through a recreation: the pager shows the restored instance, not a new one.
            setRetainInstance(true);
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_obs_geo, container, false);
            if (observation != null && observation.obs != null) {
                // Both coordinates are needed; with either missing, the map container keeps its
                // layout visibility and no map fragment is created.
                if (observation.obs.geoloc != null && observation.obs.geoloc.lon != null
                        && observation.obs.geoloc.lat != null) {
                    rootView.findViewById(R.id.view_map).setVisibility(View.VISIBLE);
                    point = new LatLng(observation.obs.geoloc.lat, observation.obs.geoloc.lon);
                    try {
                        // The map fragment goes into the activity's support fragment manager at
                        // R.id.map, and the map itself arrives later through onMapReady.
                        mapFragment = SupportMapFragment.newInstance();
                        FragmentTransaction fragmentTransaction =
                                getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.map, mapFragment);
                        fragmentTransaction.commit();
                        mapFragment.getMapAsync(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The date row is shown only when both the raw date and its formatted string are
                // non-null.
                if (observation.obs.date_obs != null && observation.obs.getObservationDateString(getContext()) != null) {
                    TextView txtDate = rootView.findViewById(R.id.txt_date);
                    txtDate.setVisibility(View.VISIBLE);
                    txtDate.setText(observation.obs.getObservationDateString(getContext()));
                }
                if (observation.obs.geoloc != null && observation.obs.geoloc.location != null
                        && observation.obs.geoloc.location.length() > 0) {
                    TextView txtLocality = rootView.findViewById(R.id.txt_locality);
                    txtLocality.setVisibility(View.VISIBLE);
                    txtLocality.setText(observation.obs.geoloc.location);
                }
            }
            return rootView;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            if (googleMap != null) {
                map = googleMap;
                // The map is fixed against gestures; only the map toolbar and the zoom buttons let
                // the user interact with it.
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
                if (point != null) {
                    map.addMarker(new MarkerOptions().position(point));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM_LEVEL));
                }
            }
        }
    }


    /**
     * Determination tab with three blocks: the name first given, the current taxa, and one row per
     * community-voted name with its vote count; each filled name row has an info button that loads
     * species details.
     */
    public static class DetFragment extends Fragment {

        private GetObservationVotesTask.ObservationVotes observation;
        private Project project;

        /**
         * Set the current project
         *
         * @param project project to set
         */
        public void setProject(Project project) {
            this.project = project;
        }

        /**
         * Observation
         *
         * @param observation observation to display
         */
        public void setObservation(GetObservationVotesTask.ObservationVotes observation) {
            this.observation = observation;
            // Kept through a recreation: the pager shows the restored instance, not a new one.
            setRetainInstance(true);
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_obs_det, container, false);
            //add name initial determination ex:"observation.obs.original_name"
            if (observation != null && observation.obs != null) {
                LinearLayout llName = rootView.findViewById(R.id.ll_name);
                if (llName != null) {
                    View vName = LayoutInflater.from(getActivity()).inflate(R.layout.observation_name_rated,
                            llName, false);
                    if (vName != null) {
                        if (observation.obs.original_name != null && observation.obs.original_name.length() > 0) {
                            TextView txtName = vName.findViewById(R.id.txt_name);
                            txtName.setText(observation.obs.original_name);
                            ImageButton btnInfo = vName.findViewById(R.id.btn_info);
                            btnInfo.setVisibility(View.VISIBLE);
                            btnInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Execute the species task
                                    GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(getActivity(), observation.obs.original_name,
                                            null, project);
                                    task.execute();
                                }
                            });
                        }
                        // The row is added even when there is no original name, leaving an empty
                        // row in that block; the same holds for the taxa row below.
                        llName.addView(vName);
                    }
                }
                LinearLayout llVName = rootView.findViewById(R.id.ll_valid_name);
                if (llVName != null) {
                    View vUserDet = LayoutInflater.from(getActivity()).inflate(R.layout.observation_name_rated,
                            llVName, false);
                    if (vUserDet != null) {
                        if (observation.obs.taxa != null && observation.obs.taxa.length() > 0) {
                            TextView txtUserDetermination = vUserDet.findViewById(R.id.txt_name);
                            txtUserDetermination.setText(observation.obs.taxa);
                            ImageButton btnInfo = vUserDet.findViewById(R.id.btn_info);
                            btnInfo.setVisibility(View.VISIBLE);
                            btnInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Execute the species task
                                    GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(getActivity(), observation.obs.taxa,
                                            null, project);
                                    task.execute();
                                }
                            });
                        }
                        llVName.addView(vUserDet);
                    }
                }

            }
            if( observation != null && observation.contrib_votes != null ){
                if(observation.contrib_votes.getVoteNames() != null) {
                    LinearLayout llComDet = rootView.findViewById(R.id.ll_community_determination);
                    for (Map.Entry<String, Integer> entry : observation.contrib_votes.getVoteNames().entrySet()) {
                        final String name = entry.getKey(); //C. demersa L.
                        // A null vote count becomes 0, so whether a row is added depends only on
                        // the name being non-null; e.g. an entry with count 2 shows "2" beside the
                        // good icon.
                        final Integer count = entry.getValue() !=null? entry.getValue():0; // 2
                        View vComDet = LayoutInflater.from(getActivity()).inflate(R.layout.observation_name_rated,
                                llComDet, false);
                        if (name != null && count != null && vComDet != null) {
                            ((TextView) vComDet.findViewById(R.id.txt_name)).setText(name);
                            ImageButton btnInfo = vComDet.findViewById(R.id.btn_info);
                            btnInfo.setVisibility(View.VISIBLE);
                            btnInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Execute the species task
                                    GetSpeciesDetailsTask task = new GetSpeciesDetailsTask(getActivity(), name,
                                            null, project);
                                    task.execute();
                                }
                            });
                            ImageView imgGood = vComDet.findViewById(R.id.img_good);
                            imgGood.setVisibility(View.VISIBLE);
                            TextView txtCount = vComDet.findViewById(R.id.txt_count);
                            txtCount.setText(count + "");
                            txtCount.setVisibility(View.VISIBLE);
                            llComDet.addView(vComDet);
                        }
                    }
                }
            }
            return rootView;
        }
    }

    /**
     * Screen pager adapter
     */
    public class MyObservationPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Parallel lists: the title at an index labels the fragment at the same index.
         */
        private List<Fragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        /**
         * Constructor
         *
         * @param fm instance passed to super constructor
         */
        public MyObservationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the stored instance instead of building a new one, which is why each fragment's
         * data must be set before it is added.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * The pager reads this count when it receives the adapter; the adapter never notifies
         * changes, so all fragments are added before setAdapter.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Call it to add fragments
         *
         * @param fragment fragment to add
         * @param title    title of the fragment
         */
        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }
    }

}
