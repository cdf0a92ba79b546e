/*
 * Static helpers shared by the Robolectric tests. Under the paused main looper nothing posted to
 * the main thread runs until idle is called. waitFor therefore polls a condition and idles between
 * polls, which lets background threads deliver their results. The other helpers start MainActivity
 * and wait for its project list, read texts, drawer items and shown dialogs, and reset shared
 * state between tests.
 */
package org.valdelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Helpers the test classes share. */
class AppTest {

    /** The first run shows the tutorial; tests that call this start behind it. */
    static void skipTutorial() {
        // commit writes the flag at once, so it is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PNETTuto", 0).edit().putBoolean("tutoDisplay", true).commit();
    }

    static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 15 s. A condition that turns true after three rounds returns
     * after about 60 ms.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs any callback posted just as the condition turned true.
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts MainActivity and waits for the project list to show. */
    static MainActivity startWithProjects() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.projects);
        // More than one project name means the list has been filled from the server.
        waitFor(() -> projectNames(list).size() > 1);
        return main;
    }

    static List<String> projectNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // A spec of 0 means UNSPECIFIED with size 0. Laying out 5000 px tall makes the list bind
        // rows well beyond the visible screen.
        list.measure(0, 0);
        list.layout(0, 0, list.getWidth(), 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name_project);
            // Rows without a project name view are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static MenuItem navItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The shown dialog whose message is the given text, or null. */
    static AlertDialog dialogSaying(String text) {
        // Dismissed dialogs are skipped. String.valueOf turns a null message into "null", which
        // does not match ordinary text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Lets the background tasks a test started end, with their callbacks, so none lands in the
     * next test.
     */
    static void finishTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The looper check is there because a finished task may still have its callback waiting on
        // the main thread.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** FileProvider keeps each authority's folders statically; every test has new folders. */
    static void forgetFileProviderRoots() {
        // Clearing the private static cache makes FileProvider read the roots again for the
        // current test's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }
}
