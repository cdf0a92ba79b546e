/*
 * Both requests run on a background thread in one try block. Any exception from either ends as the
 * generic error, and finally disconnects whichever connections were opened. Results travel through
 * fields: doInBackground sets toast, mail_error and username_error, and onPostExecute reads them
 * on the UI thread. A null or empty toast means success, and the listener then receives three
 * nulls. A 400 from the registration request sets per-field messages from the JSON keys present,
 * while a 400 from the token request is shown as connection_needed. Without a connection no
 * request is made.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.valdelor.Interfaces.RegisterListener;
import org.valdelor.Managers.UserManager;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;

/**
 * Registration takes two requests. First, an admin WSSE token is fetched with a POST of the admin
 * credentials as a form.
 * Second, the new user's form is posted with that token in the X-wsse header. On a 200 the
 * returned user is logged in. The listener gets a message plus per-field messages.
 */
public class RegisterTask extends AsyncTask<Void, Void, Void> {

    /**
     * Null on success, otherwise the main message for the listener.
     */
    private String toast;

    private Context context;
    private String userName;
    private String lastName;
    private String firstName;
    private String email;
    private String passwd;
    private RegisterListener listener;

    // errors
    private String mail_error;
    /**
     * Both per-field messages are set only by a 400 from the registration request, and the
     * listener receives them only together with a non-empty toast.
     */
    private String username_error;

    private final String  baseUrl;

    public RegisterTask(Context context, RegisterListener listener, String userName, String lastName, String firstName, String email, String passwd, String baseUrl) {
        this.context = context;
        this.userName = userName;
        this.lastName = lastName;
        this.firstName = firstName;
        this.email = email;
        this.passwd = passwd;
        this.listener = listener;
        this.baseUrl = baseUrl;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (ServiceHelper.hasConnexion(context)) {
            HttpURLConnection urlConnection = null;
            HttpURLConnection userConnection = null;
            try {
                // 1 - Get X-WSSE HEADER
                String urlString = UserManager.getAdminTokenUrl(baseUrl);
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The admin credentials go in the form body, not in the URL.
                DataOutputStream adminWr = new DataOutputStream(urlConnection.getOutputStream());
                adminWr.writeBytes(UserManager.ADMIN_TOKEN_PARAMS);
                adminWr.close();
                // Status of the token request; the variable is reused later for the registration
                // status.
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == 200) {
                    InputStream content = new BufferedInputStream(urlConnection.getInputStream());
                    Reader reader = new InputStreamReader(content);
                    BufferedReader br = new BufferedReader(reader);
                    Gson gson = new Gson();

                    Xwsse xwsse = gson.fromJson(br, Xwsse.class);

                    // The same acceptance rule as login: no Error and a non-empty WSSE.
                    if((xwsse.Error == null || xwsse.Error.length() == 0) && xwsse.WSSE != null && xwsse.WSSE.length() > 0) {
                        String adminToken = xwsse.WSSE;
                        // The second argument of Uri.encode lists characters to leave unencoded.
                        // All of these are already left as they are, so each value is
                        // percent-encoded as UTF-8; for example "a&b" becomes "a%26b".
                        String usname = "username=" + Uri.encode(userName,"UTF-8");
                        String lname = "lastname=" + Uri.encode(lastName,"UTF-8");
                        String fname = "firstname=" + Uri.encode(firstName,"UTF-8");
                        String email = "email=" + Uri.encode(this.email,"UTF-8");
                        String passwd = "plainPassword=" + Uri.encode(this.passwd,"UTF-8");
                        // Every account is requested with the ROLE_MUSER role.
                        String role = "role=ROLE_MUSER";

                        // 2 - Get User Token / Do Register
                        urlString = UserManager.getUsersApiUrl(baseUrl);
                        String postParameters = usname +"&"+ lname +"&"+ fname +"&"+ email +"&"+ passwd +"&"+ role;
                        url = new URL(urlString);
                        userConnection = (HttpURLConnection) url.openConnection();
                        userConnection.setRequestMethod("POST");
                        userConnection.setDoOutput(true);
                        // Authorization names the WSSE UsernameToken profile, and X-wsse carries
                        // the admin token from step 1.
                        userConnection.setRequestProperty("Authorization", "WSSE profile=\"UsernameToken\"");
                        userConnection.setRequestProperty("X-wsse", adminToken);
                        userConnection.setRequestProperty("Accept", "application/json");
                        userConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

                        DataOutputStream wr = new DataOutputStream(userConnection.getOutputStream());
                        wr.writeBytes(postParameters);
                        wr.flush();
                        wr.close();

                        statusCode = userConnection.getResponseCode();
                        if (statusCode == 200) {
                            InputStream userContent = new BufferedInputStream(userConnection.getInputStream());
                            Reader userReader = new InputStreamReader(userContent);
                            BufferedReader userBr = new BufferedReader(userReader);
                            Gson userGson = new Gson();

                            // The user object is the top level of the body, unlike login, where it
                            // is nested under "details".
                            User user = userGson.fromJson(userBr, User.class);

                            String[] defaultRole = {"NO_ONE"};
                            if(user.roles == null) {
                                // A missing roles array becomes {"NO_ONE"}, so login never
                                // receives null roles.
                                user.roles = defaultRole;
                            }

                            // The email is passed in the position where LoginTask passes the typed
                            // login.
                            UserManager.login(context, user.username, user.email, user.firstname, user.email, user.roles, user.token);
                        } else if (statusCode == 400) {
                            InputStream errorContent = userConnection.getErrorStream();
                            Reader errorReader = new InputStreamReader(errorContent);
                            BufferedReader errorBr = new BufferedReader(errorReader);
                            Gson errorGson = new Gson();

                            // Only whether each key is present is checked; the messages inside are
                            // ignored. For example {"email":["..."]} sets only mail_error.
                            BadRequest badRequest = errorGson.fromJson(errorBr, BadRequest.class);
                            if(badRequest.username != null) {
                                username_error = context.getString(R.string.username_already_used);
                            }
                            if(badRequest.email != null) {
                                mail_error = context.getString(R.string.email_already_used);
                            }
                            // The toast is set as well so that onPostExecute passes the field
                            // messages on.
                            toast = context.getString(R.string.error);
                        } else {
                            toast = context.getString(R.string.error);
                        }
                    } else {
                        // A 200 from the token request without a usable token.
                        toast = context.getString(R.string.error);
                    }
                } else if (statusCode == 400) {
                    // This 400 is the token request's status, since statusCode is reassigned only
                    // inside the success branch.
                    toast = context.getString(R.string.connection_needed);
                } else {
                    toast = context.getString(R.string.error);
                }
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
                toast = context.getString(R.string.error);
            } finally {
                // Disconnecting also closes the response streams the readers wrap.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (userConnection != null) {
                    userConnection.disconnect();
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

        // Field messages reach the listener only when toast is non-empty.
        if (toast != null && toast.length() > 0) {
            listener.onRegisterCompleted(toast, mail_error, username_error);
        } else {
            listener.onRegisterCompleted(null, null, null);
        }
    }

    /**
     * Registration reply; token holds the new user's token for UserManager.login.
     */
    private static class User {

        public String username;
        public String email;
        public String firstname;
        public String token;
        public String[] roles;
    }

    /**
     * Each field is the server's error list for that input; keys absent from the JSON stay null.
     */
    private static class BadRequest {

        public String[] username;
        public String[] email;
    }

    /**
     * Admin token reply with the same WSSE and Error keys as the login response.
     */
    private static class Xwsse {
        public String WSSE;
        public String Error;
    }
}
