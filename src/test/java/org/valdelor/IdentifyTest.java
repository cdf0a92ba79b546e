/*
 * Robolectric tests of SearchActivity, which builds an observation from images, has it identified
 * by the stub server, and lets the user rename and place it. The tests also cover the messages it
 * shows when it refuses input, and its state after recreation. jpeg() writes single-colour JPEGs
 * with optional EXIF date and position. camera() and gallery() answer the activity's pending
 * result request with such a file, and imported() hands the result back and waits out the import
 * progress dialog. identified() waits for the identification progress dialog to close. latest()
 * finds the newest AlertDialog owned by a given activity, which is how tests pick organs and
 * families. Native graphics mode gives the app real bitmaps to decode.
 */
package org.valdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valdelor.AppTest.idle;
import static org.valdelor.AppTest.startWithProjects;
import static org.valdelor.AppTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.Models.QResults;
import org.valdelor.Models.Species;
import org.valdelor.Utils.JsonHandler;
import org.valdelor.Utils.Utils;

/**
 * Jobs 3 and 4: a new observation gets images from the camera and gallery stand-ins, is identified
 * by the stub server, named and placed; and the screen's own messages for refused input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentifyTest {

    /**
     * Fill colours for the test images, each giving a picture of a single colour.
     */
    private static final int YELLOW = 0xf2c81e, GREEN = 0x5aa03c;

    /**
     * Set in setUp and used by the helpers for files, preferences and project loading.
     */
    private Application app;

    @After
    public void finishTasks() {
        AppTest.finishTasks();
    }

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before any screen is built, as does the tutorial skip below.
        AppTest.forgetFileProviderRoots();
        AppTest.skipTutorial();
        // Granted up front, so the screen goes straight to the camera, gallery and location
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The device's camera app, which the screen looks for before offering the camera.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The component is registered with an IMAGE_CAPTURE filter in the default category, so an
        // implicit capture intent resolves to it.
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
    }

    @Test
    public void newObservationWithTwoOrgansIsIdentifiedAndThePreFilterNarrowsIt() throws Exception {
        MainActivity main = startWithProjects();
        shadowOf(main).clickMenuItem(R.id.action_new_observation);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // SearchActivity is built from the very intent that MainActivity started for a result.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        // The empty observation opens the chooser; the camera gives a flower, then (through the
        // add button) a leaf. Each organ choice runs the automatic identification.
        shadowOf(latest(search)).clickOnItem(0);
        // The camera is answered first, and only then is an organ picked from the chooser that
        // follows the import.
        camera(search, jpeg(YELLOW, null, 0, 0));
        shadowOf(latest(search)).clickOnItem(1);
        identified(search);
        search.findViewById(R.id.search_floating_menu_button).performClick();
        search.findViewById(R.id.add_image).performClick();
        camera(search, jpeg(GREEN, null, 0, 0));
        shadowOf(latest(search)).clickOnItem(0);
        identified(search);

        Set<String> projectSpecies = new HashSet<>();
        // Every name on the results list must be a species the server lists for the project.
        for (Species s : SpeciesManager.loadServer(app, 40, search.getProject()).species) projectSpecies.add(s.getName());
        List<String> names = resultNames(search);
        assertFalse(names.isEmpty());
        assertTrue(projectSpecies.containsAll(names));
        // The first shown row matches the first result the screen holds, so the list keeps the
        // results' order.
        assertEquals(names.get(0), search.getResults().results.get(0).name);
        Observation saved = JsonHandler.getQueries(app).get(0);
        // The stored images follow the organ picks in order: chooser item 1 gave "flower" and item
        // 0 gave "leaf".
        assertEquals(2, saved.size());
        assertEquals("flower", saved.get(0).getType());
        assertEquals("leaf", saved.get(1).getType());
        assertTrue(saved.get(0).getWasUploaded() && saved.get(1).getWasUploaded());
        // The images are kept in the storage the screen chose: the app's own folder.
        File chosen = Utils.isExternalStorageWritable() ? app.getExternalFilesDir(null) : app.getFilesDir();
        assertTrue(saved.get(0).getLocalFile().getPath().startsWith(chosen.getPath()));

        // The family pre-filter: pick a family other than the best result's.
        List<QResults.QResult> before = search.getResults().results;
        // Keeps the last result whose family differs from the top result's, so the filter has to
        // change which result comes first.
        String family = null;
        for (QResults.QResult r : before) if (!r.fam.equals(before.get(0).fam)) family = r.fam;
        assertNotNull(family);
        // The current dialog is remembered, so the wait can tell when the filter's family list has
        // replaced it.
        AlertDialog organs = latest(search);
        shadowOf(search).clickMenuItem(R.id.top_action_filter_family);
        waitFor(() -> latest(search) != organs);
        ListAdapter families = latest(search).getListView().getAdapter();
        int index = -1;
        // Finds the family's position in the dialog. If it is absent the index stays -1 and the
        // click has no valid row.
        for (int i = 0; i < families.getCount(); i++) if (family.equals(families.getItem(i))) index = i;
        shadowOf(latest(search)).clickOnItem(index);
        identified(search);
        assertFalse(search.getResults().results.isEmpty());
        // Every remaining result is in the chosen family.
        for (QResults.QResult r : search.getResults().results) assertEquals(family, r.fam);
        assertEquals(search.getResults().results.get(0).name, resultNames(search).get(0));
    }

    @Test
    public void renamingWithASuggestionAndRelocatingAreSaved() throws Exception {
        // Auto-search is off here, so no identification dialog comes between the steps.
        SearchActivity search = open(project("weurope"), false);
        shadowOf(latest(search)).clickOnItem(0);
        camera(search, jpeg(GREEN, null, 0, 0));

        search.findViewById(R.id.txt_name).performClick();
        // Waits both for the name dialog and for its suggestion adapter, which may be filled after
        // the dialog shows.
        waitFor(() -> {
            AutoCompleteTextView name = latest(search).findViewById(R.id.species_name);
            return name != null && name.getAdapter() != null;
        });
        AlertDialog dialog = latest(search);
        AutoCompleteTextView name = dialog.findViewById(R.id.species_name);
        String suggestion = null;
        for (int i = 0; i < name.getAdapter().getCount(); i++) {
            String s = (String) name.getAdapter().getItem(i);
            // Suggestions read as "something ~ name". The one ending in the wanted name is picked,
            // and only the part after the separator is expected to be saved.
            if (s.endsWith(" ~ Taraxacum officinale")) suggestion = s;
        }
        assertNotNull(suggestion);
        name.setText(suggestion);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        search.findViewById(R.id.txt_locality).performClick();
        waitFor(() -> latest(search).findViewById(R.id.locality_name) != null);
        dialog = latest(search);
        ((EditText) dialog.findViewById(R.id.locality_name)).setText("Montpellier");
        ((EditText) dialog.findViewById(R.id.locality_latitude)).setText("43.61");
        ((EditText) dialog.findViewById(R.id.locality_longitude)).setText("3.87");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Observation saved = JsonHandler.getQueries(app).get(0);
        assertEquals("Taraxacum officinale", saved.getDetermination());
        // A value of 1 marks the name as set by hand. The locality check below does the same for
        // the place.
        assertEquals(1, saved.getIsDeterminatedManually());
        assertEquals("Montpellier", saved.getLocality());
        assertEquals(43.61, saved.getLatitude(), 1e-9);
        assertEquals(3.87, saved.getLongitude(), 1e-9);
        assertEquals(1, saved.getIsLocateddManually());
        assertEquals("Taraxacum officinale", ((TextView) search.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Montpellier", ((TextView) search.findViewById(R.id.txt_locality)).getText().toString());
    }

    @Test
    public void noImageAndAFifthImageAreRefused() throws Exception {
        SearchActivity search = open(project("weurope"), false);
        // The chooser is dismissed, so the observation has no image when the results page is
        // opened.
        latest(search).dismiss();
        ((ViewPager) search.findViewById(R.id.viewpager_search)).setCurrentItem(1);
        idle();
        assertEquals(app.getString(R.string.empty_query), ShadowToast.getTextOfLatestToast());

        // Without a camera image yet, the add button opens the gallery.
        ((ViewPager) search.findViewById(R.id.viewpager_search)).setCurrentItem(0);
        search.findViewById(R.id.search_floating_menu_button).performClick();
        // With no camera image yet, each add opens the gallery, and four images are added this
        // way.
        for (int i = 0; i < 4; i++) {
            search.findViewById(R.id.add_image).performClick();
            gallery(search, jpeg(GREEN, null, 0, 0));
        }
        search.findViewById(R.id.add_image).performClick();
        assertEquals(app.getString(R.string.max_image_number_reached), ShadowToast.getTextOfLatestToast());
        // The fifth add starts no activity at all, so the observation keeps exactly 4 images.
        assertNull(shadowOf(search).getNextStartedActivityForResult());
        assertEquals(4, search.getObservation().size());
    }

    @Test
    public void galleryImagesTakenFarAwayOrHoursApartAreRefusedAndOnesWithoutAPositionKept() throws Exception {
        SearchActivity search = open(project("weurope"), false);
        shadowOf(latest(search)).clickOnItem(1);
        // The first image's EXIF position becomes the observation's position.
        gallery(search, jpeg(GREEN, "2024:05:01 10:00:00", 43.61, 3.87));
        assertEquals(43.61, search.getObservation().getLatitude(), 1e-4);
        search.findViewById(R.id.search_floating_menu_button).performClick();

        search.findViewById(R.id.add_image).performClick();
        // Same place in longitude but one degree further north, half an hour later, so distance is
        // the reason for refusal.
        gallery(search, jpeg(GREEN, "2024:05:01 10:30:00", 44.61, 3.87));
        assertEquals(app.getString(R.string.add_image_not_allowed_distance), shadowOf(latest(search)).getMessage().toString());

        search.findViewById(R.id.add_image).performClick();
        // Same place, but three hours after the first image, so the time gap is the reason for
        // refusal.
        gallery(search, jpeg(GREEN, "2024:05:01 13:00:00", 43.61, 3.87));
        assertEquals(app.getString(R.string.add_image_not_allowed_date), shadowOf(latest(search)).getMessage().toString());
        assertEquals(1, search.getObservation().size());

        // An image without a position is kept, and so is one with a position when the
        // observation has none.
        search.findViewById(R.id.add_image).performClick();
        // A NaN latitude writes no GPS tags, so the image has a date but no position and is kept.
        gallery(search, jpeg(GREEN, "2024:05:01 10:30:00", Double.NaN, 0));
        assertEquals(2, search.getObservation().size());
        // A second screen checks the reverse case: its first image has no position, so a
        // positioned second image is accepted.
        SearchActivity other = open(project("weurope"), false);
        shadowOf(latest(other)).clickOnItem(1);
        gallery(other, jpeg(GREEN, "2024:05:01 10:00:00", Double.NaN, 0));
        other.findViewById(R.id.search_floating_menu_button).performClick();
        other.findViewById(R.id.add_image).performClick();
        gallery(other, jpeg(GREEN, "2024:05:01 10:30:00", 43.61, 3.87));
        assertEquals(2, other.getObservation().size());

        // Auto-search turned back on identifies the image kept without results.
        assertNull(search.getResults());
        ((SwitchCompat) search.findViewById(R.id.switchForActionBar)).setChecked(true);
        identified(search);
        assertNotNull(search.getResults());
    }

    @Test
    public void imagesOfOrgansTheProjectDoesNotCoverAreNotSent() throws Exception {
        // This project is expected not to cover the organ chosen as item 4, so neither image may
        // be sent.
        Project medit = project("medit");
        SearchActivity search = open(medit, false);
        shadowOf(latest(search)).clickOnItem(0);
        camera(search, jpeg(GREEN, null, 0, 0));
        shadowOf(latest(search)).clickOnItem(0);
        search.findViewById(R.id.search_floating_menu_button).performClick();
        search.findViewById(R.id.add_image).performClick();
        camera(search, jpeg(GREEN, null, 0, 0));
        shadowOf(latest(search)).clickOnItem(4);
        // The first image is turned into a habit too, from its popup.
        ((GridView) search.findViewById(R.id.query_list_view)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_image_icon).performClick();
        shadowOf(latest(search)).clickOnItem(4);

        ((ViewPager) search.findViewById(R.id.viewpager_search)).setCurrentItem(1);
        idle();
        // The toast lists the project's bases joined with ", ", and no results are stored.
        assertEquals(app.getString(R.string.required_organ, medit.implodeBases(search, ", ")), ShadowToast.getTextOfLatestToast());
        assertNull(search.getResults());
    }

    @Test
    public void aRecreatedScreenKeepsItsObservationProjectAndMode() throws Exception {
        ActivityController<SearchActivity> screen = screen(project("weurope"), false);
        shadowOf(latest(screen.get())).clickOnItem(0);
        camera(screen.get(), jpeg(YELLOW, null, 0, 0));
        shadowOf(latest(screen.get())).clickOnItem(1);
        String id = screen.get().getObservation().getId();
        // recreate() destroys and rebuilds the activity, so everything checked below has to come
        // through saved state.
        screen.recreate();
        SearchActivity search = screen.get();
        assertEquals(id, search.getObservation().getId());
        assertEquals(1, search.getObservation().size());
        assertEquals("weurope", search.getProject().getId());
        assertTrue(search.getEditable());
        ((ViewPager) search.findViewById(R.id.viewpager_search)).setCurrentItem(1);
        identified(search);
        assertFalse(resultNames(search).isEmpty());

        // Opened without extras, the recreated screen still takes a name.
        ActivityController<SearchActivity> bare = Robolectric.buildActivity(SearchActivity.class).setup();
        bare.recreate();
        bare.get().updateName("Bellis perennis", false);
        assertEquals("Bellis perennis", bare.get().getObservation().getDetermination());
    }

    // --- helpers

    private Project project(String id) {
        // Projects are loaded from the production environment URL. An unknown id fails the test
        // with that id as the message.
        for (Project p : ProjectManager.loadFromUrl(app, ProjectManager.PROD_ENV, null)) if (p.getId().equals(id)) return p;
        throw new AssertionError(id);
    }

    /** SearchActivity with a new observation, opened as MainActivity opens it. */
    private SearchActivity open(Project project, boolean autoSearch) {
        return screen(project, autoSearch).get();
    }

    private ActivityController<SearchActivity> screen(Project project, boolean autoSearch) {
        // commit() writes synchronously, so the setting is in place before the screen reads it
        // during setup().
        app.getSharedPreferences("PNETTimeStamps", 0).edit().putBoolean("auto_search", autoSearch).commit();
        Bundle b = new Bundle();
        // The project goes in a Bundle under "bundleKey", as MainActivity's intent does.
        b.putParcelable("project", project);
        Intent intent = new Intent(app, SearchActivity.class).putExtra("bundleKey", b);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    /** The last dialog shown by this activity (others, such as MainActivity's, are skipped). */
    private static AlertDialog latest(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest, and returns null when none belongs to the
        // activity.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c == activity && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** The camera stand-in writes the picture where the app asked, then the import runs. */
    private static void camera(SearchActivity search, File picture) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        // The pending request must be an image capture. Its EXTRA_OUTPUT Uri is where the app
        // expects the picture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Written through the descriptor alone: closing a ParcelFileDescriptor needs JVM module
        // openings that the test run does not have.
        ParcelFileDescriptor pfd = search.getContentResolver().openFileDescriptor(out, "w");
        try (OutputStream os = new FileOutputStream(pfd.getFileDescriptor())) {
            Files.copy(picture.toPath(), os);
        }
        // The result carries no data, because the app reads the picture from the Uri it supplied
        // itself.
        imported(search, asked.intent, null);
    }

    /** The gallery stand-in hands back the picture's address, then the import runs. */
    private static void gallery(SearchActivity search, File picture) {
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // The result's data is a file Uri for the picture, which the app imports from.
        imported(search, asked.intent, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Hands the result back and waits for the import's progress dialog to give way. */
    private static void imported(SearchActivity search, Intent asked, Intent result) {
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK, result);
        // Right after the result, the newest dialog must be the import's progress dialog. The wait
        // ends once any other dialog, such as the organ chooser, is the newest.
        AlertDialog progress = latest(search);
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> latest(search) != progress);
    }

    /** Waits for the identification started by the last action (its progress dialog). */
    private static void identified(SearchActivity search) {
        AlertDialog progress = latest(search);
        assertTrue(progress instanceof ProgressDialog);
        // Waits on the dialog's own showing state, because identification may end without a new
        // dialog appearing.
        waitFor(() -> !progress.isShowing());
    }

    private static List<String> resultNames(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.result_list_view);
        // An exact 1080 by 20000 size makes the RecyclerView lay out and bind as many rows as fit,
        // not just those on a phone-sized screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.result_item_text);
            // Children without a result text, such as other row types, are skipped.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** A 1200x900 JPEG of one colour, with an EXIF date and position when given (a NaN latitude: none). */
    private File jpeg(int rgb, String date, double lat, double lng) throws Exception {
        BufferedImage img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        // Every pixel is set one by one to the same colour.
        for (int x = 0; x < 1200; x++) for (int y = 0; y < 900; y++) img.setRGB(x, y, rgb);
        // Written to a temp file in the app's cache directory, which gallery() then hands over as
        // a file Uri.
        File f = File.createTempFile("picture", ".jpg", app.getCacheDir());
        ImageIO.write(img, "jpg", f);
        // EXIF is written only when a date is given, and the position only when the latitude is
        // not NaN. The refs are always N and E, so only positive coordinates come out right.
        if (date != null) {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, date);
            if (!Double.isNaN(lat)) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            }
            exif.saveAttributes();
        }
        return f;
    }

    /** A positive coordinate as EXIF degrees, minutes and seconds. */
    private static String dms(double value) {
        // For 43.61: deg 43, and 0.61 times 60 gives min 36. The remaining 0.6 minutes times 60 is
        // 36 seconds, stored as thousandths (36000/1000) and rounded to absorb floating-point
        // error, giving "43/1,36/1,36000/1000".
        int deg = (int) value, min = (int) ((value - deg) * 60);
        long sec = Math.round(((value - deg) * 60 - min) * 60 * 1000);
        return deg + "/1," + min + "/1," + sec + "/1000";
    }
}
