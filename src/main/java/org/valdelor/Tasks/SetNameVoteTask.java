/*
 * Posts a user's vote for a species name on an observation and, in production, records the vote in
 * analytics. doInBackground does nothing unless UserManager reports a logged-in user. It then
 * sends a body-less POST to the project's name-vote URL with the token in x-access-token and
 * returns true only on a 200. onPostExecute ignores that result and sends a "Rate" / "species
 * name" event labelled with the name whenever the environment is PROD_ENV.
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

public class SetNameVoteTask extends AsyncTask<Integer, Integer, Boolean> {

    private Context context;
    private Project project;
    private Activity activity;
    private String obsId;
    private String name;

    /**
     * In seconds; only the connect timeout uses it.
     */
    private static final int TIMEOUT = 30;

    public SetNameVoteTask(Context context, Activity activity, Project project, String obsId, String name) {
        this.context = context;
        this.activity = activity;
        this.project = project;
        this.obsId = obsId;
        this.name = name;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // Stays false when the user is not logged in, on a non-200 status, or on any exception.
        Boolean updated = false;
        HttpURLConnection urlConnection = null;

        try {
            if(UserManager.isLogged(context)) {
                String token = UserManager.getToken(context);

                URL url = new URL(project.getPostNameVoteUrl(obsId, name));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(TIMEOUT * 1000);
                // No body is written; getResponseCode sends the request and waits for the status.
                urlConnection.setRequestMethod("POST");

                if(token != null && token.length() > 0) {
                    urlConnection.setRequestProperty("x-access-token", token);
                }

                if (urlConnection.getResponseCode() == 200) {
                    updated = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects on every path once a connection was opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        if(ProjectManager.getEnv(context) == ProjectManager.PROD_ENV) {
            try {
                // The cast expects the Application to be ValdeLor; any exception here, including a
                // failed cast, is only printed.
                ValdeLor application = (ValdeLor) activity.getApplication();
                Tracker t = application.getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Rate")
                        .setAction("species name")
                        .setLabel(name)
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
