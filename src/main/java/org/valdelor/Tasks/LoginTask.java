/*
 * Signs a user in on a background thread by posting the login and password as a form to the user
 * token URL built from baseUrl, then reports the outcome through LoginListener. doInBackground
 * makes every decision. A 200 whose JSON has a non-empty WSSE and no Error passes the user details
 * and token to UserManager.login. Every other outcome stores a localized message in toast.
 * onPostExecute then runs on the UI thread and gives the listener either that message or null, so
 * null means success. LoginRes and User are the shapes Gson fills from the response body.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.valdelor.Interfaces.LoginListener;
import org.valdelor.Managers.UserManager;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;

public class LoginTask extends AsyncTask<Void, Void, Void> {

    /**
     * Localized message for the listener. It stays null on success, is set in doInBackground and
     * is read in onPostExecute, which runs after it.
     */
    private String toast;

    private Context context;
    private String userLogin;
    private String passwd;
    private LoginListener listener;
    /**
     * Root that UserManager.getUserTokenUrl turns into the token endpoint.
     */
    private String baseUrl;

    // errors
    private String userLoginErrors;


    /**
     * Only stores the arguments; no request is made until the task is executed.
     */
    public LoginTask(Context context, LoginListener listener, String userLogin, String passwd, String baseUrl) {
        this.context = context;
        this.userLogin = userLogin;
        this.passwd = passwd;
        this.baseUrl = baseUrl;
        this.listener = listener;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Without a connection no request is attempted, and the listener gets the
        // connection_needed message.
        if (ServiceHelper.hasConnexion(context)) {
            HttpURLConnection urlConnection = null;
            try {
                String urlString = UserManager.getUserTokenUrl(baseUrl);
                // Both values are URL-encoded as UTF-8, so '&' or '=' in a password stays inside
                // its field; for example "a&b" is sent as "a%26b".
                String postParams = "_username="+ URLEncoder.encode(userLogin, "UTF-8") +"&_password="+ URLEncoder.encode(passwd, "UTF-8");

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Sends the device's language code, such as "fr", with the request.
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

                // The body must be written and closed before getResponseCode, which completes the
                // request and waits for the status line.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(postParams);
                wr.flush();
                wr.close();

                int statusCode = urlConnection.getResponseCode();
                Log.e("ValdeLor", String.valueOf(statusCode));

                if (statusCode == 200) {
                    InputStream content = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(content);
                    BufferedReader br = new BufferedReader(reader);
                    Gson gson = new Gson();
                    // Gson reads the JSON straight from the stream; keys absent from the body
                    // leave the matching fields null.
                    LoginRes res = gson.fromJson(br, LoginRes.class);

                    // Success needs both an absent or empty Error and a non-empty WSSE token; a
                    // 200 that lacks either still ends as the generic error.
                    if((res.Error == null || res.Error.length() == 0) && res.WSSE != null && res.WSSE.length() > 0) {
                        String userToken = res.WSSE;
                        User user = res.details;
                        // A missing roles array becomes the single-element {"NO_ONE"}, so the
                        // roles passed to UserManager.login are never null.
                        String[] defaultRole = {"NO_ONE"};
                        if(user.roles == null) {
                            user.roles = defaultRole;
                        }

                        // userLogin is the text the user typed, passed next to the server's
                        // username and email.
                        UserManager.login(context, user.username, user.email, user.firstname, userLogin, user.roles, userToken);
                        Log.i("LOG TASK PUBLISHED", "yes");
                    } else {
                        toast = context.getString(R.string.error);
                    }
                } else if (statusCode == 403) {
                    // A 403 body comes from getErrorStream, because getInputStream throws for
                    // error statuses.
                    InputStream content = urlConnection.getErrorStream();
                    Reader reader = new InputStreamReader(content);
                    BufferedReader br = new BufferedReader(reader);
                    Gson gson = new Gson();
                    LoginRes xwsse = gson.fromJson(br, LoginRes.class);
                    userLoginErrors = xwsse.Error;

                    // An Error of "bad credentials", in any letter case, gets its own message; any
                    // other 403 gets the generic error.
                    if(userLoginErrors != null && userLoginErrors.toLowerCase().equals("bad credentials")) {
                        toast = context.getString(R.string.bad_credentials);
                    } else {
                        toast = context.getString(R.string.error);
                    }
                } else if (statusCode == 400) {
                    // A 400 is reported with the same connection_needed message as having no
                    // connection.
                    toast = context.getString(R.string.connection_needed);
                } else {
                    toast = context.getString(R.string.error);
                }
            } catch (Exception e) {
                // Any exception, including network failures or a body Gson cannot parse, ends as
                // the generic error.
                Log.e("ValdeLor", e.toString());
                toast = context.getString(R.string.error);
            } finally {
                // Disconnecting also closes the response stream the reader wraps.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else {
            toast = context.getString(R.string.connection_needed);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);

        // An empty message is treated like null, so the listener sees success.
        if (toast != null && toast.length() > 0) {
            listener.onLoginCompleted(toast);
        } else {
            listener.onLoginCompleted(null);
        }
    }

    /**
     * Filled by Gson from the "details" object of the login response; field names must match the
     * JSON keys.
     */
    private static class User {

        public String username;
        public String email;
        public String firstname;
        public String[] roles;
    }

    /**
     * Top-level login response: WSSE holds the token, Error a server message, and details the
     * user.
     */
    private static class LoginRes {
        public String WSSE;
        public String Error;
        public User details;
    }
}
