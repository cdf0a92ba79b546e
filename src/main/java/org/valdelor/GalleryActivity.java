/*
 * Shows a swipeable full-screen gallery of images. The images come as a JSON list in the launching
 * intent, or from SpeciesManager's temporary store when that list is empty, and each page has an
 * author line and an "n/total" counter. When the intent marks the gallery as updatable, each page
 * change cancels any pending vote lookup and starts a GetObservationVotesTask for the image on
 * screen. onLoaded then fills in the user's own votes and the "good" count, and wires the two
 * buttons to quality and organ voting. currentImageIndex is the shared state: the page listener
 * writes it, and onLoaded, the edit action and the vote buttons read it. Saved state is parked in
 * a SavedInstanceFragment on save and read back on create and restore.
 */
package org.valdelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.valdelor.Adapters.ArrayAdapterWithIcon;
import org.valdelor.Interfaces.LoadObservationListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Image;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.Models.UserVotes;
import org.valdelor.Tasks.GetObservationVotesTask;
import org.valdelor.Tasks.SetOrganVoteTask;
import org.valdelor.Tasks.SetQualityVoteTask;
import org.valdelor.Utils.SavedInstanceFragment;

public class GalleryActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, LoadObservationListener {

    /**
     * Intent extra keys: ARG_IMAGES carries a JSON array of Species.Image, ARG_START_POS the first
     * page index, and ARG_UPDATABLE switches on voting, the footer and the edit menu.
     */
    public final static String ARG_IMAGES = "images";
    public final static String ARG_START_POS = "start_pos";
    public final static String ARG_TITLE = "title";
    public final static String ARG_SUBTITLE = "subtitle";
    public final static String ARG_UPDATABLE = "updatable";

    public boolean updatable = false;

    private View footer;
    private TextView authorView;
    private TextView picIndexView;
    private ViewPager viewPager;

    private List<Species.Image> imagesList;
    /**
     * Page on screen. It starts at the ARG_START_POS extra and is changed afterwards only by
     * onPageSelected.
     */
    private int currentImageIndex = 0;

    private Project project;

    /**
     * Last vote lookup started, kept so that a page change can cancel it before starting the next
     * one.
     */
    private GetObservationVotesTask task;

    private View ratingView;
    private View ratingLayout;
    private View loadingLayout;

    private ImageButton btnBase;
    private ImageButton btnGood;

    private TextView txtGood;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // restore instanceState
        if (getFragmentManager() != null) {
            // onSaveInstanceState clears the real Bundle, so state held by the retained fragment,
            // when there is any, takes its place before super.onCreate restores views and
            // fragments.
            SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
            if (frag != null) {
                Bundle data = frag.popData();
                if (data != null) {
                    savedInstanceState = data;
                }
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_gallery);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get data from intent
        if (getIntent() != null && getIntent().hasExtra(ARG_TITLE)) {
            setTitle(getIntent().getStringExtra(ARG_TITLE));
        }
        if (getIntent() != null && getIntent().hasExtra(ARG_SUBTITLE) && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getIntent().getStringExtra(ARG_SUBTITLE));
        }
        if (getIntent() != null && getIntent().hasExtra(ARG_START_POS)) {
            // Without the extra, the index keeps its default of 0.
            currentImageIndex = getIntent().getIntExtra(ARG_START_POS, currentImageIndex);
        }
        if (getIntent() != null && getIntent().hasExtra(ARG_UPDATABLE)) {
            updatable = getIntent().getBooleanExtra(ARG_UPDATABLE, updatable);
        }

        imagesList = new ArrayList<>();

        if (getIntent() != null && getIntent().hasExtra(ARG_IMAGES)) {
            Gson gson = new Gson();
            String strImages = getIntent().getStringExtra(ARG_IMAGES);
            // A TypeToken keeps the generic element type, so Gson builds Species.Image objects
            // rather than generic maps.
            Type listType = new TypeToken<ArrayList<Species.Image>>(){}.getType();
            imagesList = gson.fromJson(strImages, listType);
        }

        // When the extra parses to an empty list, or is absent, the images saved by SpeciesManager
        // are used instead.
        if(imagesList.size() == 0){
            imagesList = SpeciesManager.loadTmpSpeciesImages(this);
        }

        footer = findViewById(R.id.footer);
        authorView = (TextView) findViewById(R.id.author_text);
        picIndexView = (TextView) findViewById(R.id.result_picindex_text);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        project = ProjectManager.getCurrentProject(this);

