/*
 * Sends one observation to its project's contribution endpoint while a progress dialog is shown.
 * doInBackground first uploads the observation's images that are not yet marked uploaded, waiting
 * on a latch until those upload tasks finish; each upload task receives this object and can flag a
 * failure through setError. It then posts the observation as JSON. On HTTP 200 it marks the
 * observation shared, stores the returned contribution id and saves it locally. onPostExecute
 * reads the returned string and the error flag to decide between a delayed success message
 * followed by the listener callback, or an error toast.
 */
package org.valdelor.Tasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.valdelor.Config.Config;
import org.valdelor.Interfaces.ContributionListener;
import org.valdelor.Interfaces.UploadInterface;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.R;
import org.valdelor.Utils.JsonHandler;
import org.valdelor.Utils.ServiceHelper;

/**
 * Runs as a background task and also acts as the UploadInterface handed to each image upload task.
 */
public class ContributeTask extends AsyncTask<Object, Integer, String> implements UploadInterface {

    private Context mContext;
    private Observation observation;
    private ProgressDialog dialog;
    /**
     * Only the email is set in the constructor; firstName and lastName stay null unless assigned
     * from outside.
     */
    private ContributionAuthor author;
    private String name;
    /**
     * Set only through setError and read after the uploads and again in onPostExecute, so one
     * failed image cancels the whole contribution.
     */
    private boolean error = false;
    private ContributionListener listener;
    private Project project;

    /**
     * Gson target for the JSON error body of a non-200 response; the fields are only logged.
     */
    private static class BadRequest {
        public String code;
        public String message;
    }

    public static class ContributionAuthor {
        public String firstName;
        public String lastName;
        public String email;
    }


