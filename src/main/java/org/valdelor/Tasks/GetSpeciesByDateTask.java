/*
 * Fetches one page of recent contributions for a project from the server in the background and
 * appends them to a species-by-date adapter on the UI thread. doInBackground builds the list URL
 * from the device language and the start key. It adds the user token when the user is logged in
 * and parses the JSON reply with Gson. It also stores the server's next key in the next field,
 * which onPostExecute later passes to the listener together with a success flag.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.valdelor.Adapters.SpeciesByDateAdapter;
import org.valdelor.Interfaces.UpdatableInterface;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.LastContribution;
import org.valdelor.Models.Project;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;
import org.valdelor.Utils.Utils;

/**
 * Class used to asynchronously fetch the last species identified at several dates
 * 
 */
public class GetSpeciesByDateTask extends AsyncTask<Integer, Integer, List<LastContribution>> {

	private Context mContext;
	private SpeciesByDateAdapter adapter;
	private UpdatableInterface listener;
	private static final int TIMEOUT = 40;
	private String start;
	/**
	 * Paging key reported to the listener: "0" until a 200 reply is parsed, then the server's
	 * next_key, or null when the reply has none or it is empty.
	 */
	private String next;
	private Project project;
	
	// Inner class used to deserialize the JSON received from the server
	private static class LastContributionsJSON {
		/**
		 * Gson fills these by field name, so renaming either one stops that part of the reply from
		 * being read.
		 */
		public String next_key;
		public List<LastContribution> contribs;
	}
	
	/**
	 * start is used for the URL and also decides in onPostExecute whether the adapter is cleared
	 * first.
	 */
	public GetSpeciesByDateTask(Context context, UpdatableInterface listener, SpeciesByDateAdapter adapter, String start, Project project) {
		this.listener = listener;
		this.mContext = context;
		this.adapter = adapter;    
		this.start = start;
		this.project = project;
	    this.next = "0";
	}
	    
	@Override
	protected void onProgressUpdate(Integer... progress) {

	}
	
	@Override
	protected List<LastContribution> doInBackground(Integer... params) {
		try {
			// Without a connection the task returns null, so onPostExecute reports failure with
			// next still "0".
			if (!ServiceHelper.hasConnexion(mContext)) {
				Utils.showToastOnMainThread(mContext, R.string.connection_needed);
				return null;
			}

			String lang = Locale.getDefault().getLanguage();
			String urlString = project.getLastContributionsListUrl(lang, start);
			// url without the token, safe to log
			String logUrl = urlString;
			String token = "";
			if (UserManager.isLogged(mContext)) {
				token = UserManager.getToken(mContext);
				// An empty token adds neither the query parameter nor the header.
				if (token.length() > 0) {
					urlString = urlString + "?token=" + token;
				}
			}

			// send request to server and wait for the result
			java.net.URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			// Reads may wait up to 40 seconds, while connecting is limited to 10.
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

					Gson gson = new Gson();
					LastContributionsJSON m = gson.fromJson(br,
							LastContributionsJSON.class);
					
					br.close();
					urlConnection.disconnect();
					
					// Example: a next_key of "" or none gives null, and "abc" gives "abc"; a null
					// parsed object also returns null, which is reported as failure.
					next = (m != null && m.next_key != null && m.next_key.length() > 0) ? m.next_key : null;
					return (m != null) ? m.contribs : null;
				} else {
					// Only the URL without the token is logged, together with the status code.
					Log.e("ValdeLor", logUrl);
					Log.e("ValdeLor", String.valueOf(statusCode));
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("ValdeLor", e.toString());
			} finally {
				// Disconnecting also closes the response stream the reader wraps.
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			Log.e("ValdeLor", e.toString());
		}

		return null;
	}

	@Override
	protected void onPostExecute(List<LastContribution> lc) {
		final UpdatableInterface l = listener;
		if (lc != null && adapter != null) {
			// update the adapter with the species		
			if (start.equals("0")) {
				adapter.clear();
			}
			adapter.addLastContributions(lc);
			adapter.notifyDataSetChanged();
			try {
				// Listener exceptions, including a null listener, are caught and logged so they do
				// not escape onPostExecute.
				l.updatingEnd(true, next);
			} catch (Exception e) {
				Log.e("ValdeLor", e.toString());
			}
		}
		else {
			try {
				l.updatingEnd(false, next);
			} catch (Exception e) {
				Log.e("ValdeLor", e.toString());
			}
		}
	}
}
