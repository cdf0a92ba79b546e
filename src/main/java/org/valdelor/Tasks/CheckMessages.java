/*
 * Fetches server messages for the app in the background and hands them to a listener on the UI
 * thread. doInBackground first calls the messages endpoint of the current environment, passing the
 * language, the OS, the app version and, when known, the location. If that request does not return
 * HTTP 200, it falls back to a fixed status URL and wraps that URL's language-specific text as a
 * single message. The listener may receive null when neither request yields anything.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.valdelor.Config.Config;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Managers.UserManager;

public class CheckMessages extends AsyncTask<Integer, Integer, CheckMessages.ApiMessages> {

    private Context context;
    private static final int TIMEOUT = 5;
    private CheckMessagesListener listener;
    private String language = Locale.getDefault().getLanguage();
    private String os = "android";
    /**
     * The constructor fills this with the app's versionCode. It stays empty if the package lookup
     * fails, which still gives a well-formed version= parameter.
     */
    private String version = "";
    private Location location = null;

    private static final String URL_ERROR_MESSAGE = Config.STATUS_URL;
    private static final String API_MESSAGES = "/messages";
    private static final String API_PARAM_LANG = "lang=";
    private static final String API_PARAM_OS = "os=";
    private static final String API_PARAM_VERSION = "version=";
    private static final String API_PARAM_LAT = "lat=";
    private static final String API_PARAM_LNG = "lng=";
    private static final String DEFAULT_LANGUAGE = "en";

    public class ApiMessage {
        @SerializedName("msg")
        private String msg;

        public ApiMessage(String _msg) {
            this.msg = _msg;
        }

        public String getMsg() {
            return this.msg;
        }
    }

    public class ApiUser {
        @SerializedName("message")
        private String message;

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * update and message come from the app key of the response. update is a Boolean, so it is null
     * when the key is absent.
     */
    public class ApiApp {
        @SerializedName("update")
        private Boolean update;
        @SerializedName("message")
        private String message;

        public Boolean getUpdate() {
            return this.update;
        }

        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Gson fills messages, app and user from the messages response. The string constructor instead
     * builds a one-message result for the status fallback and leaves app and user null.
     */
    public class ApiMessages {
        @SerializedName("messages")
        private List<ApiMessage> messages = new ArrayList<ApiMessage>();
        @SerializedName("app")
        private ApiApp app;
        @SerializedName("user")
        private ApiUser user;

        public ApiMessages(String msg) {
            this.messages.add(new ApiMessage(msg));
        }

        public List<ApiMessage> getMessages() {
            return this.messages;
        }

        public ApiApp getApp() {
            return this.app;
        }

        public ApiUser getUser() {
            return this.user;
        }
    }

    public interface CheckMessagesListener {
        public void onMessagesLoaded(ApiMessages statuses);
    }

    public CheckMessages(Context _context, CheckMessagesListener _listener, Location loc) {
        this.context = _context;
        this.listener = _listener;
        this.location = loc;

        try {
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            this.version += pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public class ApiErrorMessage {
        @SerializedName("status")
        private Map<String, String> status;

        public Map<String, String> getStatus() {
            return this.status;
        }

        /**
         * Picks the text for the requested language, then the English one, else null. For example,
         * a status map with en and fr entries and lang "de" yields the en text.
         */
        public String getErrorMessage(String lang) {
            if (this.status != null) {
                if (this.status.containsKey(lang)) {
                    return this.status.get(lang);
                } else if (this.status.containsKey(DEFAULT_LANGUAGE)) {
                    return this.status.get(DEFAULT_LANGUAGE);
                }
            }
            return null;
        }
    }

    @Override
    protected ApiMessages doInBackground(Integer... params) {
        java.net.URL url;
        HttpURLConnection connection = null;

        // Stays true unless the messages endpoint answers 200, so a network error, a bad URL or
        // any other status code leads to the status fallback. A 200 whose body then fails to parse
        // does not.
        Boolean mustCheckErrorMessage = true;
        ApiMessages msgs = null;
        try {
            int env = ProjectManager.getEnv(this.context);
            String baseUrl = ProjectManager.getEnvUrl(env);
            // Builds e.g. <env url>/messages?lang=fr&os=android&version=42, then appends &lat= and
            // &lng= when a location was given.
            baseUrl += API_MESSAGES + "?";
            baseUrl += API_PARAM_LANG + this.language + "&";
            baseUrl += API_PARAM_OS + this.os + "&";
            baseUrl += API_PARAM_VERSION + this.version;
            try {
                if (this.location != null) {
                    baseUrl += "&" + API_PARAM_LAT + this.location.getLatitude();
                    baseUrl += "&" + API_PARAM_LNG + this.location.getLongitude();
                }
            } catch (Exception e) {
                // in case the location is invalid
                e.printStackTrace();
            }
            url = new java.net.URL(baseUrl);

            connection = (HttpURLConnection) url.openConnection();
            // TIMEOUT is in seconds, so this sets a 5000 ms connect timeout.
            connection.setConnectTimeout(TIMEOUT * 1000);

            if (UserManager.isLogged(context) && UserManager.getToken(context).length() > 0) {
                connection.setRequestProperty("x-access-token", UserManager.getToken(context));
            }

            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // ok to get the messages
                mustCheckErrorMessage = false;
                InputStream is = new BufferedInputStream(connection.getInputStream());
                Reader rd = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(rd);
                Gson gson = new Gson();
                msgs = gson.fromJson(br, ApiMessages.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Disconnecting in finally releases the connection whether parsing succeeded or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // try to get status error API
        if (mustCheckErrorMessage) {
            ApiErrorMessage errorMessages = null;
            try {
                // The status URL is called without query parameters or a token. Its JSON holds a
                // status map of language code to message text.
                url = new java.net.URL(URL_ERROR_MESSAGE);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT * 1000);
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // ok to get the status
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    Reader rd = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(rd);
                    Gson gson = new Gson();
                    errorMessages = gson.fromJson(br, ApiErrorMessage.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // msgs is always null at this point; only a message that is found replaces it, and
            // otherwise null is returned.
            if (errorMessages != null) {
                String errorMessage = errorMessages.getErrorMessage(this.language);
                if (errorMessage != null) {
                    msgs = new ApiMessages(errorMessage);
                }
            }
        }

        return msgs;
    }

    /**
     * Runs on the UI thread and passes the result, which may be null, to the listener if one was
     * given.
     */
    @Override
    protected void onPostExecute(ApiMessages result) {
        if (this.listener != null) {
            this.listener.onMessagesLoaded(result);
        }
    }
}
