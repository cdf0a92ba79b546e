/*
 * Drives MainActivity under Robolectric against the identification server started once per class.
 * Each test writes an observation with two small JPEG files through JsonHandler and opens the
 * saved list while logged out. It then clicks the row's controls and checks the intents that were
 * started, the dialogs, the stored JSON and, for a contribution, the server's own record. The
 * package-private static helpers do the common steps: startSavedList and row open and lay out the
 * list, and waitFor runs the main looper until a condition holds.
 */
package org.valdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.valdelor.AppTest.idle;
import static org.valdelor.AppTest.navItem;
import static org.valdelor.AppTest.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valdelor.Config.Config;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Utils.JsonHandler;

/**
 * Jobs 5 and 6: a saved observation in the "My observations" section of MainActivity is listed,
 * shared, reopened, deleted, and contributed through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedObservationsTest {

    @Before
    public void forgetFileProviderRoots() {
        AppTest.forgetFileProviderRoots();
    }

    @After
    public void finishTasks() {
        AppTest.finishTasks();
    }

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    @Test
    public void identifiedObservationIsListedSharedReopenedAndDeleted() throws Exception {
        // The image files are collected before the list opens, so that after the delete the test
        // can check that each one has left the disk.
        Observation obs = saveObservation("Bellis perennis");
        List<File> files = new ArrayList<>();
        for (Image i : obs.getImages()) files.add(i.getLocalFile());
        MainActivity main = startSavedList();
        RecyclerView list = main.findViewById(R.id.saved_queries_recycler_view);
        // row lays the list out first; without a layout the RecyclerView has no holder at position
        // 0.
        View row = row(list, 0);
        assertEquals("Bellis perennis", text(row, R.id.saved_queries_item_name));
        // The contribute button shows because the observation is not shared yet; the second test
        // expects it GONE once sharing succeeds.
        assertEquals(View.VISIBLE, row.findViewById(R.id.saved_queries_item_share).getVisibility());

        // Shared to other apps: both images go out through the FileProvider.
        row.findViewById(R.id.saved_queries_item_share_social).performClick();
        // Robolectric only records the activities that are started, so the test reads the chooser
        // from the shadow and unwraps the ACTION_SEND_MULTIPLE intent inside it.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two streams, one for each image that saveObservation wrote.
        assertEquals(2, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals(main.getPackageName(), streams.get(0).getAuthority());

        // Reopened in SearchActivity with the observation and the current project.
        row.performClick();
        // The row click starts SearchActivity for a result with request code 10, and the test
        // builds that activity itself from the recorded intent.
        ShadowActivity.IntentForResult reopen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, reopen.requestCode);
        assertEquals(SearchActivity.class.getName(), reopen.intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, reopen.intent).setup().get();
        idle();
        assertTrue(hasText(search.getWindow().getDecorView(), "Bellis perennis"));
        search.finish();
        // Hands the canceled result back to MainActivity for the same intent, because Robolectric
        // does not deliver it on its own.
        shadowOf(main).receiveResult(reopen.intent, Activity.RESULT_CANCELED, new Intent());

        // Deleted after the user confirms: the row, the stored observation and the image files go.
        row = row(list, 0);
        row.findViewById(R.id.saved_queries_item_delete).performClick();
        // The delete only goes ahead after the positive button of the confirmation dialog is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A negative position only measures and lays out the list again, so the removed row drops
        // out of the view tree; the return value is null and ignored.
        row(list, -1);
        assertFalse(hasText(list, "Bellis perennis"));
        assertTrue(JsonHandler.getQueries(main).isEmpty());
        for (File f : files) assertFalse(f.exists());
    }

    @Test
    public void loggedOutContributionGoesThroughLoginAndIsMarkedShared() throws Exception {
        Observation obs = saveObservation("Bellis perennis");
        MainActivity main = startSavedList();
        RecyclerView list = main.findViewById(R.id.saved_queries_recycler_view);
        // startSavedList logged the user out, so confirming the contribution leads to the login
        // screen, recorded with request code 30, instead of an upload.
        row(list, 0).findViewById(R.id.saved_queries_item_share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(30, login.requestCode);
        LoginRegisterActivity loginActivity = Robolectric.buildActivity(LoginRegisterActivity.class, login.intent).setup().get();
        EditText user = loginActivity.findViewById(R.id.user_login);
        EditText passwd = loginActivity.findViewById(R.id.user_passwd);
        user.setText(SEED_LOGIN);
        passwd.setText(SEED_PASSWORD);
        passwd.requestFocus();
        // The shadow's current focus is set as well as the view's focus, so any code that reads
        // the activity's focused view finds the password field.
        shadowOf(loginActivity).setCurrentFocus(passwd);
        loginActivity.findViewById(R.id.btn_login).performClick();
        // The login reaches the server off the main thread, and waitFor keeps the looper running
        // until the login activity finishes.
        waitFor(loginActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());

        // The contribution resumes, reaches the server, and the reloaded list shows it shared.
        waitFor(() -> stored(main).getIsShared() == 1);
        // The list is found again by id, so a recycler view put in place when the list reloads is
        // the one that gets checked.
        RecyclerView reloaded = main.findViewById(R.id.saved_queries_recycler_view);
        waitFor(() -> row(reloaded, 0).findViewById(R.id.saved_queries_item_share).getVisibility() == View.GONE);
        String stored = serverObservation(main, obs);
        assertTrue(stored.contains("\"original_name\":\"Bellis perennis\""));
        assertTrue(stored.contains("Marie Durand"));
        // Each image's organ tag from saveObservation must reach the server.
        assertTrue(stored.contains("\"tag\":\"leaf\"") && stored.contains("\"tag\":\"flower\""));
    }

    // --- helpers

    // A contributor of the server's seed data who already has the most contributions, so one more
    // changes no one's rank in MyContributionsTest.
    static final String SEED_LOGIN = "marie";
    static final String SEED_PASSWORD = "marie-pass";
    static final String SEED_EMAIL = "marie@example.org";

    /** The server's own view of the contribution whose id the app stored with the observation. */
    private static String serverObservation(Activity a, Observation obs) throws Exception {
        String saved;
        try (InputStream in = a.openFileInput("observations_json.txt")) {
            saved = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Follows observations, then the observation's id, then _contrib_id in the app's saved
        // file; a missing key throws a JSONException and fails the test.
        String id = new JSONObject(saved).getJSONObject("observations").getJSONObject(obs.getId()).getString("_contrib_id");
        assertFalse(id.isEmpty());
        try (InputStream in = new URL(Config.PROD_WEB_URL + "/vote/" + id).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Observation stored(Activity a) {
        try {
            // The checked BadJSONException is wrapped in an AssertionError so that this helper can
            // be called inside a BooleanSupplier lambda.
            return JsonHandler.getQueries(a).get(0);
        } catch (JsonHandler.BadJSONException e) {
            throw new AssertionError(e);
        }
    }

    /** An observation as IdentifyTask leaves it: two images on disk and a determination. */
    private static Observation saveObservation(String name) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "Pl@ntNet");
        // mkdirs keeps the folder if it already exists, so repeated calls still work.
        dir.mkdirs();
        Observation obs = new Observation(new Date());
        String[] organs = {"leaf", "flower"};
        for (int i = 0; i < organs.length; i++) {
            File f = new File(dir, "img" + i + ".jpg");
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            // One pixel is set at (i, i), so the two 32×32 images differ from each other.
            img.setRGB(i, i, 0x00ff00);
            ImageIO.write(img, "jpg", f);
            obs.add(new Image(f.getAbsolutePath(), organs[i]));
        }
        obs.setDetermination(name, null);
        JsonHandler.saveQuery(app, obs);
        return obs;
    }

    static MainActivity startSavedList() {
        // Logging out first makes every contribution from this list go through the login screen.
        UserManager.logout(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onNavigationItemSelected(navItem(main, R.id.nav_saved));
        idle();
        return main;
    }

    static View row(RecyclerView list, int position) {
        // An exact 1080×1920 measure and layout makes the RecyclerView bind its visible rows;
        // otherwise findViewHolderForAdapterPosition finds no holder and the assertion fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        if (position < 0) return null;
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(position);
        assertNotNull(vh);
        return vh.itemView;
    }

    static boolean hasText(View v, String text) {
        // Searches depth-first for any TextView whose text contains the string; only ViewGroups
        // are descended into.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Lets background tasks finish and their results (and delayed posts) run on the main looper. */
    static void waitFor(BooleanSupplier done) {
        // There is a 10-second wall-clock deadline. Each pass advances the main looper by 100 ms
        // of simulated time, which runs delayed posts, then sleeps 20 ms so that background
        // threads can progress. That gives at most about 500 passes, and fewer when running the
        // looper itself takes time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The deadline is checked only between passes, so a condition that holds on the first
            // check never fails, whatever time has passed.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
