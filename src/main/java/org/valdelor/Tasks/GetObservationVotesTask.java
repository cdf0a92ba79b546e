/*
 * Loads an observation's details and votes from its project's server and reports them to a
 * listener. The response is first mapped by Gson into the nested ObservationVotes, Obs and Geoloc
 * classes. The user_votes and contrib_votes objects are then read again with org.json and fed
 * entry by entry into addImageVote on the Gson-built vote objects. Only a result with at least one
 * vote object reaches onLoaded; every other outcome calls onFailed.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.valdelor.Interfaces.LoadObservationListener;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.UserVotes;
import org.valdelor.Models.UsersVotes;

public class GetObservationVotesTask extends AsyncTask<Integer, Integer, GetObservationVotesTask.ObservationVotes> {

    private Context context;
    private LoadObservationListener listener;
    private Project project;
    private String obsId;
    /**
     * In seconds; used only as the connect timeout.
     */
    private static final int TIMEOUT = 30;

    public class Geoloc {
        public Double lat;
        public Double lon;
        public String location;
        public Double acc;
    }

    public class Obs {
        public static final String URL_KEY = "m_url";
        public Map<String, Map<String, String>> attachments;
        public String date_obs;
        public String taxa;
        public String original_name;
        public String author_obs;
        public Geoloc geoloc;

        /**
         * Converts date_obs from the yyyy-MM-dd form into the device's short date format, for
         * example "2019-03-07" into a localized day, month and year. Returns null when date_obs is
         * missing or does not parse.
         */
        public String getObservationDateString(Context context) {

            if (date_obs != null) {
                try {
                    SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = inFormat.parse(date_obs);
                    java.text.DateFormat outFormat = android.text.format.DateFormat.getDateFormat(context);
                    return outFormat.format(date);

                } catch (Exception ex) {
                    Log.e("ValdeLor", ex.toString());
                }
            }
            return null;
        }
    }

    /**
     * Gson target for the whole response; the two vote objects are filled further after parsing.
     */
    public class ObservationVotes {
        public UserVotes user_votes;
        public UsersVotes contrib_votes;
        public String id;
        public Obs obs;
    }


    public GetObservationVotesTask(Context context,
                                   LoadObservationListener listener,
                                   Project project,
                                   String obsId) {
        this.context = context;
        this.listener = listener;
        this.project = project;
        this.obsId = obsId;
    }

    @Override
    protected ObservationVotes doInBackground(Integer... params) {

        HttpURLConnection urlConnection = null;
        try {

            String urlString = project.getObservationDetailUrl(obsId);

            //add token if needed
            String token = "";
            // When logged out, or when the token is empty, the request goes without a token in the
            // URL or the header.
            if (UserManager.isLogged(context) == true) {
                token = UserManager.getToken(context);
                if (token.length() > 0)
                    urlString += "?token=" + token;
            }

            //connection
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            //milliseconds
            urlConnection.setConnectTimeout(TIMEOUT * 1000);
            //update token in header
            if (token.length() > 0)
                urlConnection.setRequestProperty("x-access-token", token);

            if (urlConnection.getResponseCode() == 200) {

                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                StringBuilder json = new StringBuilder();
                char[] buff = new char[1024];
                int read;
                while ((read = in.read(buff)) != -1) {
                    json.append(buff, 0, read);
                }
                in.close();
                String jsonStr = json.toString();
                // An empty body, a null Gson result or one with no vote objects all fall through
                // to null and onFailed.
                if (jsonStr.length() > 0) {

                    Gson gson = new Gson();
                    ObservationVotes votes = gson.fromJson(jsonStr, ObservationVotes.class);
                    if (votes != null) {

                        if (votes.user_votes != null || votes.contrib_votes != null) {

                            try {

                                // The same text is parsed again so the vote maps can be walked key
                                // by key.
                                JSONObject jsonObj = new JSONObject(jsonStr);

                                // Each check guards against a missing key, a JSON null or a value
                                // that is not an object, so such input is skipped without
                                // throwing.
                                if (votes.user_votes != null && jsonObj.has("user_votes")
                                        && jsonObj.isNull("user_votes") == false && jsonObj.get("user_votes") instanceof JSONObject) {

                                    JSONObject votesObj = jsonObj.getJSONObject("user_votes");
                                    if (votesObj.keys() != null) {
                                        Iterator<String> iter = votesObj.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();

                                            // Quality and tag stay null unless the entry holds
                                            // them as strings.
                                            String quality = null;
                                            String tag = null;

                                            if (votesObj.isNull(key) == false && votesObj.get(key) instanceof JSONObject) {

                                                JSONObject vote = votesObj.getJSONObject(key);

                                                if (vote.has("$q") && vote.isNull("$q") == false && vote.get("$q") instanceof String)
                                                    quality = vote.getString("$q");

                                                if (vote.has("$tag") && vote.isNull("$tag") == false && vote.get("$tag") instanceof String)
                                                    tag = vote.getString("$tag");
                                            }

                                            // Called for every key, even when the entry is not an
                                            // object, in which case quality and tag are both null.
                                            votes.user_votes.addImageVote(key, quality, tag);
                                        }
                                    }
                                }

                                if (votes.contrib_votes != null && jsonObj.has("contrib_votes")
                                        && jsonObj.isNull("contrib_votes") == false && jsonObj.get("contrib_votes") instanceof JSONObject) {

                                    JSONObject votesObj = jsonObj.getJSONObject("contrib_votes");
                                    if (votesObj.keys() != null) {
                                        Iterator<String> iter = votesObj.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            if (votesObj.isNull(key) == false && votesObj.get(key) instanceof JSONObject) {

                                                JSONObject vote = votesObj.getJSONObject(key);

                                                // In contrib_votes, "$q" maps each quality name to a
                                                // count; for example {"k":{"$q":{"good":3}}} gives
                                                // addImageVote("k", "good", 3).
                                                if (vote.has("$q") && vote.isNull("$q") == false && vote.get("$q") instanceof JSONObject) {

                                                    JSONObject map = vote.getJSONObject("$q");
                                                    if (map.keys() != null) {
                                                        Iterator<String> qualityIter = map.keys();
                                                        while (qualityIter.hasNext()) {
                                                            String quality = qualityIter.next();
                                                            // Only values that org.json reads as Integer are
                                                            // added; a decimal or out-of-range number is
                                                            // skipped.
                                                            if (map.isNull(quality) == false && map.get(quality) instanceof Integer) {

                                                                Integer value = map.getInt(quality);
                                                                votes.contrib_votes.addImageVote(key, quality, value);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } catch (Exception ex) {
                                // A failure part way through keeps the votes already added and
                                // still returns the result below.
                                ex.printStackTrace();
                            }
                        }

                        // At least one of the two vote objects is non-null here, since the check
                        // above requires it.
                        if (votes.user_votes != null)
                            return votes;
                        else if (votes.contrib_votes != null)
                            return votes;
                    }
                }
            }

        } catch (Exception ex) {

            // An interrupted read, such as one from cancelling the task, is not printed; either
            // way null is returned.
            if (!(ex instanceof InterruptedIOException)) {
                ex.printStackTrace();
            }
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ObservationVotes votes) {

        // Exactly one of the two callbacks is made.
        if (votes != null)
            listener.onLoaded(votes);
        else
            listener.onFailed();
    }

}
