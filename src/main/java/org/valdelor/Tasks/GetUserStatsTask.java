/*
 * Fetches the logged-in user's statistics from the server and hands them to a listener on the UI
 * thread. The environment base URL is resolved when the task is created. The background step
 * builds the stats URL from it and attaches the user token both as a query parameter and as a
 * header. It reads the whole reply as text and builds a UserStats from it. Each failure path
 * returns null, so the listener must accept null.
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

import org.valdelor.Interfaces.UserStatsListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.UserStats;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;
import org.valdelor.Utils.Utils;

/**
 * Class used to asynchronously fetch the user stats from the server.
 * 
 */

public class GetUserStatsTask extends AsyncTask<Integer, Integer, UserStats> {
	private Context mContext;
	private final UserStatsListener listener;
	private final String baseUrl;
	private static final int TIMEOUT = 40;

	public GetUserStatsTask(Context context, UserStatsListener listener) {
		this.mContext = context;
		// Resolved on the creating thread, before the background step runs.
		baseUrl = ProjectManager.getEnvUrl(mContext);
		this.listener = listener;
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress) {

    }
	
    @Override
    protected UserStats doInBackground(Integer... params) {
		try {
			// check if the user is still logged
			if (!UserManager.isLogged(mContext)) {
				// A user who is not logged in gets null without any message.
				return null;
			}

			// Is there an Internet connection? if not --> abort
			if (!ServiceHelper.hasConnexion(mContext)) {
				Utils.showToastOnMainThread(mContext, R.string.connection_needed);
				return null;
			}
			
			String urlString = UserManager.getUserStatsUrl(baseUrl);
			String token = UserManager.getToken(mContext);
			if (token.length() > 0) {
				// An empty token sends the request without the query parameter or the header.
				urlString = urlString+"?token="+token;
			}
			// send request to server and wait for the result
			java.net.URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();

			urlConnection.setReadTimeout(TIMEOUT * 1000);
			urlConnection.setConnectTimeout(10 * 1000);
    		// send the access token as a header
        	if (token.length() > 0) {
				urlConnection.setRequestProperty("x-access-token", token);
    		}
			int statusCode;

			try {
				statusCode = urlConnection.getResponseCode();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					InputStream content = new BufferedInputStream(
							urlConnection.getInputStream());
					Reader reader = new InputStreamReader(content);
					BufferedReader br = new BufferedReader(reader);
					String line;
					StringBuilder builder = new StringBuilder();
					// Lines are joined without separators, which drops the line breaks of the
					// reply before it is parsed.
					while ((line = br.readLine()) != null) {
						builder.append(line);
					}
					UserStats stats = UserStats.buildFromJSON(builder.toString());
					br.close();
					urlConnection.disconnect();
					return stats;
				} else {
					// Any status other than 200 asks for the generic error message and falls
					// through to return null.
					Utils.showToastOnMainThread(mContext, R.string.error);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("ValdeLor",e.toString());
			} finally {
				// Disconnecting also closes the response stream the reader wraps.
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			Log.e("ValdeLor",e.toString());
		}
		return null;
    }

    @Override
    protected void onPostExecute(final UserStats us) {
		// The listener is also called with null, so it sees failures as well as results.
		if (listener != null) {
			listener.onGetUserStats(us);
		}
    }
}
