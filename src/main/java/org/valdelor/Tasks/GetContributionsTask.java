/*
 * Loads one page of the logged-in user's contributions from the server and feeds it into a list
 * adapter. The page offset from the constructor is appended to the user contributions URL, the
 * token is sent both as a query parameter and as a header, and the JSON body is turned into an
 * MContributions object. onPostExecute then replaces or extends the adapter's list and reports to
 * the UpdatableInterface whether the update worked and whether more pages exist.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.valdelor.Adapters.ContributionsAdapter;
import org.valdelor.Interfaces.UpdatableInterface;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.MContributions;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;
import org.valdelor.Utils.Utils;

public class GetContributionsTask extends AsyncTask<Integer, Integer, MContributions> {

    private Context mContext;
    private ContributionsAdapter adapter;
    /**
     * Paging offset appended to the URL; 0 means the first page and makes onPostExecute clear the
     * adapter first.
     */
    private int start;
    private final UpdatableInterface updatable;
    private final String baseUrl;
    /**
     * In seconds; multiplied by 1000 for the read timeout.
     */
    private static final int TIMEOUT = 40;

    public GetContributionsTask(Context context,
                                UpdatableInterface updatable,
                                ContributionsAdapter adapter,
                                int start) {
        this.updatable = updatable;
        mContext = context;
        this.adapter = adapter;
        this.start = start;
        this.baseUrl = ProjectManager.getEnvUrl(mContext);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected MContributions doInBackground(Integer... params) {

        MContributions object = null;
        URL url;

        try {

            // A logged-out user gets a null result with no toast, which onPostExecute reports as a
            // failed update.
            if (UserManager.isLogged(mContext) == false) {
                return null;
            }

            if (ServiceHelper.hasConnexion(mContext) == false) {
                Utils.showToastOnMainThread(mContext, R.string.connection_needed);
                return null;
            }

            // Example: start 20 with token "t" gives the contributions URL followed by
            // "20?token=t".
            String urlString = UserManager.getUserContributionsUrl(baseUrl) + this.start;
            String token = UserManager.getToken(mContext);
            if (token.length() > 0)
                urlString += "?token=" + token;
            url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            //milliseconds
            urlConnection.setReadTimeout(TIMEOUT * 1000);
            // The connect timeout is a fixed 10 seconds, shorter than the 40 second read timeout.
            urlConnection.setConnectTimeout(10 * 1000);
            if (token.length() > 0)
                urlConnection.setRequestProperty("x-access-token", token);
            try {
                if (urlConnection.getResponseCode() == 200) {

                    InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                    Reader reader = new InputStreamReader(content);
                    BufferedReader br = new BufferedReader(reader);

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();
                    urlConnection.disconnect();

                    // The whole body is gathered into one string before parsing.
                    object = MContributions.buildFromJSON(sb.toString());
                } else {
                    // A non-200 status gives a toast and a null result.
                    Utils.showToastOnMainThread(mContext, R.string.error);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ValdeLor", e.toString());
            } finally {
                // Disconnecting also closes the response stream the reader wraps.
                urlConnection.disconnect();
            }

        } catch (Exception ex) {
            Log.e("ValdeLor", ex.toString());
        }
        return object;
    }

    @Override
    protected void onPostExecute(MContributions object) {

        UpdatableInterface activity = this.updatable;

        if (object != null && adapter != null) {

            // A first-page load replaces the list instead of appending to it.
            if (start == 0)
                adapter.clear();

            adapter.addLastContributions(object.my_contribs);
            try {
                // An empty page tells the caller no more data exists, so it can stop asking for
                // further pages.
                if (object.my_contribs.size() == 0)
                    activity.setNoMoreData();

                activity.updatingEnd(true, "");
            } catch (Exception ex) {
                Log.e("ValdeLor", ex.toString());
            }

        } else {
            try {
                // Exceptions from the callback are only logged, so a closed screen does not crash
                // the task.
                activity.updatingEnd(false, "");
            } catch (Exception ex) {
                Log.e("ValdeLor", ex.toString());
            }
        }
    }

}
