/*
 * Posts the user's quality vote for one image of an observation to the project server in the
 * background, then logs it to analytics. doInBackground asks the project for the vote URL built
 * from the observation id, image id and quality, and sends a POST only for a logged-in user. It
 * returns true only when the reply is HTTP 200. onPostExecute ignores that flag and, in the
 * production environment only, sends a "Rate"/"quality" event labelled with the quality value.
 */
package org.valdelor.Tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.HttpURLConnection;
import java.net.URL;

import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Project;
import org.valdelor.ValdeLor;

public class SetQualityVoteTask extends AsyncTask<Integer, Integer, Boolean>
{
    private static final int TIMEOUT = 30;
    private Context context;
    private Activity activity;

    private Project project;
    private String obsId;
    private String imgId;
    private String quality;

    public SetQualityVoteTask(Context context, Activity activity, Project project,
                             String obsId, String imgId, String quality)
    {
        this.context = context;
        this.activity = activity;

        this.project = project;
        this.obsId = obsId;
        this.imgId = imgId;
        this.quality = quality;
    }

    protected Boolean doInBackground(Integer... params)
    {
        // Any outcome other than a 200 reply leaves this false: no login, an exception, or another
        // status such as 401.
        Boolean updated = false;
        HttpURLConnection urlConnection = null;
        try
        {
            if (UserManager.isLogged(context))
            {
                String token = UserManager.getToken(context);
                URL url = new URL(project.getPostQualityVoteUrl(obsId, imgId, quality));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT * 1000);
                urlConnection.setRequestMethod("POST");
                // Without a non-empty token the request is still sent, just with no access header.
                if (token != null && token.length() > 0)
                    urlConnection.setRequestProperty("x-access-token", token);
                // Reading the status code is what triggers the network exchange.
                if (urlConnection.getResponseCode() == 200)
                    updated = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Only set once openConnection succeeded; disconnecting in finally frees it whatever
            // happened afterwards.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return updated;
    }

    protected void onPostExecute(Boolean done) {
        // Outside production no event is sent, so test builds do not add to the analytics data.
        if (ProjectManager.getEnv(this.context) == ProjectManager.PROD_ENV)
        {
            try
            {
                // Failures in the cast or in the tracker are caught and printed, so analytics
                // problems never reach the caller.
                ValdeLor application = (ValdeLor) activity.getApplication();
                Tracker tracker = application.getDefaultTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Rate")
                        .setAction("quality")
                        .setLabel(quality)
                        .build());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
