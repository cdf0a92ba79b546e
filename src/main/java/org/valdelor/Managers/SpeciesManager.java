package org.valdelor.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.valdelor.Models.Project;
import org.valdelor.Models.Species;

/**
 * Static helpers for species data: a one-shot hand-off of a species and of image lists through
 * shared preferences, a cached list file, and the server download.
 */
public class SpeciesManager {
    // shared preference files and keys for temporarily stored data
    private static final String SPECIES_FILE_KEY = "species_file_key";
    private static final String SPECIES_IMAGES_FILE_KEY = "species_images_file_key";
    private static final String SPECIES_IMAGES_KEY = "species_images_key";
    private static final String SPECIES_KEY = "species_key";

    /**
     * Store a species temporarily
     * @param c Context
     * @param species Species
     */
    public static void saveTmpSpecies(Context c, Species species) {
        // save to sharedpreference
        SharedPreferences sharedPref = c.getSharedPreferences(SPECIES_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String sp = gson.toJson(species);
        editor.putString(SPECIES_KEY, sp);
        // commit() writes synchronously, so a loadTmpSpecies call right after this sees the value.
        editor.commit();
    }

    /**
     * Load a species from tmp data
     * @param c Context
     * @return recovered species
     */
    public static Species loadTmpSpecies(Context c) {
        // load from sharedpreference
        Species species = null;
        SharedPreferences sharedPref = c.getSharedPreferences(SPECIES_FILE_KEY, Context.MODE_PRIVATE);
        String sp = sharedPref.getString(SPECIES_KEY, "");
        // An empty string means nothing is stored; in that case null is returned.
        if (!sp.equals("")) {
            Gson gson = new Gson();
            species = gson.fromJson(sp, Species.class);
        }
        // remove saved object
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(SPECIES_KEY);
        editor.commit();

        return species;
    }

    /**
     * Store species images temporarily
     * @param c Context
     * @param images list of recently taken images
     */
    public static void saveTmpSpeciesImages(Context c, List<Species.Image> images) {
        // save to sharedpreference
        SharedPreferences sharedPref = c.getSharedPreferences(SPECIES_IMAGES_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String sp = gson.toJson(images);
        editor.putString(SPECIES_IMAGES_KEY, sp);
        editor.commit();
    }

    /**
     * Load list of species images from tmp data
     * @param c Context
     * @return recovered images
     */
    public static List<Species.Image> loadTmpSpeciesImages(Context c) {
        // load from sharedpreference
        List<Species.Image> images = new ArrayList<>();
        SharedPreferences sharedPref = c.getSharedPreferences(SPECIES_IMAGES_FILE_KEY, Context.MODE_PRIVATE);
        String sp = sharedPref.getString(SPECIES_IMAGES_KEY, "");
        if (!sp.equals("")) {
            Gson gson = new Gson();
            // The TypeToken keeps the element type, so Gson builds Species.Image objects rather
            // than generic maps.
            Type listType = new TypeToken<ArrayList<Species.Image>>(){}.getType();
            images = gson.fromJson(sp, listType);
        }
        // remove saved object
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(SPECIES_IMAGES_KEY);
        editor.commit();

        return images;
    }

    /**
     * Save a list of {@link Species} entries to a local file
     * @param spJ list of {@link Species}
     * @param c Context
     */
    public static void save(SpeciesJSON spJ, Context c) {
        // Must match the file name in loadLocal, or the cache is never found.
        String filename = "species_json.txt";
        Gson gson = new Gson();
        String s = gson.toJson(spJ);
        try (FileOutputStream outputStream = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
            outputStream.write(s.getBytes());
            outputStream.close();
            // The key is stored only after the file write succeeds; on an exception the previous
            // key stays.
            SharedPreferences pref = c.getSharedPreferences("PNETSpecies", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("lastSpeciesKey", spJ.indexKey);
            editor.commit();
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
    }

    /**
     * Load local species file
     * @param c Context
     * @return list of {@link Species}
     */
    public static SpeciesJSON loadLocal(Context c) {
        SpeciesJSON spJ = null;
        String filename = "species_json.txt";
        // Any failure, including no file yet, is logged and yields null.
        try (FileInputStream fis = c.openFileInput(filename)) {
            //  Load Species list
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            Gson gson = new GsonBuilder().create();
            spJ = gson.fromJson(reader, SpeciesJSON.class);
            reader.close();
            isr.close();
            fis.close();
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
        return spJ;
    }

    /**
     * Load {@link Species} list remotely
     * @param c Context
     * @param timeout timeout, unused
     * @return list of {@link Species} or null
     */
    public static SpeciesJSON loadServer(Context c, int timeout, Project project) {
        SpeciesJSON spJ = null;
        // The device language, e.g. "fr", selects the localized list: base "X" gives
        // "X/fr?short=true".
        String lang = Locale.getDefault().getLanguage();
        String urlString =  project.getTaxonsListUrl() + "/" + lang + "?short=true";
        // obtain url connection
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits up to 10 s to connect and 30 s for data.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(10000);
            // check server response status
            int statusCode = urlConnection.getResponseCode();
            // Non-200 responses are only logged; null is returned and the cached file is left as
            // is.
            if (statusCode ==  HttpURLConnection.HTTP_OK) {
                InputStream content = urlConnection.getInputStream();
                // read results
                Reader reader = new InputStreamReader(content);
                BufferedReader br = new BufferedReader(reader);
                Gson gson = new Gson();
                spJ = gson.fromJson(br, SpeciesJSON.class);
                // Makes the stored key differ per language, e.g. "v3" becomes "v3fr". A null parse
                // result throws here and ends in the catch below.
                spJ.indexKey += lang;
                // Caching before returning lets loadLocal serve this list later.
                save(spJ, c);

                // closing connection
                br.close();
                urlConnection.disconnect();
            } else {
                Log.e("ValdeLor", urlString);
                Log.e("ValdeLor", String.valueOf(statusCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ValdeLor", e.toString());
            // Any failure in connecting, reading or parsing returns null.
            spJ = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return spJ;
    }

    /**
     * Gson shape of both the cached file and the server response; indexKey is also kept under
     * "lastSpeciesKey".
     */
    public static class SpeciesJSON {
        public String indexKey;
        public List<Species> species;
    }
}
