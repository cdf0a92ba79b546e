/*
 * Builds a share for one observation in a plain activity and reads back the send intent that
 * ShareManager starts. It checks the subject and text with and without a determination.
 */
package org.valdelor.Managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.R;

/**
 * The subject and text an observation is shared with.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    /** FileProvider keeps the roots it read first, and each test has other folders. */
    @Before
    @After
    public void forgetFileProviderRoots() {
        // Reflection reaches FileProvider's private static sCache map; clearing it makes the next
        // lookup read the provider's roots for the current files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void theSharedTitleAndTextNameTheDeterminationOnlyWhenThereIsOne() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(a.getFilesDir(), "p.jpg");
        // Creates an empty file, so the image path points at a real file.
        picture.createNewFile();
        Observation obs = new Observation(new Date());
        obs.add(new Image(picture.getPath(), "leaf"));
        // The expected subject is the share_title string formatted with the app's name.
        String title = a.getString(R.string.share_title, a.getString(R.string.app_name));

        Intent send = share(a, obs);
        // A single picture goes out as one stream.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a determination, the text is the "observed" short version.
        assertEquals(a.getString(R.string.share_short_version_observed), send.getStringExtra(Intent.EXTRA_TEXT));

        obs.setDetermination("Bellis perennis", "flora");
        send = share(a, obs);
        // With a determination, the species name and " - " are put in front of the subject.
        assertEquals("Bellis perennis - " + title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(a.getString(R.string.share_short_version_identified, "Bellis perennis"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The same text is also set as sms_body.
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra("sms_body"));
    }

    /**
     * Opens the share dialog and takes the next activity started. The send intent is read from
     * that activity's EXTRA_INTENT extra, where a chooser intent carries it.
     */
    private static Intent share(Activity a, Observation obs) {
        ShareManager.showSocialShareDialog(a, a, obs);
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
