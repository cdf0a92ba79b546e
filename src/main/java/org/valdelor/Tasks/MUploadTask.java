/*
 * Uploads one image's local file as a multipart POST to the project's upload URL, and stores the
 * URLs the server returns on the Image. The task handles the first Image passed and counts down
 * the shared CountDownLatch once after its try block. Exceptions caught there therefore still
 * release a caller waiting for all uploads. Failures call UploadInterface.setError, and a null
 * result also shows a short upload_error toast on the UI thread. An image already marked as
 * uploaded skips the network and returns "sent".
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.valdelor.Interfaces.UploadInterface;
import org.valdelor.Models.Image;
import org.valdelor.Models.Project;
import org.valdelor.R;
import org.valdelor.Utils.MultipartUtility;

public class MUploadTask extends AsyncTask<Image, Integer, String> {

    private Context mContext;

    /**
     * Shared by a batch of uploads; each task counts it down once.
     */
    private CountDownLatch doneSignal;
    private UploadInterface parent;
    private Project project;

    public MUploadTask(Context context, CountDownLatch doneSignal, UploadInterface parent, Project project) {
        this.mContext = context;
        this.doneSignal = doneSignal;
        this.parent=parent;
        this.project=project;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected String doInBackground(Image... params) {

        String resp=null;
        try {
            // Only the first image is handled; further arguments are ignored.
            Image img = params[0];
            if(!img.getWasUploaded()) {
                // if image not uploaded yet
                File sourceFile = img.getLocalFile();

                try {
                    MultipartUtility multipart = new MultipartUtility(project.getUploadPostUrl(), "UTF-8");
                    // The form carries a fixed "name" field, the image's filename, and the file
                    // under "fileUpload".
                    multipart.addFormField("name", "uploadedFile");
                    multipart.addFormField("filename", img.getFilename());
                    multipart.addFilePart("fileUpload", sourceFile);

                    HttpURLConnection conn = multipart.execute();
                    int status = conn.getResponseCode();

                    // Only a 200 is parsed; any other status calls setError and leaves resp null.
                    if (status == HttpURLConnection.HTTP_OK) {
                        String json = multipart.finish();
                        // The reply must hold a "base" string and a "map" object keyed by the
                        // filename. A missing key throws JSONException, which is not an
                        // IOException, so the outer catch handles it.
                        JSONObject obj = new JSONObject(json);

                        // set urls
                        img.setUploadedUrl(obj.getString("base"), img.getFilename(), obj.getJSONObject("map").getString(img.getFilename()));
                        // "ok" and "sent" both mean success to onPostExecute, which acts only on
                        // null.
                        resp = "ok";

                    } else {
                        parent.setError();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("ValdeLor", e.toString());
                    parent.setError();
                }

            } else {
                Log.i("ValdeLor", "Already sent: " + img.getUploadedURL());
                resp = "sent";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ValdeLor", e.toString());
            // resp stays null on this path, so onPostExecute also reports the failure.
            parent.setError();
        }

        // Placed after both catch blocks, so a failed upload still releases the waiters.
        doneSignal.countDown();
        return resp;
    }

    @Override
    protected void onPostExecute(String serverResponse) {
        // null is the result of every failure path; the toast uses the application context.
        if(serverResponse == null) {
            parent.setError();
            Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.upload_error), Toast.LENGTH_SHORT).show();
        }
    }
}
