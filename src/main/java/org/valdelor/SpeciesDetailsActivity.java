/*
 * Shows one species in a tabbed pager: one image-grid page per organ key, a Wikipedia page, and a
 * page for the species' first link when it has one. The species comes from the intent's
 * "bundleKey" bundle, then from temporary storage, then falls back to an empty Species. The
 * toolbar and a menu action open a dialog with taxonomy, common names and search buttons. A tag
 * icon for the menu is loaded asynchronously with Picasso. Saved state goes through
 * SavedInstanceFragment: onSaveInstanceState hands it a clone and clears the system bundle, and
 * onCreate and onRestoreInstanceState read it back before calling super.
 */
package org.valdelor;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.valdelor.Managers.IntentManager;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Models.Species;
import org.valdelor.Utils.SavedInstanceFragment;

public class SpeciesDetailsActivity extends AppCompatActivity
{
    /**
     * Intent extra holding an organ key; setupViewPager compares it with each image key to choose
     * the tab shown first.
     */
    public final static String PARAM_ORGAN = "param_organ";
    private Species species;
    private TabLayout tabLayout;
    private ViewPagerAdapter adapter;
    private List<Integer> iconlist;
    private List<String> keylist;
    private ViewPager viewPager;
    private MenuItem menuTagIcon;
    /**
     * Kept in a field so both calls of initMenuIcon reuse one listener instead of creating a new
     * one each time.
     */
    private Target target;
    /**
     * Stays null when the intent has no PARAM_ORGAN extra, and the pager then opens on page 0.
     */
    private String selectedOrgan = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A bundle taken from SavedInstanceFragment wins over the system one, because
        // onSaveInstanceState clears outState after cloning it into that fragment. It has to be
        // swapped in before super.onCreate so that restored fragments see the real state.
        Bundle state = savedInstanceState;
        if (getFragmentManager() != null)
        {
            SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(getFragmentManager());
            if (savedInstanceFragment != null)
            {
                Bundle tmp = savedInstanceFragment.popData();
                if (tmp != null)
                {
                    state = tmp;
                }
            }
        }
        super.onCreate(state);
        setContentView(R.layout.activity_species_details);

