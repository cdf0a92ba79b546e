/*
 * Drives MainActivity against a stub identification server that is started once for the class. The
 * tests cover the project list, the remembered project choice, the offline cache, location-based
 * project proposals, the drawer's links, localized error text and the admin-only environment
 * switch. Each test runs after AppTest.skipTutorial and is followed by AppTest.finishTasks. Tests
 * that take the server down bring it back up in a finally block, so the server shared by every
 * test in the class is up again even when an assertion fails. The AppTest helpers do the starting,
 * idling and polling.
 */
package org.valdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valdelor.AppTest.dialogSaying;
import static org.valdelor.AppTest.idle;
import static org.valdelor.AppTest.projectNames;
import static org.valdelor.AppTest.startWithProjects;
import static org.valdelor.AppTest.waitFor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;

/**
 * Job 1 and 2 from the start: MainActivity lists the server's projects, a chosen project stays
 * chosen, and the cached list serves when the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServer() {
        // Runs before any test in the class; later code in the file uses the same call's return
        // value as the server root URL.
        stubserver.IdentificationServer.ensureStarted();
    }

    @Before
    public void skipTutorial() {
        AppTest.skipTutorial();
    }

    @After
    public void finishTasks() {
        AppTest.finishTasks();
    }

    /**
     * Only rows that are currently attached as children are scanned, so the row must be laid out.
     * A row matches when its name_project text equals the name exactly, and the row's clickable
     * container is returned. Returns null when no attached row matches, and a caller that clicks
     * the result then throws a NullPointerException.
     */
    private static View projectRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name_project);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i).findViewById(R.id.card_view_project_container);
            }
        }
        return null;
    }

    @Test
    public void startListsTheServersProjectsAndAChoiceSurvivesARestart() {
        MainActivity main = startWithProjects();
        RecyclerView list = main.findViewById(R.id.projects);
        List<String> names = projectNames(list);
        // The last listed name is picked; the check is only that this exact name comes back later.
        String chosen = names.get(names.size() - 1);

        projectRow(list, chosen).performClick();
        // Lets the work posted by the click run before the current project is read.
        idle();
        assertEquals(chosen, ProjectManager.getCurrentProject(main).getName());

        // A second start of the activity has to restore the choice from stored state, both in the
        // toolbar subtitle and in ProjectManager.
        MainActivity again = startWithProjects();
        Toolbar toolbar = again.findViewById(R.id.toolbar);
        assertEquals(chosen, toolbar.getSubtitle().toString());
        assertEquals(chosen, ProjectManager.getCurrentProject(again).getName());
    }

    @Test
    public void withTheServerDownAPullLoadsTheListOnceItIsBackAndTheCacheServesLater() {
        // Nothing cached and no server: nothing to show, until a pull once the server is back.
        stubserver.IdentificationServer.setDown(true);
        // Built directly, so nothing is cached and the server is down when the first load runs.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.finishTasks();
        RecyclerView empty = first.findViewById(R.id.projects);
        assertTrue(projectNames(empty).isEmpty());
        stubserver.IdentificationServer.setDown(false);
        ((ProjectsFragment) first.getSupportFragmentManager().findFragmentById(R.id.main_container)).reload();
        // Polls the same RecyclerView until the reload, run after the server came back, has filled
        // it.
        waitFor(() -> !projectNames(empty).isEmpty());

        List<String> online = projectNames(empty);
        // With the server down again, the next start can only show the list that the reload
        // fetched online, which has to come from the cache.
        stubserver.IdentificationServer.setDown(true);
        try {
            MainActivity main = startWithProjects();
            assertEquals(online, projectNames(main.findViewById(R.id.projects)));
        } finally {
            stubserver.IdentificationServer.setDown(false);
        }
    }

    @Test
    public void aPositionInsideAProjectsCircleProposesThatProject() {
        Context context = RuntimeEnvironment.getApplication();
        // Grants fine location, enables GPS and sets a last known fix, so the activity can read a
        // position on start without a real provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location marseille = new Location(LocationManager.GPS_PROVIDER);
        marseille.setLatitude(43.3);
        marseille.setLongitude(5.4);
        // Gives the fix the current time as its timestamp.
        marseille.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, marseille);

        // Marseille lies in the circles of two projects: the smaller one is proposed.
        MainActivity main = startWithProjects();
        // The proposal dialog appears asynchronously; its positive button accepts the proposed
        // project.
        waitFor(() -> dialogSaying("Mediterranean") != null);
        dialogSaying("Mediterranean").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mediterranean", ProjectManager.getCurrentProject(main).getName());
    }

    @Test
    public void serverMessagesDonationsAndAboutPagesShow() {
        MainActivity main = startWithProjects();
        // The server's message is shown in a dialog on start.
        waitFor(() -> dialogSaying("Photograph one organ per picture for a better identification.") != null);

        Menu menu = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The donations item may not be visible right after start, so the test polls until it is.
        waitFor(() -> menu.findItem(R.id.nav_donations).isVisible());
        main.onNavigationItemSelected(menu.findItem(R.id.nav_donations));
        Intent donation = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donation.getAction());
        // Donations open in an outside app as ACTION_VIEW on a server path; startsWith lets the
        // URL carry a suffix.
        assertTrue(donation.getDataString().startsWith(stubserver.IdentificationServer.ensureStarted() + "/api/about/donations"));

        main.onNavigationItemSelected(menu.findItem(R.id.nav_terms));
        Intent about = shadowOf(main).getNextStartedActivity();
        // The terms page opens inside the app in WebActivity, with its URL passed in the "url"
        // extra.
        assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(stubserver.IdentificationServer.ensureStarted() + "/api/about/terms", about.getStringExtra("url"));

        // A mail link on the page, with no mail app installed, leaves the page as it is.
        WebView page = Robolectric.buildActivity(WebActivity.class, about).setup().get().findViewById(R.id.webview);
        // With checkActivities(true), starting an intent that no activity resolves throws, as it
        // does when no mail app is installed. A return of true from shouldOverrideUrlLoading means
        // the WebView does not load the link itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:contact@example.org"));
    }

    @Test
    public void withTheApiDownTheStatusTextShowsInTheUsersLanguageElseInEnglish() {
        // The default locale is JVM-wide, so it is saved here and restored in finally.
        Locale before = Locale.getDefault();
        stubserver.IdentificationServer.setDown(true);
        try {
            Locale.setDefault(Locale.FRENCH);
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> dialogSaying("Le service d'identification est momentan\u00e9ment indisponible.") != null);
            // German gets the English text.
            Locale.setDefault(Locale.GERMAN);
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> dialogSaying("The identification service is temporarily unavailable.") != null);
        } finally {
            stubserver.IdentificationServer.setDown(false);
            Locale.setDefault(before);
        }
    }

    @Test
    public void onlyAnAdminCanSwitchToTheTestServer() {
        Context context = RuntimeEnvironment.getApplication();
        // A user whose only role is ROLE_MUSER does not see the environment item.
        UserManager.login(context, "paul", "paul@example.org", "Paul", "paul", new String[]{"ROLE_MUSER"}, "token");
        Menu menu = ((android.support.design.widget.NavigationView) startWithProjects().findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_env).isVisible());

        UserManager.login(context, "marie", "marie@example.org", "Marie", "marie", new String[]{"ROLE_MUSER", "ROLE_MADMIN"}, "token");
        MainActivity main = startWithProjects();
        // Records the permission request made during start, so it can be compared after the
        // environment switch.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(asked);
        Menu adminMenu = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(adminMenu.findItem(R.id.nav_env).isVisible());
        main.onNavigationItemSelected(adminMenu.findItem(R.id.nav_env));
        // Selecting the item switches to TEST_ENV, and the list reloads from the test server's
        // projects.
        assertEquals(ProjectManager.TEST_ENV, ProjectManager.getEnv(main));
        RecyclerView list = main.findViewById(R.id.projects);
        waitFor(() -> projectNames(list).contains("Western Europe (test)"));
        // The location permission is asked once per start, not again on the new list.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }
}