        // edit mode
        ratingView = findViewById(R.id.rating_view);
        ratingLayout = findViewById(R.id.rating_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        btnBase = (ImageButton) findViewById(R.id.btn_base);
        btnGood = (ImageButton) findViewById(R.id.btn_good);
        txtGood = (TextView) findViewById(R.id.txt_good);

        ImagePagerAdapter adapter = new ImagePagerAdapter(imagesList);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        // The texts for the start page are set here because setCurrentItem below only calls
        // onPageSelected when the page actually changes; with a start position of 0 no callback
        // comes.
        setImageTexts(currentImageIndex);

        if(updatable){
            ratingView.setVisibility(View.VISIBLE);
        }
        else{
            // In a read-only gallery the title, footer and rating bar are all hidden.
            setTitle("");
            footer.setVisibility(View.GONE);
            ratingView.setVisibility(View.GONE);
        }

        viewPager.setCurrentItem(currentImageIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(updatable){
            // Reloads the votes for the current page, for example after returning from the login
            // or observation screen. With a nonzero start position, onPageSelected has already
            // started a lookup from onCreate, and this call cancels it and starts it again.
            setImageRateOptions(currentImageIndex);
        }

        // The "good" count is shown only to a logged-in user.
        if (UserManager.isLogged(this)) {
            txtGood.setVisibility(View.VISIBLE);
        } else {
            txtGood.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(updatable){
            getMenuInflater().inflate(R.menu.gallery_activity, menu);
        }
        // Returns true even when nothing was inflated, so a read-only gallery shows an empty menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_edit:
                startObservationActivity();
                break;
        }

        return true;
    }

    private void startObservationActivity(){
        if(updatable){
            if(UserManager.isLogged(this)){
                // Opens the observation behind the image on screen, passing the image id as
                // observation_id and the current title as its name.
                Species.Image img = imagesList.get(currentImageIndex);
                Intent intent = new Intent(this, ObservationActivity.class);
                intent.putExtra("observation_id", img.id);
                intent.putExtra("observation_name", getTitle().toString());
                startActivity(intent);
            }
            else{
                startLoginActivity();
            }
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginRegisterActivity.class);
        startActivity(intent);
    }

    private void setImageTexts(int position){
        try {
            Species.Image img = imagesList.get(position);
            // A null author and the literal text "null" both leave the author line empty.
            if (img.author != null && !img.author.equals("null")) {
                authorView.setText(img.author);
            } else {
                authorView.setText("");
            }

            // With position 0 in a list of 5 images, this shows "1/5".
            picIndexView.setText((position + 1) + "/" + imagesList.size());
        }
        catch (Exception e){
            Log.i("ValdeLor", e.toString());
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    private void setImageRateOptions(int position){

        try {
            // The buttons and the count are reset first so that marks from the previous page do
            // not carry over while the new votes load.
            btnBase.setImageResource(R.drawable.leaf);
            btnGood.setImageResource(R.drawable.ic_action_rate_good);
            txtGood.setText(R.string.zero);


            final Species.Image img = imagesList.get(position);

            // The base button shows the image's organ icon only when its type is one of
            // Image.TYPES.
            if (Arrays.asList(Image.TYPES).contains(img.type)) {
                btnBase.setImageResource(Image.getTypeIconId(img.type));
            }

            if (updatable) {
                if (UserManager.isLogged(this)) {
                    // A spinner replaces the rating buttons until onLoaded shows them again.
                    loadingLayout.setVisibility(View.VISIBLE);
                    ratingLayout.setVisibility(View.INVISIBLE);

                    if (project != null && img.id != null) {
                        // The lookup for an earlier page is cancelled. A reply that still arrives
                        // is dropped by onLoaded, because its id does not match the current image.
                        if (task != null) {
                            try {
                                task.cancel(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        task = new GetObservationVotesTask(this, this, project, img.id);
                        task.execute();
                    } else {
                        // onFailed is empty, so the loading layout stays shown when there is no
                        // project or image id.
                        onFailed();
                    }
                } else {
                    // When no user is logged in, both buttons lead to the login screen instead of
                    // voting.
                    ratingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    btnBase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLoginActivity();
                        }
                    });
                    btnGood.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLoginActivity();
                        }
                    });
                }
            }
        }
        catch(Exception e){
            Log.i("ValdeLor", e.toString());
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The index is stored before the helpers run, because they and onLoaded read it.
        currentImageIndex = position;
        setImageTexts(position);
        if(updatable){
            setImageRateOptions(position);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds one zoomable image view per page and loads its picture through Picasso; it holds the
     * same list the activity uses.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private List<Species.Image> images;

        public ImagePagerAdapter(List<Species.Image> imgs) {
            images = imgs;
        }

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Species.Image img = images.get(position);

            Context context = GalleryActivity.this;
            ImageViewTouch imageView = new ImageViewTouch(context);
            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            container.addView(imageView, 0);

            // fit and centerInside scale the picture to the view's size without cropping, and the
            // placeholder shows until loading ends.
            Picasso.with(GalleryActivity.this)
                    .load(img.image_url)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .into(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageViewTouch) object);
        }

    }

