/*
 * Robolectric tests that drive MainActivity's feed and taxon lists, ObservationActivity,
 * SpeciesDetailsActivity and GalleryActivity, and check what they show against JSON read straight
 * from the same stub server through server(). Each test builds its screens with startMain or
 * Robolectric.buildActivity and then polls with waitFor, which advances the paused main looper and
 * sleeps in real time in turn, so that background tasks and their posted results can land. login()
 * signs in through LoginTask before a screen is built when a test needs a user token. AppTest
 * hooks skip the tutorial before each test and finish pending tasks after it.
 */
package org.valdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.valdelor.AppTest.idle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.valdelor.Adapters.SpeciesByDateAdapter;
import org.valdelor.Adapters.SpeciesByTaxonAdapter;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Tasks.GetSpeciesByDateTask;
import org.valdelor.Tasks.GetSpeciesDetailsTask;
import org.valdelor.Tasks.LoginTask;

import stubserver.IdentificationServer;

/** Jobs 8 to 11: latest contributions and votes, an observation's names, species by taxon and their details. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

    /**
     * Runs after every test. It is the same AppTest call the network-drop test makes mid-test to
     * settle the tasks its screen started.
     */
    @After
    public void finishTasks() {
        AppTest.finishTasks();
    }

    /**
     * server() reads its base address from the valdelor.server system property, so the server has
     * to be up before any test here queries it.
     */
    @BeforeClass
    public static void startServer() {
        IdentificationServer.ensureStarted();
    }

    /**
     * Runs before every test, ahead of any activity these tests build.
     */
    @Before
    public void skipTutorial() {
        AppTest.skipTutorial();
    }

    // ---- job 8: latest contributions

    @Test
    public void feedListsContributionsAndLoadsNextPage() throws Exception {
        MainActivity main = startMain(R.id.nav_explore_date);
        RecyclerView list = main.findViewById(android.R.id.list);
        // The feed path ends with an offset. Page one is read at 0, and page two at page one's
        // size: a 20-item first page means page two is read at ".../en/20".
        JsonArray page1 = server("project/weurope/contrib/feed/en/0", null).getAsJsonArray("contribs");
        // Both checks are needed because findViewHolderForAdapterPosition returns null until the
        // row is laid out, even once the adapter already counts it.
        waitFor(() -> list.getAdapter().getItemCount() == page1.size() && row(list, 0) != null);
        String name = page1.get(0).getAsJsonObject().get("name").getAsString();
        assertEquals(name, row(list, 0).txt_name.getText().toString());

        JsonArray page2 = server("project/weurope/contrib/feed/en/" + page1.size(), null).getAsJsonArray("contribs");
        // Scrolling to the last row of page one is what the test relies on to make the list load
        // more. The >= check lets more than one extra page arrive without failing.
        list.scrollToPosition(page1.size() - 1);
        waitFor(() -> list.getAdapter().getItemCount() >= page1.size() + page2.size());
        // A second scroll brings the first row of page two on screen, so that its holder exists
        // for the author check.
        list.scrollToPosition(page1.size());
        waitFor(() -> row(list, page1.size()) != null);
        assertEquals(page2.get(0).getAsJsonObject().get("author").getAsString(),
                row(list, page1.size()).txt_author.getText().toString());
    }

    @Test
    public void feedTaskSaysAConnectionIsNeededWhenTheNetworkDropsAfterTheScreenChecked() {
        MainActivity main = startMain(R.id.nav_explore_date);
        // Settles the screen's own tasks first, so the only task that can toast afterwards is the
        // one run below.
        AppTest.finishTasks();
        // The network is removed after the screen is already built, so only the task's own check
        // can see that it is missing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clears earlier toasts, so the wait matches only this task's message.
        ShadowToast.reset();
        new GetSpeciesByDateTask(main, null, null, "0", ProjectManager.getCurrentProject(main)).execute();
        waitFor(() -> main.getString(R.string.connection_needed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void qualityAndOrganVotesReachTheServerAndShow() throws Exception {
        // A logged-in user is needed for the votes to go through instead of asking for a login.
        login("lea", "lea-pass");
        MainActivity main = startMain(R.id.nav_explore_date);
        RecyclerView list = main.findViewById(android.R.id.list);
        waitFor(() -> row(list, 0) != null);
        // The shown count is read before voting and parsed later: a "4" here must read "5" after
        // the click.
        String bad = row(list, 0).txt_bad.getText().toString();

        row(list, 0).btn_bad.performClick();
        idle();
        assertEquals(String.valueOf(Integer.parseInt(bad) + 1), row(list, 0).txt_bad.getText().toString());
        // Clicking the base image opens an item list, and item 3 is expected to set the bark
        // drawable.
        row(list, 0).img_base.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals(R.drawable.bark, drawableOf(row(list, 0).img_base));

        // Both votes come back from the server when a logged-out vote asks for a login: the feed
        // reloads for the user.
        String token = UserManager.getToken(main);
        // The first contribution is read without a token. Its id names the vote resource, and its
        // att is the key under which the user's vote shows up.
        JsonObject first = server("project/weurope/contrib/feed/en/0", null).getAsJsonArray("contribs").get(0).getAsJsonObject();
        // Polls until the server lists the attachment under user_votes, which means the quality
        // vote has reached it.
        waitFor(() -> server("vote/" + first.get("id").getAsString(), token).getAsJsonObject("user_votes")
                .has(first.get("att").getAsString()));
        UserManager.logout(main);
        MainActivity again = startMain(R.id.nav_explore_date);
        RecyclerView loggedOut = again.findViewById(android.R.id.list);
        waitFor(() -> row(loggedOut, 0) != null);
        // With no user, the vote click starts LoginRegisterActivity for a result instead of
        // voting.
        row(loggedOut, 0).btn_bad.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The login is completed in the background before RESULT_OK is handed back, so the reload
        // that follows runs for a logged-in user.
        login("lea", "lea-pass");
        shadowOf(again).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        // The list is looked up again after the result, because the reload may rebuild it.
        RecyclerView reloaded = again.findViewById(android.R.id.list);
        // Waits for the checked bad-vote icon, which shows that the user's earlier vote came back
        // with the feed.
        waitFor(() -> row(reloaded, 0) != null && drawableOf(row(reloaded, 0).btn_bad) == R.drawable.ic_action_rate_bad_checked);
        // The count is still the original plus one, so the logged-out click added no second vote.
        assertEquals(String.valueOf(Integer.parseInt(bad) + 1), row(reloaded, 0).txt_bad.getText().toString());
        assertEquals(R.drawable.bark, drawableOf(row(reloaded, 0).img_base));
    }

    // ---- job 9: an observation's details and its name vote

    @Test
    public void observationOpensFromTheFeedAndStoresANameVote() throws Exception {
        // Storing a name vote needs a token.
        login("paul", "paul-pass");
        MainActivity main = startMain(R.id.nav_explore_date);
        RecyclerView list = main.findViewById(android.R.id.list);
        waitFor(() -> row(list, 0) != null);
        row(list, 0).btn_edit_name.performClick();
        // started() drains the screen's started intents and keeps the one for ObservationActivity.
        Intent intent = started(main, ObservationActivity.class);
        String id = intent.getStringExtra(ObservationActivity.PARAM_OBSERVATION_ID);
        // Read without a token, before any click, so the counts are the totals before this test's
        // vote.
        JsonObject before = server("vote/" + id, null);

        // The screen is built from the very intent the feed produced, so it gets the same
        // observation id.
        ObservationActivity obs = Robolectric.buildActivity(ObservationActivity.class, intent).setup().get();
        waitFor(() -> obs.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // The carousel's first child is its ViewPager, and it shows one page per attachment.
        ViewPager pages = (ViewPager) ((ViewGroup) obs.findViewById(R.id.carousel)).getChildAt(0);
        assertEquals(before.getAsJsonObject("obs").getAsJsonObject("attachments").size(), pages.getAdapter().getCount());
        LinearLayout names = obs.findViewById(R.id.names);
        View first = names.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.txt_name)).getText().toString();
        // The count for the name in the first row is read from contrib_votes.obs.$name, keyed by
        // that name.
        int count = before.getAsJsonObject("contrib_votes").getAsJsonObject("obs").getAsJsonObject("$name").get(name).getAsInt();
        assertEquals(String.valueOf(count), ((TextView) first.findViewById(R.id.txt_count)).getText().toString());

        // Selecting the name raises its shown count by one at once, before the server answers.
        first.findViewById(R.id.btn_select).performClick();
        assertEquals(String.valueOf(count + 1), ((TextView) first.findViewById(R.id.txt_count)).getText().toString());
        String token = UserManager.getToken(obs);
        // Polls with the token until user_votes.obs holds $name, which means the vote was stored.
        waitFor(() -> server("vote/" + id, token).getAsJsonObject("user_votes").getAsJsonObject("obs").has("$name"));
        assertEquals(name, server("vote/" + id, token).getAsJsonObject("user_votes")
                .getAsJsonObject("obs").get("$name").getAsString());
        // Two seconds of looper time are let pass, after which the screen is expected to be
        // finishing.
        idleFor(2000);
        assertTrue(obs.isFinishing());
    }

    @Test
    public void anObservationThatFailsToLoadStillTakesAMalformedVote() {
        Context app = RuntimeEnvironment.getApplication();
        // No MainActivity is built here, so the first project is saved as current by hand.
        ProjectManager.saveCurrentProject(app, ProjectManager.getProjectsList(app).get(0));
        // The id is read while the server is still up.
        String id = server("project/weurope/contrib/feed/en/0", null).getAsJsonArray("contribs").get(0).getAsJsonObject().get("id").getAsString();
        Intent intent = new Intent(app, ObservationActivity.class)
                .putExtra(ObservationActivity.PARAM_OBSERVATION_ID, id)
                .putExtra(ObservationActivity.PARAM_OBSERVATION_NAME, "Bellis perennis");
        // The server is put back up in finally, so that later tests find it running even if an
        // assertion fails.
        IdentificationServer.setDown(true);
        try {
            ObservationActivity obs = Robolectric.buildActivity(ObservationActivity.class, intent).setup().get();
            // The content area still becomes visible after the failed load, which is what makes
            // the malformed button reachable.
            waitFor(() -> obs.findViewById(R.id.content).getVisibility() == View.VISIBLE);
            obs.findViewById(R.id.btn_malformed).performClick();
            idleFor(2000);
            assertTrue(obs.isFinishing());
        } finally {
            IdentificationServer.setDown(false);
        }
    }

    // ---- job 10: species by taxon

    @Test
    public void speciesByTaxonListsTheProjectAndTheSearchNarrowsIt() throws Exception {
        MainActivity main = startMain(R.id.nav_explore_taxon);
        RecyclerView list = main.findViewById(android.R.id.list);
        // The expected row count is the length of the project's species array on the server.
        int total = server("project/weurope/getSpecies/en", null).getAsJsonArray("species").size();
        waitFor(() -> list.getAdapter().getItemCount() == total && taxonRow(list, 0) != null);
        assertEquals("Bellis perennis", taxonRow(list, 0).txt_name.getText().toString());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search view is the toolbar menu's action view. Submitting "Quercus" is expected to
        // leave exactly two rows.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Quercus", true);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && taxonRow(list, 1) != null);
        assertEquals("Quercus ilex", taxonRow(list, 0).txt_name.getText().toString());
        assertEquals("Quercus robur", taxonRow(list, 1).txt_name.getText().toString());
    }

    @Test
    public void explorerOpenedForAFamilyListsOnlyThatFamily() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The family and project go in a Bundle under "bundleKey", the same layout
        // IdentifyTest.screen uses for SearchActivity.
        Bundle b = new Bundle();
        b.putString("family", "Rosaceae");
        b.putParcelable("project", ProjectManager.getProjectsList(app).get(0));
        Intent intent = new Intent(app, ExplorerActivity.class).putExtra("bundleKey", b);
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
        RecyclerView list = explorer.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && taxonRow(list, 1) != null);
        assertEquals("Prunus spinosa", taxonRow(list, 0).txt_name.getText().toString());
        assertEquals("Rosa canina", taxonRow(list, 1).txt_name.getText().toString());
    }

    // ---- job 11: species details and the gallery

    @Test
    public void speciesDetailsShowOrganImagesAndTheGalleryOpensOnOneWithItsVotes() throws Exception {
        login("paul", "paul-pass");
        MainActivity main = startMain(R.id.nav_explore_taxon);
        RecyclerView list = main.findViewById(android.R.id.list);
        // Waits for the name as well as the row, so that the click lands on the expected species.
        waitFor(() -> taxonRow(list, 0) != null && taxonRow(list, 0).txt_name.getText().toString().equals("Bellis perennis"));
        taxonRow(list, 0).itemView.performClick();
        // The array lets the lambda store the intent it finds, because locals captured by a lambda
        // must be effectively final.
        Intent[] opened = {null};
        waitFor(() -> (opened[0] = started(main, SpeciesDetailsActivity.class)) != null);
        SpeciesDetailsActivity details = Robolectric.buildActivity(SpeciesDetailsActivity.class, opened[0]).setup().get();
        idle();
        // flower, leaf, then the Wikipedia page; the first grid holds the flower images
        JsonArray flowers = server("project/weurope/get_species_details/Bellis%20perennis/en", null)
                .getAsJsonObject("imgs").getAsJsonArray("flower");
        ViewPager pager = details.findViewById(R.id.viewpager_sp_details);
        // Three pages are expected: flower, leaf, and then a page from the encyclopedia link.
        assertEquals(3, pager.getAdapter().getCount());
        GridView grid = details.findViewById(R.id.grid);
        int last = flowers.size() - 1;
        assertEquals(flowers.size(), grid.getAdapter().getCount());

        // The last flower is clicked, with both position and id set to its index, so the gallery
        // should open on that same index.
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
        Intent intent = started(details, GalleryActivity.class);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        assertEquals("Bellis perennis", gallery.getTitle().toString());
        // The index text counts from one: with 5 flowers, the last image reads "5/5".
        assertEquals(flowers.size() + "/" + flowers.size(), ((TextView) gallery.findViewById(R.id.result_picindex_text)).getText().toString());
        assertEquals(last, ((ViewPager) gallery.findViewById(R.id.view_pager)).getCurrentItem());

        // The image's votes load from the server, and a quality vote goes back to it.
        JsonObject image = flowers.get(last).getAsJsonObject();
        String id = image.get("id").getAsString(), att = image.get("att").getAsString(), token = UserManager.getToken(gallery);
        // The quality votes sit under contrib_votes, then the image's att, then $q. A missing
        // "good" key counts as zero.
        JsonObject quality = server("vote/" + id, null).getAsJsonObject("contrib_votes").getAsJsonObject(att).getAsJsonObject("$q");
        int good = quality.has("good") ? quality.get("good").getAsInt() : 0;
        waitFor(() -> gallery.findViewById(R.id.rating_layout).getVisibility() == View.VISIBLE);
        TextView txtGood = gallery.findViewById(R.id.txt_good);
        assertEquals(String.valueOf(good), txtGood.getText().toString());
        gallery.findViewById(R.id.btn_good).performClick();
        assertEquals(String.valueOf(good + 1), txtGood.getText().toString());
        // Polls with the token until the server lists the attachment under user_votes, and then
        // checks the stored value.
        waitFor(() -> server("vote/" + id, token).getAsJsonObject("user_votes").has(att));
        assertEquals("good", server("vote/" + id, token).getAsJsonObject("user_votes").getAsJsonObject(att).get("$q").getAsString());
    }

    @Test
    public void anUnknownSpeciesGivesTheNotFoundMessage() throws Exception {
        MainActivity main = startMain(R.id.nav_explore_taxon);
        // This name is expected to be missing from the project, so the task should toast and start
        // no details screen.
        new GetSpeciesDetailsTask(main, "Quercus suber", null, ProjectManager.getCurrentProject(main)).execute();
        // Waits for any toast, then checks which one it is, so a wrong message fails the test
        // instead of timing out.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.species_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(started(main, SpeciesDetailsActivity.class));
    }

    // ---- helpers

    private static MainActivity startMain(int section) {
        // A non-null toolbar subtitle is taken as the sign that the first load is done, before a
        // section is chosen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getSubtitle() != null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the navigation handler directly rather than opening the drawer and clicking.
        main.onNavigationItemSelected(nav.getMenu().findItem(section));
        idle();
        return main;
    }

    /** The next activity started by the given one for that class, or null; other intents are skipped. */
    private static Intent started(android.app.Activity from, Class<?> target) {
        // Idles first, so that activities started from posted work are already recorded.
        idle();
        // Each call consumes intents from the shadow's queue, so a later call only sees intents
        // started after this one.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                return i;
            }
        }
        return null;
    }

    private static void login(String user, String password) {
        Context app = RuntimeEnvironment.getApplication();
        boolean[] done = {false};
        // The callback only raises the flag, and the wait is bounded by waitFor's timeout.
        new LoginTask(app, msg -> done[0] = true, user, password, ProjectManager.getEnvUrl(app)).execute();
        waitFor(() -> done[0]);
        // A failed login fails the test here, rather than later in the screen under test.
        assertTrue(UserManager.isLogged(app));
    }

    private static SpeciesByDateAdapter.ViewHolder row(RecyclerView list, int position) {
        // Returns null both for a row that isn't laid out and for a holder of another type, so the
        // wait loops keep polling.
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h instanceof SpeciesByDateAdapter.ViewHolder ? (SpeciesByDateAdapter.ViewHolder) h : null;
    }

    private static SpeciesByTaxonAdapter.ViewHolder taxonRow(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h instanceof SpeciesByTaxonAdapter.ViewHolder ? (SpeciesByTaxonAdapter.ViewHolder) h : null;
    }

    private static int drawableOf(ImageView view) {
        // Compares the resource id the drawable was created from, so tests can check against
        // R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static JsonObject server(String path, String token) {
        try {
            // The token goes in as a query parameter, for example "vote/X" becomes
            // ".../api/vote/X?token=T". With a null token there is no query string.
            URL url = new URL(System.getProperty("valdelor.server") + "/api/" + path + (token == null ? "" : "?token=" + token));
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(r, JsonObject.class);
            }
        } catch (Exception e) {
            // Any I/O or parse failure becomes an AssertionError, so the helper can be used inside
            // lambdas without checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, because the background tasks run on real threads.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any waiting, so a condition that already holds returns
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Both steps are needed: looper time lets posted callbacks run, and the real sleep
            // gives worker threads time to finish.
            idleFor(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
