/*
 * Sends an observation's uploaded images to the project's identification service in one GET
 * request, and turns the JSON reply into QResults for the QueryListener. getMaestroStream builds
 * the query string: image URLs, database ids and language, session, GPS, taxonomic pre-filter, app
 * version and token. It returns the body stream only on a 200, and doInBackground reads that
 * stream into a string. onPostExecute dismisses the progress dialog and shows an error toast for a
 * null result. Otherwise it sends two duration events to the analytics tracker and passes the
 * results and the active filter to the listener.
 */
package org.valdelor.Tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

import org.valdelor.Interfaces.QueryListener;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.Models.QResults;
import org.valdelor.ValdeLor;
import org.valdelor.R;

public class MaestroTask extends AsyncTask<Image, Integer, String> {

    private Observation observation;
    private Project project;
    private Activity activity;
    private ProgressDialog dialog;
    private Context mContext;
    private String preFilterGenus;
    private String preFilterFamily;
    /**
     * Set in onPreExecute; measures only the identification request.
     */
    private long idStartTime;
    /**
     * Supplied by the caller, so the total also covers work done before this task started.
     */
    private long totalStartTime;

    private final QueryListener listener;

    /**
     * Read timeout in seconds; the connect timeout is fixed at 10 seconds in getMaestroStream.
     */
    private static final int TIMEOUT = 60;

    public MaestroTask(Activity act, Context context, QueryListener listener, ProgressDialog dialog, Observation obs, String preFilterFamily, String preFilterGenus, Project project, long totalStartTime) {
        this.activity = act;
        this.mContext = context;
        this.dialog = dialog;
        this.listener = listener;
        this.observation = obs;
        // clean() runs at construction, before any request reads the observation.
        this.observation.clean();
        this.preFilterFamily = preFilterFamily;
        this.preFilterGenus = preFilterGenus;
        this.project = project;
        this.totalStartTime = totalStartTime;
    }

