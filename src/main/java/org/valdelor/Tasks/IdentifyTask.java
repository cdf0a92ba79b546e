/*
 * Uploads each image of an observation in parallel and, once all uploads have finished, hands the
 * images to a MaestroTask that carries the query on. A progress dialog opens before the uploads.
 * Cancelling it cancels this task, each upload already added to muploadTasks and the MaestroTask
 * if one exists. doInBackground waits on a latch shared with the uploads, and setError sets a flag
 * checked afterwards. On success the observation is saved, the upload duration is sent to the
 * analytics tracker and the dialog is passed on to MaestroTask; otherwise the dialog is closed and
 * an aborted message is shown.
 */
package org.valdelor.Tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.valdelor.Interfaces.QueryListener;
import org.valdelor.Interfaces.UploadInterface;
import org.valdelor.Models.Image;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.ValdeLor;
import org.valdelor.R;
import org.valdelor.Utils.JsonHandler;

@SuppressWarnings("deprecation")
public class IdentifyTask extends AsyncTask<Image, Integer, Image[]> implements UploadInterface {
	private Context mContext;
	private final QueryListener listener;
	private Observation observation;
	private String preFilterFamily;
	private String preFilterGenus;
	private ProgressDialog dialog;
	// Filled on the background thread and read on the UI thread when the dialog is cancelled.
	private CopyOnWriteArrayList<MUploadTask> muploadTasks = new CopyOnWriteArrayList<MUploadTask>();
	/**
	 * Created in onPostExecute on the UI thread and kept so the dialog's cancel listener can stop
	 * it.
	 */
	private MaestroTask maestroTask = null;
	/**
	 * Taken in onPreExecute with System.nanoTime, used for the upload duration and passed on to
	 * MaestroTask.
	 */
	private long startTime;
	/**
	 * Set by setError; once true, onPostExecute does not start MaestroTask.
	 */
	private boolean error = false;
	private Activity activity;
	private Project project;
	
	public IdentifyTask(Activity activity, Context context, QueryListener listener, Observation observation, 
			String preFilterFamily, String preFilterGenus, Project _project) {
		this.activity = activity;
		mContext = context;
		this.listener = listener;
		this.observation = observation;
		this.observation.clean();
		this.preFilterFamily = preFilterFamily;
		this.preFilterGenus = preFilterGenus;
		this.project = _project;
		dialog = new ProgressDialog(mContext);
		dialog.setCanceledOnTouchOutside(false);
		final IdentifyTask task = this;
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancelled AsyncTask does not run onPostExecute, so no MaestroTask is started
				// after this.
				task.cancel(true);
				if (muploadTasks.size()>0) {
					for (MUploadTask t : muploadTasks) {
						t.cancel(true);
					}
				}
				if (maestroTask != null) {
					maestroTask.cancel(true);
				}
			}
		});
	}
	
	@Override
    protected void onPreExecute() {
        startTime = System.nanoTime();
        dialog.setMessage(mContext.getString(R.string.searching) + "...");
        dialog.show();
    }

	@Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected Image[] doInBackground(Image... images) {
    	int nbimages = images.length;
    	// No images means no uploads and a null result, which onPostExecute treats as aborted.
    	if (nbimages==0) {
    		return null;
    	}
    	else {
	    	// Upload and wait for the upload to be finished
	    	try {
		    	// The latch counts one per image, and await below returns only after the uploads
		    	// holding it have counted it down that many times.
		    	CountDownLatch doneSignal = new CountDownLatch(nbimages);
		    	for (int i=0; i<nbimages; i++) {
		    		Image img = images[i];
		    		// This task is passed to each upload as its UploadInterface, which is how
		    		// setError reaches the error flag.
		    		MUploadTask t = new MUploadTask(mContext,doneSignal,this,project);
		    		muploadTasks.add(t);
		    		// A cancel that came before the add missed this upload.
		    		if (isCancelled()) {
		    			t.cancel(true);
		    		}
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			// If SDK version is >= 11 (HONEYCOMBE) task are executed
		    			// on a single thread and you cannot parallelize them.
		    			// We thus need to use a special executor instead.
		    			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
		    		}
		    		else {
		    			t.execute(img);
		    		}
		    		
		    	}

		    	try {
		    		// Blocks this background thread until all uploads are done; an interrupt, such
		    		// as one from cancel(true), gives null.
		    		doneSignal.await();
		    		return images;
				} 
		    	catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    		return null;
	    	}
    	}
    }

    @Override
    protected void onPostExecute(Image[] images) {
    	
    	// Going on needs both a completed wait and no error reported through setError.
    	if (images != null && !error) {
    		// save observation for later use if obs was ok
    		try {
				JsonHandler.saveQuery(mContext,observation);
			} 
    		catch (Exception e) {
				e.printStackTrace();
			}
    		
    		try {
				DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
				ValdeLor application = ((ValdeLor) activity.getApplication());        
				Tracker tracker = application.getDefaultTracker();
				// Example: 2,345,000,000 ns elapsed gives 2345 ms and 2.345 s, formatted as "2.3";
				// non-alphanumeric characters become dots, so "1,234.5" is sent as "1.234.5s".
				long uploadElapsedTime = (long) ((System.nanoTime()-startTime)*1e-6);
				float uploadElapsedTimeSecond = uploadElapsedTime/1000f;
				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Duration")
				    .setAction("upload ("+observation.size()+"img)")
				    .setLabel(oneDigit.format(uploadElapsedTimeSecond).replaceAll("[^A-Za-z0-9]", ".")+"s")
				    .build());
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
	       	// The dialog is not dismissed on this path; MaestroTask receives it along with the
	       	// listener, the filters and the start time.
	       	maestroTask = new MaestroTask(activity,mContext,listener, dialog, observation, 
	       			preFilterFamily, preFilterGenus, project, startTime);
	   		maestroTask.execute(images);
    	}
    	else {
    		if (dialog.isShowing()) {
    			dialog.cancel();
    		}
    		// Shown for an empty, failed or interrupted upload wait and for an upload that called
    		// setError.
    		Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.query_aborded), Toast.LENGTH_SHORT).show(); 		
    	}
    }

	@Override
	public void setError() {
		// Can be called while the uploads run; onPostExecute reads the flag after the wait has
		// finished.
		error = true;
	}
}
