/*
 * Fetches the donation status for the device language from the current environment's server and
 * passes it to a listener. The request goes to the environment base URL plus "/donations" with a
 * lang parameter, and the JSON body is parsed into a DonationsStatus. Any failure or non-200
 * status yields null, which the listener also receives.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.valdelor.Interfaces.GetDonationsStatusListener;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.DonationsStatus;

public class GetDonationsStatus extends AsyncTask<Integer, Integer, DonationsStatus> {

	/**
	 * Used only as the connect timeout; no read timeout is set.
	 */
	private static final int TIMEOUT = 5; // seconds.

	private static final String API_PARAM_LANG = "lang=";

	private static final String URL_PARAM = "/donations";

	private Context context;
	private GetDonationsStatusListener listener;
	private String language;

	public GetDonationsStatus(Context context,
			GetDonationsStatusListener listener) {

		// The language is captured when the task is built, so a locale change after that does not
		// affect the request.
		this.language = Locale.getDefault().getLanguage();
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected DonationsStatus doInBackground(Integer... params) {
		DonationsStatus object = null;
		URL url;
		HttpURLConnection conn = null;
		try {
			String urlStr = ProjectManager.getEnvUrl(ProjectManager
					.getEnv(context));
			urlStr += URL_PARAM;
			// Example: language "fr" gives the base URL followed by "/donations?lang=fr".
			urlStr += "?" + API_PARAM_LANG + language;
			url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			// milliseconds
			conn.setConnectTimeout(TIMEOUT * 1000);
			conn.connect();
			if (conn.getResponseCode() == 200) {
				InputStream content = new BufferedInputStream(
						conn.getInputStream());
				Reader reader = new InputStreamReader(content);
				BufferedReader br = new BufferedReader(reader);
				Gson gson = new Gson();
				// The body is parsed straight from the stream; a malformed body throws and is
				// caught below, leaving null.
				object = gson.fromJson(br, DonationsStatus.class);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The connection may still be null if building the URL or opening it failed.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return object;
	}

	@Override
	protected void onPostExecute(DonationsStatus status) {
		if (listener != null) {
			// Receives null on every failure, so the listener has to handle a missing status.
			listener.onDonationsStatusLoaded(status);
		}
	}

}
