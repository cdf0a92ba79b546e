/*
 * Persists the app's observations in one JSON file in private storage, as a map keyed by
 * observation id. The public methods go through the synchronized readQueriesApp and
 * writeQueriesApp pair, with Gson doing both conversions. saveQuery reads the whole map, adds or
 * removes one entry and writes it all back. saveQueries replaces the file with just the given
 * list, and getQueries reads the map and sorts its values.
 */
package org.valdelor.Utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valdelor.Models.Observation;

public class JsonHandler {

    /**
     * The message carries the offending JSON text, or the text of the error that stopped the read.
     */
    public static class BadJSONException extends Exception {
        public BadJSONException(String json) {
            super("BAD JSON: "+json);
        }
    }

    /**
     * Returns null when the file is missing or empty. An unreadable or malformed file throws
     * BadJSONException, so that no caller takes it for an empty one and writes over it.
     */
    protected static synchronized ObsCollection readQueriesApp(Context context) throws BadJSONException {
        ObsCollection q = null;
        try (FileInputStream fileInputStream = context.openFileInput("observations_json.txt")) {
            // The whole file is taken in one read into a buffer sized by available().
            int size = fileInputStream.available();
            byte[] buffer = new byte[size];
            fileInputStream.read(buffer);
            String json = new String(buffer, "UTF-8");
            Gson gson = new Gson();
            try {
                q = gson.fromJson(json, ObsCollection.class);
            } catch (JsonSyntaxException e) {
                // Retry with the date format written by older versions
                Gson oldDateFormatGson = new GsonBuilder().setDateFormat("MMM d, yyyy HH:mm:ss").create();
                q = oldDateFormatGson.fromJson(json,ObsCollection.class);
            }

            // Gson gives null for empty text, so a 0-byte file counts as no data. Non-empty text
            // that still parses to null, such as the 4 bytes "null", is treated as corrupt.
            if (q == null && size > 0) throw new JsonHandler.BadJSONException(json);

        } catch (FileNotFoundException e) {
            // A missing file is not an error: null is returned, and saveQuery then starts from an
            // empty map.
            Log.e("ValdeLor", e.toString());
        } catch (BadJSONException e) {
            Log.e("ValdeLor", e.toString());
            throw e;
        } catch (Exception e) {
            // Any other failure, including a JsonSyntaxException from the retry or an I/O error,
            // is wrapped as BadJSONException.
            Log.e("ValdeLor", e.toString());
            throw new BadJSONException(e.toString());
        }
        return  q;
    }

    /**
     * Replaces the whole file. Write errors are logged and thrown.
     */
    protected static synchronized void writeQueriesApp(Context context, ObsCollection q) throws IOException {
        Gson gson = new Gson();
        String s = gson.toJson(q);
        // MODE_PRIVATE truncates any existing file, so this always writes a full copy.
        try (FileOutputStream outputStream = context.openFileOutput("observations_json.txt", Context.MODE_PRIVATE)) {
            outputStream.write(s.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            throw e;
        }
    }

    public static void saveQuery(Context context,Observation observation) throws BadJSONException, IOException {
        // A BadJSONException propagates from here before any write, so a corrupt file is left as
        // it is.
        ObsCollection q = readQueriesApp(context);
        if (q == null) {
            q = new ObsCollection();
            q.observations =  new HashMap<String, Observation>();
        }
        // An observation whose size() is 0 is removed rather than stored, so saving an emptied
        // observation deletes its entry; an unknown id is a no-op.
        if (observation.size() > 0) {
            // Replaces any stored observation with the same id.
            q.observations.put(observation.getId(), observation);
        } else {
            if (q.observations.containsKey(observation.getId()))
                q.observations.remove(observation.getId());
        }
        writeQueriesApp(context, q);
    }

    /**
     * Does not read the file first, so stored observations missing from the list are dropped. With
     * duplicate ids the later one wins, and an empty list writes an empty map.
     */
    public static void saveQueries(Context context,List<Observation> queries) throws IOException {
        ObsCollection q = new ObsCollection();
        q.observations =  new HashMap<String, Observation>();
        for (Observation o : queries) {
            q.observations.put(o.getId(), o);
        }
        writeQueriesApp(context, q);
    }

    /**
     * Gives null rather than an empty list when there is no file yet. Otherwise the list is in
     * reverse of Observation's natural order.
     */
    public static List<Observation> getQueries(Context context) throws BadJSONException {
        ObsCollection q = readQueriesApp(context);
        List<Observation> list = null;
        if (q != null) {
            list =  new ArrayList<Observation>(q.observations.values());
            Collections.sort(list,Collections.reverseOrder());
        }
        return  list;
    }

    /**
     * Mirrors the JSON shape {"observations": {id: observation}}; the field name is the JSON key,
     * so renaming it would stop existing files from loading.
     */
    private static class ObsCollection {
        public Map<String, Observation> observations;
    }
}
