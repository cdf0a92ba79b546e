/*
 * Posts the user's organ vote for one image of an observation to the project server on a
 * background thread, then reports the vote as an analytics event. doInBackground builds the URL
 * from the project and the three ids, sends a POST only when the user is logged in, and yields
 * true just on HTTP 200. onPostExecute does not use that result; it sends a "Rate"/"organ" event
 * labelled with the organ, and only in the production environment. The context and activity kept
 * at construction serve these two steps.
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

public class SetOrganVoteTask extends AsyncTask<Integer, Integer, Boolean>
{
    private static final int TIMEOUT = 30;
    private Context context;
    private Activity activity;

    private Project project;
    private String obsId;
    private String imgId;
    private String organ;

    public SetOrganVoteTask(Context context, Activity activity, Project project,
                        String obsId, String imgId, String organ)
    {
        this.context = context;
        this.activity = activity;

        this.project = project;
        this.obsId = obsId;
        this.imgId = imgId;
        this.organ = organ;
    }

    protected Boolean doInBackground(Integer... params)
    {
        // Stays false when the user is not logged in, when any step throws, or when the server
        // answers with any code but 200. For example, 201 or 204 also give false.
        Boolean updated = false;
        HttpURLConnection urlConnection = null;
        try
        {
            if (UserManager.isLogged(context))
            {
                String token = UserManager.getToken(context);
                URL url = new URL(project.getPostOrganVoteUrl(obsId, imgId, organ));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT * 1000);
                urlConnection.setRequestMethod("POST");
                // The token header is added only when the token is non-empty; otherwise the POST
                // still goes out without it.
                if (token != null && token.length() > 0)
                    urlConnection.setRequestProperty("x-access-token", token);
                // getResponseCode is the call that actually sends the request and waits for the
                // reply.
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
            // Runs on success and on failure alike, so the connection is released even when
            // reading the response threw.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return updated;
    }

    protected void onPostExecute(Boolean done) {
        if (ProjectManager.getEnv(this.context) == ProjectManager.PROD_ENV)
        {
            try
            {
                // A null activity or an application of another class throws here; that is caught
                // and printed, and the vote itself is unaffected.
                ValdeLor application = (ValdeLor) activity.getApplication();
                Tracker tracker = application.getDefaultTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Rate")
                        .setAction("organ")
                        .setLabel(organ)
                        .build());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
