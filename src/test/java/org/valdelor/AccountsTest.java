/*
 * Robolectric tests drive LoginRegisterActivity against the stub server. They check registration,
 * the taken-name messages, bad credentials and a login that spans a screen rotation. Background
 * work runs on real threads, and waitFor pumps the main looper until the expected state shows or
 * 15 s pass. After each test, finishTasks drains the AsyncTask pool so no callback reaches the
 * next test.
 */
package org.valdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valdelor.AppTest.idle;
import static org.valdelor.AppTest.navItem;
import static org.valdelor.SavedObservationsTest.waitFor;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.valdelor.Managers.UserManager;

/**
 * Job 7: registering, logging in and out from MainActivity's drawer, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Waits until no task is running or queued and the main looper is idle.
     */
    @After
    public void finishTasks() {
        AppTest.finishTasks();
    }

    /**
     * The server is started once for the class, before any test runs.
     */
    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    @Test
    public void registeringLogsTheUserInAndLogOutClearsThem() {
        // setup() runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(navItem(main, R.id.nav_login));
        // Keeps the intent that MainActivity started for a result, so the login screen can be
        // built from it and its result handed back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, started.intent).setup().get();
        // The nanoTime suffix gives each run a name the server has not seen, so registration is
        // not refused as taken.
        String name = "walker" + System.nanoTime();
        register(login, name, name + "@example.org");
        // The login activity finishes itself once the server accepts the registration.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserManager.isLogged(main));
        assertEquals(name, UserManager.getName(main));
        assertFalse(UserManager.getToken(main).isEmpty());

        // Delivers the login result to MainActivity the way the system would, which makes it
        // refresh the drawer.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(navItem(main, R.id.nav_logout).isVisible());
        // The logout entry's title includes the first name that register typed in.
        assertTrue(navItem(main, R.id.nav_logout).getTitle().toString().contains("Ann"));

        // Logging out leaves an empty token, not null.
        main.onNavigationItemSelected(navItem(main, R.id.nav_logout));
        assertFalse(UserManager.isLogged(main));
        assertEquals("", UserManager.getToken(main));
        assertTrue(navItem(main, R.id.nav_login).isVisible());
    }

    @Test
    public void takenUserNameAndEmailShowTheFieldMessages() {
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        // The seeded account already owns both the name and the email, so the server rejects both.
        register(login, SavedObservationsTest.SEED_LOGIN, SavedObservationsTest.SEED_EMAIL);
        EditText username = login.findViewById(R.id.input_username);
        // The field errors appear only once the server has answered.
        waitFor(() -> username.getError() != null);
        assertEquals(login.getString(R.string.username_already_used), username.getError().toString());
        assertEquals(login.getString(R.string.email_already_used),
                ((EditText) login.findViewById(R.id.input_email)).getError().toString());
        assertFalse(UserManager.isLogged(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongCredentialsShowTheMessage() {
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        EditText passwd = login.findViewById(R.id.user_passwd);
        ((EditText) login.findViewById(R.id.user_login)).setText(SavedObservationsTest.SEED_LOGIN);
        passwd.setText("not-the-password");
        passwd.requestFocus();
        // Robolectric's activity reports the focus it is told, as the window would after a tap.
        shadowOf(login).setCurrentFocus(passwd);
        login.findViewById(R.id.btn_login).performClick();
        // The button is disabled while the request runs, so it is enabled again once the answer
        // has been handled.
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        // The failure is shown as an alert whose title is the bad-credentials text.
        assertEquals(login.getString(R.string.bad_credentials),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(UserManager.isLogged(login));
    }

    @Test
    public void aLoginUnderwayWhenTheScreenTurnsEndsWithoutACrash() {
        // The controller is kept so the activity can be recreated partway through the login.
        ActivityController<LoginRegisterActivity> controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        LoginRegisterActivity login = controller.get();
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks are queued in this paused executor until runAll, so the login is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ((EditText) login.findViewById(R.id.user_login)).setText(SavedObservationsTest.SEED_LOGIN);
        EditText passwd = login.findViewById(R.id.user_passwd);
        passwd.setText(SavedObservationsTest.SEED_PASSWORD);
        shadowOf(login).setCurrentFocus(passwd);
        login.findViewById(R.id.btn_login).performClick();
        // The task reports to the form of the screen that was turned away.
        controller.recreate();
        // runAll does the background work, and idle then runs the callbacks posted to the main
        // looper.
        tasks.runAll();
        idle();
        // The check uses the recreated activity. It passes only if the late result was handled
        // without throwing and the login was stored.
        assertTrue(UserManager.isLogged(controller.get()));
    }

    /**
     * Switches the form to sign-up, waits for the switch to happen, fills in every field with
     * matching passwords and the accept box ticked, then submits. It does not wait for the answer.
     */
    private static void register(LoginRegisterActivity login, String name, String email) {
        login.findViewById(R.id.link_signup).performClick();
        idle();
        ((EditText) login.findViewById(R.id.input_username)).setText(name);
        ((EditText) login.findViewById(R.id.input_firstname)).setText("Ann");
        ((EditText) login.findViewById(R.id.input_lastname)).setText("Walker");
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText("s3cret pass");
        ((EditText) login.findViewById(R.id.input_password_2)).setText("s3cret pass");
        ((CheckBox) login.findViewById(R.id.accept_check)).setChecked(true);
        login.findViewById(R.id.btn_signup).performClick();
    }
}
