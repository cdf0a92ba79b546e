/*
 * Feeds hand-written JSON to the model classes and checks their fallbacks. It covers image URLs,
 * genus, empty ids and votes, and round trips through a Parcel. It also checks the one-time
 * setters of Observation and how JsonHandler saves, orders and reads the observations file,
 * including a file that cannot be parsed.
 */
package org.valdelor.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valdelor.Utils.JsonHandler;

/**
 * Defaults and fallbacks of the parsed models, and the saved observations file.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    @Test
    public void aResultWithoutImageSizesOrGenusFallsBackToTheUrlAndTheName() {
        // A NO_RESULT status with no results array gives zero results instead of failing.
        assertEquals(0, QResults.buildFromJSON("{\"status\":\"NO_RESULT\"}").size());
        QResults r = QResults.buildFromJSON("{\"status\":\"OK\",\"results\":[{\"name\":\"Bellis perennis\",\"score\":42.5,"
                + "\"images\":[{\"url\":\"u\",\"m_url\":\"\",\"s_url\":\"s\"}]}]}");
        // An empty m_url falls back to the plain url "u", while the non-empty s_url is kept.
        assertEquals("u", r.results.get(0).images.get(0).get_m_url());
        assertEquals("s", r.results.get(0).images.get(0).get_s_url());
        Species sp = new Species(r.results.get(0));
        // With no family given, the family is empty; the genus is the first word of the name,
        // "Bellis" from "Bellis perennis".
        assertEquals("", sp.getFamily());
        assertEquals("Bellis", sp.getGenus());
        // A species built from a search result without image details reports -1 images.
        assertEquals(-1, sp.getNbImages());
        // The score survives a Parcel, as when the result is handed to another screen.
        Parcel parcel = Parcel.obtain();
        r.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Compared with a delta of 0, so the float must come back exactly.
        assertEquals(42.5f, QResults.CREATOR.createFromParcel(parcel).results.get(0).score, 0);
    }

    @Test
    public void speciesDetailsListImagesInOrganOrderAndSurviveAParcel() {
        Species sp = new Species(new Gson().fromJson("{\"name\":\"Bellis perennis\",\"imgs\":{"
                + "\"leaf\":[{\"id\":\"l1\",\"full_img\":\"L\"}],\"other\":[{\"id\":\"o1\"}],\"fruit\":[],"
                + "\"flower\":[{\"id\":\"f1\",\"img\":\"t\"},{\"id\":\"f2\"}]}}", Species.SpeciesDetails.class));
        Parcel parcel = Parcel.obtain();
        sp.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The same checks run on the original species and on the copy read from the Parcel.
        for (Species s : Arrays.asList(sp, Species.CREATOR.createFromParcel(parcel))) {
            // Every image counts; unknown organs are left out of the lists, empty ones are kept.
            assertEquals(4, s.getNbImages());
            assertEquals(Arrays.asList("flower", "fruit", "leaf"), s.getImageKeys());
            List<String> ids = new ArrayList<>();
            for (Species.Image i : s.getImageList()) ids.add(i.id);
            assertEquals(Arrays.asList("f1", "f2", "l1"), ids);
            // The first flower image has an img, which serves as its thumbnail; l1 has none, so
            // its full_img "L" is used.
            assertEquals("t", s.getImageList().get(0).getThumbUrl());
            assertEquals("L", s.getImageList().get(2).getThumbUrl());
            assertEquals("Bellis", s.getGenus());
        }
    }

    @Test
    public void emptyIdsAndVotesReadAsMissing() {
        LastContribution c = new Gson().fromJson("{\"id\":\"\",\"att\":\"a1\",\"cn\":[],"
                + "\"user_votes\":{\"$q\":\"\",\"$tag\":\"leaf\",\"obs\":{\"$name\":\"Bellis perennis\"}}}", LastContribution.class);
        // An empty id reads as null, an empty "$q" vote reads as null, and an empty cn array gives
        // an empty common name.
        assertNull(c.getObsId());
        assertEquals("a1", c.getItemId());
        assertEquals("", c.getCommonName());
        assertNull(c.getUserVotes().getVoteQuality());
        assertEquals("leaf", c.getUserVotes().getVoteTag());
        assertEquals("Bellis perennis", c.getUserVotes().getVoteName());
        // An empty JSON object gives zero contributions.
        assertEquals(0, MContributions.buildFromJSON("{}").size());
    }

    @Test
    public void anObservationTakesAPositionAndASessionOnlyOnce() {
        Observation o = new Observation(new Date());
        o.setLocality("Montpellier");
        // A null location leaves the observation without a position.
        o.setLocationIfNotSet(null);
        assertTrue(o.isLocationNull());
        Location fix = new Location("gps");
        fix.setLatitude(43.6);
        fix.setLongitude(3.9);
        o.setLocationIfNotSet(fix);
        // The locality is dropped so that it is looked up for the new position.
        assertNull(o.getLocality());
        // A position is already set, so this second one is ignored and the latitude stays 43.6.
        o.setLocationIfNotSet(new Location("gps"));
        assertEquals(43.6, o.getLatitude(), 0);
        o.setSession("s1");
        o.setSession("s2");
        // Only the first session is kept.
        assertEquals("s1", o.getSession());
    }

    @Test
    public void savedObservationsListNewestFirstDropEmptyOnesAndReadTheOlderDateFormat() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Two timestamps in epoch milliseconds, the first one earlier, each with one image.
        Observation older = new Observation(new Date(1500000000000L));
        older.add(new Image("/none/a.jpg", "leaf"));
        Observation newer = new Observation(new Date(1600000000000L));
        newer.add(new Image("/none/b.jpg", "flower"));
        JsonHandler.saveQuery(c, older);
        JsonHandler.saveQuery(c, newer);
        List<Observation> saved = JsonHandler.getQueries(c);
        // The saved list comes back newest first.
        assertEquals(Arrays.asList(newer.getId(), older.getId()), Arrays.asList(saved.get(0).getId(), saved.get(1).getId()));
        assertEquals(newer.getDate(), saved.get(0).getDate());
        // Once its files are removed, the observation has no images, and saving it again drops it
        // from the file.
        older.removeFiles();
        JsonHandler.saveQuery(c, older);
        assertEquals(1, JsonHandler.getQueries(c).size());

        // A date written in an older textual format is read back as the same minute in the default
        // time zone.
        write(c, "{\"observations\":{\"o\":{\"_id\":\"o\",\"_date\":\"Mar 4, 2019 14:30:00\",\"_images\":[]}}}");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2019-03-04 14:30"), JsonHandler.getQueries(c).get(0).getDate());
        // A file that cannot be read is reported, and saving one observation does not write over it.
        write(c, "not json");
        assertThrows(JsonHandler.BadJSONException.class, () -> JsonHandler.getQueries(c));
        assertThrows(JsonHandler.BadJSONException.class, () -> JsonHandler.saveQuery(c, newer));
        try (FileInputStream in = c.openFileInput("observations_json.txt")) {
            assertEquals("not json", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Replaces the whole observations file with the given UTF-8 text.
     */
    private static void write(Context c, String text) throws Exception {
        try (FileOutputStream out = c.openFileOutput("observations_json.txt", Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