    public ContributeTask(Context context, String email, Observation observation, Project project,
                          ContributionListener listener) {
        mContext = context;
        this.observation = observation;
        this.listener = listener;
        name = observation.getDetermination();
        author = new ContributionAuthor();
        author.email = email;
        // The dialog is created here on the caller's thread and shown in onPreExecute, so the task
        // must be built and executed from the UI thread.
        dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        this.project = project;
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(mContext.getString(R.string.sending_obs) + "...");
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    protected void uploadImages() {

        observation.clean();

        List<Image> images_orignal = observation.getImages();
        List<Image> images_to_upload = new ArrayList<Image>();
        for (Image img : images_orignal) {
            // Images already flagged as uploaded are left out, so a contribution retried after a
            // partial failure sends only the missing files.
            if (img.getWasUploaded() == false) {
                images_to_upload.add(img);
            }
        }
        int nbimages = images_to_upload.size();

        // With nothing to upload no latch is made and doInBackground goes straight to the POST.
        if (nbimages == 0) {
            return;
        } else {
            Image[] images = images_to_upload.toArray(new Image[nbimages]);
            try {
                // The latch count equals the number of upload tasks; each task gets the same
                // latch, and await below returns once it reaches zero.
                CountDownLatch doneSignal = new CountDownLatch(nbimages);
                for (int i = 0; i < nbimages; i++) {
                    Image img = images[i];
                    MUploadTask t = new MUploadTask(mContext, doneSignal, this, project);
                    // On API 11 and later a plain execute() uses a serial executor, where uploads
                    // could wait behind the task that is blocked awaiting them; the thread pool
                    // lets them run alongside it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
                    else
                        t.execute(img);
                }
                // Blocks this background thread until the latch reaches zero.
                doneSignal.await();
            } catch (Exception ex) {
                // Any exception here, including an interrupted wait, is only printed, so
                // doInBackground still posts unless error was set.
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        URL url;
        // Reads the determination captured when the task was built, not the observation's current
        // value.
        String name = this.name;
        String result = null;

        //already shared so no need to retry
        if (observation.getIsShared() == 1)
            return null;

        //if no author show nothing
        if (author.email == null || author.email.isEmpty()) {
            return null;
        }

        try {

            // No network means no uploads and a null result, which shows the error toast.
            if (ServiceHelper.hasConnexion(mContext) == false)
                return null;
            //upload the images not yet sent
            uploadImages();
            // A failed upload stops here, so the observation is not marked shared and can be sent again.
            if (error)
                return null;

            url = new URL(project.getContributionPostUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            JSONObject data = new JSONObject();
            try {
                data.put("taxon", name);
                // The manual-determination and manual-location flags are stored as ints; comparing
                // with 1 turns them into JSON booleans.
                data.put("taxa_user_set", (observation.getIsDeterminatedManually() == 1));
                data.put("app_version", observation.getAppVersion());
                data.put("date", observation.getContributionDateString());
                data.put("longitude", observation.getLongitude());
                data.put("latitude", observation.getLatitude());
                data.put("accuracy", observation.getAccuracy());
                data.put("locality", observation.getLocality());
                data.put("geo_user_set", (observation.getIsLocateddManually() == 1));
                // Android's org.json drops a key when put is given null, so unset names are left
                // out of the payload rather than sent as null.
                data.put("firstname", this.author.firstName);
                data.put("lastname", this.author.lastName);
                data.put("email", this.author.email);

                // The session key is added only when a session exists.
                if (observation.getSession() != null) {
                    data.put("session", observation.getSession());
                }

                // The two arrays run in parallel: index i of images_name and images_tag describes
                // the same image.
                JSONArray nameArray = new JSONArray();
                JSONArray tagArray = new JSONArray();
                for (int i = 0; i < observation.size(); i++) {
                    Image img = observation.get(i);
                    nameArray.put(img.getFilename());
                    tagArray.put(img.getType());
                }
                data.put("images_name", nameArray);
                data.put("images_tag", tagArray);

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }


            try {
                OutputStream out = urlConnection.getOutputStream();
                out.write(data.toString().getBytes("UTF-8"));
                out.flush();
                out.close();

                int statusCode = urlConnection.getResponseCode();
                // Any status other than 200 falls to the error branch, and the method then returns
                // null.
                if (statusCode == 200) {
                    // This string only has to be non-null to signal success to onPostExecute; the
                    // body itself is parsed from the input stream below.
                    result = urlConnection.getContent().toString();

                    InputStream content = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(content);
                    BufferedReader br = new BufferedReader(reader);

                    // The success body is read as a flat map of string to string, and only its
                    // "id" entry is used.
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().create();
                    Map<String, String> myMap = gson.fromJson(br, type);
                    String id = myMap.get("id");
                    //add some info to serial
                    try {

                        // Marking the observation shared makes the early return at the top of
                        // doInBackground skip it on later runs.
                        observation.setIsShared(1);
                        observation.setDetermination(name, project.getId());
                        // A missing or empty id leaves the stored contribution id as it was.
                        if (id != null && !id.isEmpty())
                            observation.setContribId(id);

                        //save modified serial
                        JsonHandler.saveQuery(mContext, observation);

                    } catch (Exception e) {
                        // A failure to update or save is only logged; result is still returned, so
                        // the user sees success.
                        Log.e("ValdeLor", e.toString());
                    }
                    return result;

                } else {
                    // For an error status the body is read from the error stream and parsed into
                    // BadRequest for the log.
                    InputStream content = urlConnection.getErrorStream();
                    InputStreamReader reader = new InputStreamReader(content);
                    BufferedReader br = new BufferedReader(reader);
                    Gson gson = new Gson();

                    BadRequest badRequest = gson.fromJson(br, BadRequest.class);
                    Log.i("ValdeLor", project.getContributionPostUrl() + "\n"
                            + badRequest.code + " : " + badRequest.message);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting also closes the response streams the readers wrap.
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(String result) {

        // Nothing is shown if the dialog was already closed.
        if (dialog != null && dialog.isShowing()) {

            if (result != null && !error) {
                dialog.setMessage(mContext.getString(R.string.contribution_recorded));
                // Shadows the field with a final local so the anonymous Runnable can capture it.
                final Dialog dialog = this.dialog;
                // Created in onPostExecute, which runs on the main thread, so the Runnable also
                // runs there.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onContributionCompleted();
                    }
                };
                // The success text stays visible for Config.ALERT_DELAY before the dialog closes
                // and the listener is called.
                handler.postDelayed(runnable, Config.ALERT_DELAY);
            } else {
                // Every failure path, from an already shared observation to a bad status, reaches
                // this same toast.
                this.dialog.cancel();
                Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setError() {
        error = true;
    }

}
