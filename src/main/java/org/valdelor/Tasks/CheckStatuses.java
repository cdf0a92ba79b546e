/*
 * Checks network availability in the background and reports a status string to a listener on the
 * UI thread. The string is empty when a connection exists and is otherwise the localized
 * network-not-available text, so an empty string means no problem.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;

public class CheckStatuses extends AsyncTask<Integer, Integer, String> {

    private Context context;
    private CheckStatusesListener listener;

    public interface CheckStatusesListener {
        public void onStatusLoaded(String status);
    }

    public CheckStatuses(Context _context, CheckStatusesListener _listener) {
        this.context = _context;
        this.listener = _listener;
    }

    @Override
    protected String doInBackground(Integer... params) {
        String status = "";
        if (! ServiceHelper.hasConnexion(this.context)) {
            status = this.context.getString(R.string.network_not_available);
        }
        return status;
    }

    @Override
    protected void onPostExecute(String status) {
        if (this.listener != null) {
            this.listener.onStatusLoaded(status);
        }
    }
}
