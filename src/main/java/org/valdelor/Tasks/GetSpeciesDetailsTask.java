/*
 * Fetches the details of one taxon by name and opens the details screen for it. A progress dialog
 * is shown before the request and dismissed when it ends. The background step builds the details
 * URL from the device language, adds the user token when the user is logged in, and parses a 200
 * reply with Gson into a Species. On the UI thread the species is saved through SpeciesManager and
 * the details activity is started, with an organ extra when one was given. Any other outcome shows
 * a species-not-found toast.
 */
package org.valdelor.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Managers.UserManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.R;
import org.valdelor.SpeciesDetailsActivity;
import org.valdelor.Utils.ServiceHelper;

public class GetSpeciesDetailsTask extends AsyncTask<Integer, Integer, Species> {

	private Context context;
	private ProgressDialog dialog;
	private static final int TIMEOUT = 40;
	private final String speciesName;
	private String organ;
	private Project project;
	
	public GetSpeciesDetailsTask(Context context, String species_name, String organ, Project _project) {
		this.context = context;
		// Created here so onPreExecute only sets its text and shows it; touches outside the dialog
		// do not dismiss it.
		this.dialog = new ProgressDialog(context);
		this.dialog.setCanceledOnTouchOutside(false);
		this.speciesName = species_name;
		this.organ = organ;
		this.project = _project;
	}
	
	@Override
	protected void onPreExecute() {
		this.dialog.setMessage(context.getString(R.string.loading_data) + "...");
		this.dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected Species doInBackground(Integer params[]) {
		Species species = null;

		// Offline, no request is made and null is returned, which shows the not-found message.
		if (ServiceHelper.hasConnexion(context)) {
			String lang = Locale.getDefault().getLanguage();
			// Declared outside the try so finally can disconnect it; it stays null if building the
			// URL fails.
			HttpURLConnection urlConnection = null;

			try {
				String urlString = project.getTaxonDetailsUrl(lang, speciesName);
				String token = "";
				if (UserManager.isLogged(context)) {
					token = UserManager.getToken(context);
					if (token.length() > 0) {
						urlString = urlString + "?token=" + token;
					}
				}

				// send request to server and wait for the result
				java.net.URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(TIMEOUT * 1000);
				urlConnection.setConnectTimeout(10 * 1000);

				// send the access token as a header
				if (token.length() > 0) {
					urlConnection.setRequestProperty("x-access-token", token);
				}
				int statusCode = urlConnection.getResponseCode();

				// Only 200 builds a Species; 404 and every other status leave species null.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					InputStream content = 
							new BufferedInputStream(urlConnection.getInputStream());
					Reader reader = new InputStreamReader(content);
					BufferedReader br = new BufferedReader(reader);

					Gson gson = new Gson();
					// Gson maps the JSON fields onto SpeciesDetails, and the Species constructor
					// then builds the species from it.
					Species.SpeciesDetails data = gson.fromJson(br, Species.SpeciesDetails.class);
					species = new Species(data);
					br.close();
					urlConnection.disconnect();

				}else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					// invalid species
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				Log.e("ValdeLor", e.toString());
				// Any failure, including a parse error, reports the species as not found.
				species = null;
			} finally {
				// Disconnecting also closes the response stream the reader wraps.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return species;
	}

	@Override
	protected void onPostExecute(final Species s) {
		try {
			// Dismissal is guarded and its errors are only logged, so the result below is still
			// handled.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ValdeLor", e.toString());
		}

		if (s==null) {
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.species_not_found), Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(context, SpeciesDetailsActivity.class);
			// The organ extra is added only when one was supplied.
			if (organ != null) {
				intent.putExtra("param_organ", organ);
			}
			// keep the current species for the details activity
			SpeciesManager.saveTmpSpecies(context, s);
			context.startActivity(intent);
		}
	}
}