    @Override
    protected void onPreExecute() {
        // System.nanoTime is used because it is monotonic; only differences between two readings
        // are meaningful.
        idStartTime = System.nanoTime();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected String doInBackground(Image... params) {
        // With no images no request is made and the result is null, which shows the error toast.
        if (params.length != 0)
            try (InputStream is = getMaestroStream(params)) {
                // A null stream makes the InputStreamReader constructor throw. The catch below
                // turns that into a null result; the stream is closed on every path.
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops line breaks, so a multi-line JSON body is joined into one line,
                // which still parses.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                return sb.toString();
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Exceptions while dismissing are only printed, so result handling below still runs.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
        } else {
            String preFilterString = "";
            // Genus takes priority over family, the same order getMaestroStream uses for the
            // filter.
            if (preFilterGenus != null && preFilterGenus.length() > 0) {
                preFilterString = preFilterGenus;
            } else if (preFilterFamily != null && preFilterFamily.length() > 0) {
                preFilterString = preFilterFamily;
            }

            QResults qResults = QResults.buildFromJSON(result);
            try {
                // One decimal with grouping. The replaceAll then turns every non-alphanumeric
                // character into '.', so 1234.56 s becomes "1,234.6" and then "1.234.6s", and a
                // comma decimal separator also becomes '.'.
                DecimalFormat df = new DecimalFormat("#,##0.0");

                ValdeLor application = (ValdeLor) activity.getApplication();
                Tracker t = application.getDefaultTracker();
                // get elapsed identification time.
                long idEstimatedTime = (long) ((System.nanoTime() - idStartTime) * 1e-6); // to ms
                // Whole milliseconds divided by 1000; for example 2345 ms gives 2.345 and the
                // label "2.3s".
                float idTimeInSeconds = idEstimatedTime / 1000.0f;
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Duration")
                        .setAction("identify (" + observation.size() + "img)")
                        .setLabel(df.format(idTimeInSeconds).replaceAll("[^A-Za-z0-9]", ".") + "s")
                        .build());

                // get elapsed total time.
                long totalEstimatedTime = (long) ((System.nanoTime() - totalStartTime) * 1e-6); // to ms
                float totalTimeInSeconds = totalEstimatedTime / 1000.0f;
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Duration")
                        .setAction("total (" + observation.size() + "img)")
                        .setLabel(df.format(totalTimeInSeconds).replaceAll("[^A-Za-z0-9]", ".") + "s")
                        .build());
            } catch (Exception e) {
                // Tracking failures are only printed, so the listener below still gets the
                // results.
                e.printStackTrace();
            }
            listener.onQueryCompleted(qResults, preFilterString, true);
        }
    }

    protected InputStream getMaestroStream(Image[] images) {
        try {
            String urlStr = project.getIdentificationUrl();
            // With one unnamed base only the image URLs are sent. Otherwise each image must have
            // its type as a key in getBases to be included.
            if(project.hasOneUnnamedBase()) {
                urlStr+= "?external_image_urls=";
                for (int i = 0; i < images.length; i++) {
                    // Every entry is followed by a comma, so each list ends with a trailing comma.
                    // URLs are URL-encoded, so their own '&' and '=' stay inside the value.
                    urlStr += URLEncoder.encode(images[i].getUploadedURL(), "UTF-8") + ",";
                }
            } else {
                urlStr+= "?external_image_urls=";
                for (int i = 0; i < images.length; i++) {
                    // The same test filters both loops, so the URL list and the db_name list stay
                    // aligned by position. For example, types A, B, A with only A in the bases
                    // give two URLs and two copies of A's id.
                    if(project.getBases().containsKey(images[i].getType())) {
                        urlStr += URLEncoder.encode(images[i].getUploadedURL(), "UTF-8") + ",";
                    }
                }
                urlStr+= "&db_name=";
                for (int i = 0; i < images.length; i++) {
                    if(project.getBases().containsKey(images[i].getType())) {
                        urlStr += project.getBases().get(images[i].getType()).getId() + ",";
                    }
                }

                String lang = Locale.getDefault().getLanguage();
                // The language is only sent in the multi-base branch.
                urlStr += "&lang=" + lang;
            }

            if (observation.getSession() != null && !observation.getSession().isEmpty()) {
                urlStr += "&session=" + observation.getSession();
            }

            // A zero latitude or longitude counts as no location; both must be non-zero to send
            // gps and acc.
            if (observation.getLongitude() != 0.0 && observation.getLatitude() != 0.0) {
                urlStr+= "&gps=" + Double.toString(observation.getLatitude()) + "," + Double.toString(observation.getLongitude());
                urlStr+= "&acc=" + Double.toString(observation.getAccuracy());
            }

            if (preFilterGenus != null && preFilterGenus.length() > 0) {
                urlStr+= "&niveau_taxonomique_filtrage=genus";
                urlStr+= "&filtre=" + preFilterGenus;
                urlStr+= "&type_filtrage=pre";
            } else if (preFilterFamily != null && preFilterFamily.length() > 0) {
                urlStr+= "&niveau_taxonomique_filtrage=family";
                urlStr+= "&filtre=" + preFilterFamily;
                urlStr+= "&type_filtrage=pre";
            }

            if (observation.getAppVersion() != null && !observation.getAppVersion().isEmpty()) {
                urlStr += "&app_version=" + observation.getAppVersion();
            }

            // json=true is always the last plain parameter, before the optional token.
            urlStr += "&json=true";

            // logged before the token is appended so it never reaches the log
            Log.i("ValdeLor", urlStr);

            String token = UserManager.getToken(mContext);
            // When non-empty, the token is sent both as a query parameter and as the
            // x-access-token header.
            if(token.length() > 0) {
                urlStr += "&token=" + token;
            }


            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT * 1000);
            urlConnection.setConnectTimeout(10 * 1000);

            if(token.length() > 0) {
                urlConnection.setRequestProperty("x-access-token", token);
            }

            try {
                // On a 200 the returned stream keeps the connection open until doInBackground's
                // try-with-resources closes it. Any other status disconnects and returns null.
                if (urlConnection.getResponseCode() == 200) {
                    return new BufferedInputStream(urlConnection.getInputStream());
                } else {
                    urlConnection.disconnect();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every failure ends here as null, which doInBackground turns into a null result.
        return null;
    }
}
