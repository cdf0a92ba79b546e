/*
 * Logs the seed user in through LoginTask before each test, then opens drawer sections of
 * MainActivity against the stub server. It checks the paged contributions list, the opened
 * contribution with its map marker, the statistics and badges, and the error toasts shown when the
 * network is offline or the server refuses the token. A local polling helper runs the main looper
 * while background tasks finish.
 */
package org.valdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valdelor.AppTest.text;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Tasks.GetUserStatsTask;
import org.valdelor.Tasks.LoginTask;

/**
 * Jobs 12 and 13 from MainActivity's drawer, logged in as the seed user "lea" (five seed
 * contributions, three of them in the last 45 days; other tests must not contribute as lea).
 */
@RunWith(RobolectricTestRunner.class)
public class MyContributionsTest {

    @After
    public void finishTasks() {
        AppTest.finishTasks();
    }

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    @Before
    public void logInLea() {
        AppTest.skipTutorial();
        // One-element arrays let the callback lambda write values the test can read.
        final String[] result = {null};
        final boolean[] done = {false};
        new LoginTask(RuntimeEnvironment.getApplication(), msg -> {
            result[0] = msg;
            done[0] = true;
        }, "lea", "lea-pass", ProjectManager.getEnvUrl(RuntimeEnvironment.getApplication())).execute();
        // Polls until the callback has run. A null message is taken as a successful login.
        waitFor(() -> done[0]);
        assertNull(result[0]);
    }

    /**
     * Polls for at most 15 seconds. Each round idles the main looper by 20 ms and sleeps 20 ms, so
     * background threads can progress and post their results. If the condition is still false at
     * the end, it fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Starts a fresh MainActivity and requires the menu item to be visible before selecting it.
     */
    private static MainActivity openSection(int id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(id).isVisible());
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        return main;
    }

    @Test
    public void myContributionsListWhatTheUserContributedAndOpenOneWithItsMapMarker() {
        MainActivity main = openSection(R.id.nav_contributions);
        final RecyclerView list = main.findViewById(R.id.my_contributions);
        final int[] pages = {0};
        // Each onChanged notification is counted as one page delivered to the adapter.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                pages[0]++;
            }
        });
        // The first page (start 0), then the empty next page asked for at start 5 once all rows show.
        waitFor(() -> {
            // Measuring and laying out at 5000 px tall attaches every row, which is what lets the
            // next page be asked for.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 5000);
            return pages[0] >= 2;
        });
        // Five rows, one for each seed contribution.
        assertEquals(5, list.getAdapter().getItemCount());
        // Choosing the section again starts over at 0 and replaces the rows.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_contributions));
        // A third notification means the restarted first page has arrived.
        waitFor(() -> pages[0] >= 3);
        assertEquals(5, list.getAdapter().getItemCount());

        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        View first = list.getChildAt(0);
        assertEquals("Papaver rhoeas", text(first, R.id.txt_name));
        // The first row shows a count of 2.
        assertEquals("2", text(first, R.id.txt_count));
        first.findViewById(R.id.obs).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyObservationActivity.class.getName(), intent.getComponent().getClassName());

        final MyObservationActivity obs = Robolectric.buildActivity(MyObservationActivity.class, intent).setup().get();
        // Waits until the map fragment exists and has a view before reading it.
        waitFor(() -> obs.getSupportFragmentManager().findFragmentById(R.id.map) != null
                && obs.getSupportFragmentManager().findFragmentById(R.id.map).getView() != null);
        assertEquals("Papaver rhoeas", ((Button) obs.findViewById(R.id.btn_species_name)).getText().toString());
        assertEquals("Western Europe", text(obs, R.id.txt_locality));
        SupportMapFragment map = (SupportMapFragment) obs.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map fragment's view is read as a TextView that carries the marker's coordinates.
        assertEquals("Marker: 47.0, 2.0", ((TextView) map.getView()).getText().toString());

        // Logged out, then in as another user whose list the server refuses: lea's rows are gone.
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        // The server refuses the token "unknown".
        UserManager.login(main, "paul", "paul@example.org", "Paul", "paul", new String[]{"ROLE_MUSER"}, "unknown");
        // Refreshes the drawer for the new login before the section is selected again.
        main.updateLoggedState();
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_contributions));
        // Once the tasks have finished, the list has been emptied.
        AppTest.finishTasks();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineOrRefusedStatisticsShowTheirMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.finishTasks();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The statistics screen checks the network first; the task says so when it drops after that.
        new GetUserStatsTask(main, null).execute();
        waitFor(() -> main.getString(R.string.connection_needed).equals(ShadowToast.getTextOfLatestToast()));

        // Online again, with a token the server refuses.
        shadowOf(cm).setActiveNetworkInfo(online);
        UserManager.login(main, "paul", "paul@example.org", "Paul", "paul", new String[]{"ROLE_MUSER"}, "unknown");
        main.updateLoggedState();
        // A refused token on the statistics request shows the generic error toast.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_stats));
        waitFor(() -> main.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statisticsShowTheUsersCountsAndLightTheRightBadges() {
        final MainActivity main = openSection(R.id.nav_stats);
        // The statistics container is only shown once the counts have loaded.
        waitFor(() -> main.findViewById(R.id.stats_container).getVisibility() == View.VISIBLE);
        // All time: 5 contributions, 9 images, 3 of flowers.
        assertEquals("5", text(main, R.id.observations1));
        assertEquals("9", text(main, R.id.images1));
        assertEquals("3", text(main, R.id.flowers1));
        // Last 45 days: 3 contributions, 6 images, 2 of flowers.
        assertEquals("3", text(main, R.id.observations2));
        assertEquals("6", text(main, R.id.images2));
        assertEquals("2", text(main, R.id.flowers2));
        // 5 is under the first all-time level (10); 3 reaches the first recent level (2), not the second (5).
        for (int id : new int[]{R.id.level1, R.id.level2, R.id.level3, R.id.level4, R.id.level5, R.id.level_icon2, R.id.level_icon3}) {
            // A badge with no drawable is not lit.
            assertNull(((ImageView) main.findViewById(id)).getDrawable());
        }
        assertNotNull(((ImageView) main.findViewById(R.id.level_icon1)).getDrawable());
    }
}