    @Override
    public void onLoaded(GetObservationVotesTask.ObservationVotes observation) {
        Species.Image currentImg = null;
        if (currentImageIndex < imagesList.size()) {
            currentImg = imagesList.get(currentImageIndex);

        }
        if (observation != null && currentImg != null && observation.id != null && currentImg.id != null && observation.id.equals(currentImg.id)) {

            // We check if this image has already been rated
            if (observation.user_votes != null && observation.user_votes.getImagesVotes() != null) {
                // The user's votes are keyed by attachment name and matched against
                // currentImg.att. A "good" quality checks the good button, and a known tag sets
                // the organ icon.
                for (Map.Entry<String, UserVotes.ImageVote> entry : observation.user_votes.getImagesVotes().entrySet()) {
                    String img = entry.getKey();
                    String quality = entry.getValue().getQuality();
                    String tag = entry.getValue().getTag();
                    if (img != null && currentImg.att != null && img.equals(currentImg.att)) {
                        if (quality != null && quality.equals("good")) {
                            btnGood.setImageResource(R.drawable.ic_action_rate_good_checked);
                        }
                        if (tag != null && Arrays.asList(Image.TYPES).contains(tag)) {
                            btnBase.setImageResource(Image.getTypeIconId(tag));
                        }
                    }

                }
            }

            // We display the score (Good)
            if (observation.contrib_votes != null && observation.contrib_votes.getImagesVotes() != null) {
                // contrib_votes maps an attachment to counts per vote name, and only the "good"
                // count is shown. For example, {"good": 3} shows "3"; without that key the count
                // stays at the "0" set earlier.
                for (Map.Entry<String, Map<String, Integer>> entry : observation.contrib_votes.getImagesVotes().entrySet()) {
                    String img = entry.getKey();

                    if (entry.getValue() != null && img != null && currentImg.att != null && img.equals(currentImg.att)) {
                        for (Map.Entry<String, Integer> e : entry.getValue().entrySet()) {
                            if (e.getKey() != null && e.getKey().equals("good") && e.getValue() != null) {
                                txtGood.setText("" + String.valueOf(e.getValue()));
                            }
                        }
                    }
                }
            }

            // A final copy is needed so that the click listeners can capture the image.
            final Species.Image finalCurrentImg = currentImg;
            btnGood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    voteOnQuality(finalCurrentImg);
                }
            });

            btnBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    voteOnTag(finalCurrentImg);
                }
            });

            // The buttons become visible and active only after a matching reply has been applied.
            ratingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Marks the vote and raises the shown count at once, before the task finishes. For example,
     * "3" becomes "4"; text that does not parse leaves i at 0, so "0" is shown.
     */
    private void voteOnQuality(Species.Image image) {
        btnGood.setImageResource(R.drawable.ic_action_rate_good_checked);
        Integer i = 0;
        try {
            if (txtGood.getText() != null) {
                i = Integer.parseInt(txtGood.getText().toString());
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtGood.setText(""+i);

        SetQualityVoteTask task = new SetQualityVoteTask(this, this, project, image.id, image.att, "good");
        task.execute();
    }

    private void voteOnTag(final Species.Image image) {
        // Dialog rows follow Image.TYPES. Each label comes from getTypeId, and each icon is taken
        // from TYPE_ICONS at the same index.
        final String[] types = Image.TYPES;
        String[] items = new String[types.length];
        Integer[] icons = Image.TYPE_ICONS;

        for(int i = 0; i < types.length; i++)
        {
            items[i] = getString(Image.getTypeId(types[i]));
        }

        ListAdapter adapter = new ArrayAdapterWithIcon(this, items, icons, new Integer[0]);

        new AlertDialog.Builder(this)
            .setTitle(R.string.select_organ)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The clicked row index selects the organ at the same index in Image.TYPES.
                    selectOrgan(image, types[item]);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void selectOrgan(Species.Image image, String organ) {

        // The vote is sent and the icon is updated straight away, without waiting for the task's
        // result.
        SetOrganVoteTask task = new SetOrganVoteTask(this, this, project, image.id, image.att, organ);
        task.execute();
        if (organ != null && Arrays.asList(Image.TYPES).contains(organ)) {
            btnBase.setImageResource(Image.getTypeIconId(organ));
        }
    }

    @Override
    public void onFailed() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole state is copied into the retained fragment and the Bundle is cleared, so the
        // system receives an empty Bundle; onCreate and onRestoreInstanceState read the copy back.
        super.onSaveInstanceState(outState);
        SavedInstanceFragment frag = SavedInstanceFragment.getInstance(getFragmentManager());
        frag.pushData((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Uses the same lookup as onCreate, so the parked state replaces the empty Bundle when it
        // is still held.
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
