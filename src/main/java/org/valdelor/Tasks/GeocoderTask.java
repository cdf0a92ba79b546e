/*
 * Reverse-geocodes each given observation's coordinates into an Address, stores it on the
 * observation and notifies a listener when done. The localities are joined into a result string,
 * but onPostExecute ignores it and only signals completion.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

import org.valdelor.Interfaces.GeoTaskListener;
import org.valdelor.Models.Observation;

public class GeocoderTask extends AsyncTask<Observation, Integer, String> {

    private Context mContext;
    private GeoTaskListener listener;

    public GeocoderTask(Context context, GeoTaskListener listener) {
        mContext = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected String doInBackground(Observation... queries) {

        String res = "";
        try {
            Geocoder g = new Geocoder(mContext, Locale.getDefault());
            for (Observation query : queries) {
                try {
                    // A latitude of exactly 0 is taken as no position, so that observation is
                    // skipped even if its longitude is set.
                    if (query.getLatitude() != 0) {
                        // Asks for at most one address, so the first entry is the only candidate.
                        List<Address> adresses = g.getFromLocation(query.getLatitude(), query.getLongitude(), 1);
                        if (adresses.size() > 0) {
                            Address ad = adresses.get(0);
                            // The observation is changed in place; the listener is expected to
                            // read the updated observations.
                            query.setAdress(ad);
                            if (ad != null)
                                res += ad.getLocality() + " ";
                        }
                    }
                } catch (Exception ex) {
                    // Each observation has its own try, so one geocoder failure does not stop the
                    // rest.
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    @Override
    protected void onPostExecute(String result) {
        // Called whether or not any address was found.
        listener.onGeoTaskCompleted();
    }
}