        // Lookup order is the parcel in the nested "bundleKey" bundle, then loadTmpSpecies, then a
        // new Species. Everything below therefore has a non-null species.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            Bundle bundle = extras.getBundle("bundleKey");
            if (bundle != null)
            {
                species = bundle.getParcelable("species");
            }
        }
        if (species == null)
        {
            species = SpeciesManager.loadTmpSpecies(this);
        }
        if (species == null)
        {
            species = new Species();
        }
        if (getIntent().hasExtra(PARAM_ORGAN))
        {
            selectedOrgan = getIntent().getStringExtra(PARAM_ORGAN);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sp_details);

        setSupportActionBar(toolbar);
        if (toolbar != null)
        {
            // Tapping anywhere on the toolbar opens the same dialog as the details menu action.
            toolbar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDetailsDialog();
                }
            });
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(species.getName());
            // The first common name becomes the subtitle. No subtitle is set when the list is null
            // or empty.
            if (species.getCns() != null && species.getCns().size() > 0)
            {
                getSupportActionBar().setSubtitle(species.getCns().get(0));

            }
        }
        // Both lists must exist before setupViewPager fills them. setupTabIcons later reads
        // iconlist by index, and those indexes match adapter page positions.
        iconlist = new ArrayList<>();
        keylist = new ArrayList<>();
        viewPager = (ViewPager) findViewById(R.id.viewpager_sp_details);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs_sp_details);
        if (tabLayout != null)
        {
            // Tabs are created from the adapter's pages here. This must run before setupTabIcons,
            // or getTabAt finds no tabs and no icons are set.
            tabLayout.setupWithViewPager(viewPager);
        }

        setupTabIcons();
        // If the options menu is not inflated yet, menuTagIcon is null and the loaded bitmap is
        // ignored. onCreateOptionsMenu therefore calls this again once the item exists.
        initMenuIcon();
    }

    /**
     * Only runs when the species has at least one tag. It asks the current project for the icon
     * URL of the first tag, and Picasso delivers the bitmap to target. Failures and placeholders
     * are ignored, so the menu item keeps its state from the menu resource.
     */
    private void initMenuIcon()
    {
        if (species.getTags() != null && !species.getTags().isEmpty() && species.getTags().size() > 0)
        {
            if (target == null)
            {
                target = new Target()
                {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                        handleLoadedBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable)
                    {
                        // nothing to do
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable)
                    {
                        // nothing to do
                    }
                };
            }
            Picasso.with(this).load(ProjectManager.getCurrentProject(this).getTagIconUrl(species.getTags().get(0))).into(target);
        }
    }

    /**
     * Reveals the tag menu item with the bitmap as its icon. Does nothing when the menu has not
     * been inflated.
     */
    private void handleLoadedBitmap(Bitmap b)
    {
        if (menuTagIcon != null)
        {
            menuTagIcon.setVisible(true);
            menuTagIcon.setIcon(new BitmapDrawable(getResources(), b));
        }
    }

    public String getSpeciesName()
    {
        return species.getName();
    }

    /**
     * Returns the first common name, or null when there is none. SpeciesDetailsOrganFragment turns
     * null into an empty subtitle.
     */
    public String getSpeciesCommonName()
    {
        return species.getCns() != null && species.getCns().size() > 0 ? species.getCns().get(0) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.species_details, menu);
        // Stored so that handleLoadedBitmap can set the icon, then the load is retried now that
        // the item exists.
        menuTagIcon = menu.findItem(R.id.action_tags);
        initMenuIcon();
        return true;
    }

    /**
     * Home closes the activity and action_details opens the dialog. True is returned for every
     * item, including ones not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_details:
                showDetailsDialog();
                break;
        }
        return true;
    }

    /**
     * Pages are added in this order: one organ grid per key in getImageKeys order, then Wikipedia,
     * then the optional link page. iconlist gets one entry per page, while keylist gets only organ
     * keys. Example: keys fruit and leaf with selectedOrgan "leaf" give page 0 fruit, page 1 leaf
     * and page 2 Wikipedia, and currentItem becomes 1.
     */
    private void setupViewPager(ViewPager viewPager)
    {
        int currentItem = 0;
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        String wikipedia_url;

        // Maps the organ keys to the drawables used as their tab icons.
        HashMap<String, Integer> icon_map = new HashMap<>();
        icon_map.put("fruit", R.drawable.fruit);
        icon_map.put("flower", R.drawable.flower);
        icon_map.put("leaf", R.drawable.leaf);
        icon_map.put("bark", R.drawable.bark);
        icon_map.put("habit", R.drawable.habit);

        int i = 0;
        for (String k : species.getImageKeys())
        {
            ArrayList<Species.Image> imgList = species.getImageList(k);

            Fragment f = new SpeciesDetailsOrganFragment();
            Bundle args = new Bundle();

            args.putParcelableArrayList("imglist", imgList);
            f.setArguments(args);


            // The true flag marks organ pages as grid pages for hasToShowGrid.
            adapter.addFragment(f, true);
            iconlist.add(icon_map.get(k));
            keylist.add(k);

            if (selectedOrgan != null && selectedOrgan.equals(k))
            {
                currentItem = i;
            }

            i++;
        }
        wikipedia_url = "http://" + Locale.getDefault().getLanguage() +".wikipedia.org/wiki/" + getWikipediaName();
        Fragment f = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", wikipedia_url);
        f.setArguments(args);
        adapter.addFragment(f, false);

        iconlist.add(R.drawable.wikipedia);

        // Only the first link is used. Its WebFragment also gets "js" set to true, unlike the
        // Wikipedia page.
        if (species.getLinks() != null && !species.getLinks().isEmpty() && species.getLinks().size() > 0)
        {
            String link = species.getLinks().get(0);
            if (link != null && !link.isEmpty() && link.length() > 0)
            {
                Fragment lf = new WebFragment();
                Bundle largs = new Bundle();
                largs.putString("url", link);
                largs.putBoolean("js", true);
                lf.setArguments(largs);
                adapter.addFragment(lf, false);
                iconlist.add(R.drawable.ic_add_white);
            }
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Gives tab i the icon iconlist[i]. Positions without a tab are skipped.
     */
    private void setupTabIcons()
    {
        for (int i = 0; i < iconlist.size(); i++)
        {
            TabLayout.Tab t = tabLayout.getTabAt(i);
            if (t != null)
            {
                t.setIcon(iconlist.get(i));
            }
        }
    }

    /**
     * Each of the three buttons sends an analytics event first, then opens its target. The OK
     * button only cancels the dialog.
     */
    protected void showDetailsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_species_details_text, null);
        builder.setView(dialogView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        // An exception while filling views or wiring buttons is logged, and the dialog is still
        // shown, possibly only partly filled.
        try
        {
            ((TextView) dialogView.findViewById(R.id.family_text)).setText(species.getFamily());
            ((TextView) dialogView.findViewById(R.id.genus_text)).setText(species.getGenus());
            ((TextView) dialogView.findViewById(R.id.species_text)).setText(species.getName());
            String cn = "";

            // Each common name is followed by a newline, so ["a", "b"] gives "a\nb\n".
            for (String c : species.getCns())
            {
                cn += c + "\n";
            }
            ((TextView) dialogView.findViewById(R.id.common_names_text)).setText(cn);
            ImageButton btnSmartflore = (ImageButton) dialogView.findViewById(R.id.btn_smartflore);
            btnSmartflore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A failure while sending the event is only printed and does not stop the
                    // SmartFlore intent below.
                    try
                    {
                        ValdeLor application = (ValdeLor) getApplication();
                        Tracker mTracker = application.getDefaultTracker();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Button")
                                .setAction("SmartFlore")
                                .build());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    IntentManager.startSmartFloreIntent(SpeciesDetailsActivity.this, species.getName());
                }
            });
            ImageButton btnWikipedia = (ImageButton) dialogView.findViewById(R.id.btn_wikipedia);

            btnWikipedia.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        ValdeLor application = (ValdeLor) getApplication();
                        Tracker mTracker = application.getDefaultTracker();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Button")
                                .setAction("Wikipedia")
                                .build());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Builds the same URL as the pager's Wikipedia page, but opens it in an
                    // external viewer.
                    String wikipedia_url = "http://"+ Locale.getDefault().getLanguage() +".wikipedia.org/wiki/" + getWikipediaName();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(wikipedia_url));
                    startActivity(i);
                }
            });

            ImageButton btnGoogle = (ImageButton) dialogView.findViewById(R.id.btn_google);
            btnGoogle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    try
                    {
                        ValdeLor application = (ValdeLor) getApplication();
                        Tracker mTracker = application.getDefaultTracker();
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Button")
                                .setAction("Google")
                                .build());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, getWikipediaName());
                    // The search starts only when some activity handles ACTION_WEB_SEARCH.
                    // Otherwise the tap does nothing beyond the event.
                    if (intent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(intent);
                    }

                }
            });
        }
        catch (Exception e)
        {
            Log.e("ValdeLor", e.toString());
        }

        builder.create().show();
    }

    /**
     * Keeps the first two space-separated words of the name. "Quercus robur L." gives "Quercus
     * robur", "Quercus" gives "Quercus", and a null or empty name gives "".
     */
    private String getWikipediaName()
    {
        String name = "";

        if (species != null && species.getName() != null && !species.getName().equals(""))
        {
            String[] split = species.getName().split(" ");
            name = split[0];
            if (split.length > 1)
            {
                name += " " + split[1];
            }
        }
        return name;
    }

    /**
     * Serves fragments built up front in setupViewPager. fragmentList and showGrid are parallel
     * lists indexed by page position.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter
    {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private List<Boolean> showGrid = new ArrayList<>();
        /**
         * Updated in setPrimaryItem to the page currently shown, and null until the pager first
         * sets one.
         */
        private Fragment currentFragment;


        public ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        public Fragment getCurrentFragment()
        {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            if (getCurrentFragment() != object)
            {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return fragmentList.size();
        }

        public void addFragment(Fragment fragment, boolean pshowGrid)
        {
            // Both lists are appended together so an index refers to the same page in each.
            showGrid.add(pshowGrid);
            fragmentList.add(fragment);
        }

        public boolean hasToShowGrid(int pos)
        {
            // Positions past the end of the list give false instead of throwing.
            return pos < showGrid.size() ? showGrid.get(pos) : false;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // No title, so tabs show only the icons set by setupTabIcons.
            return null;
        }
    }

    /**
     * After super fills outState, a clone goes to SavedInstanceFragment and outState is emptied,
     * so the system keeps an empty bundle. onCreate or onRestoreInstanceState reads the clone
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Same swap as in onCreate. The system bundle is kept when popData returns nothing.
        Bundle state = savedInstanceState;
        if (getFragmentManager() != null)
        {
            SavedInstanceFragment savedInstanceFragment = SavedInstanceFragment.getInstance(getFragmentManager());
            if (savedInstanceFragment != null)
            {
                Bundle tmp = savedInstanceFragment.popData();
                if (tmp != null)
                {
                    state = tmp;
                }
            }
        }
        super.onRestoreInstanceState(state);
    }
}
