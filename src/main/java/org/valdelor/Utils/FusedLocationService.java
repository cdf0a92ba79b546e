package org.valdelor.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * The device position from the platform's LocationManager: updates from the GPS and network
 * providers while started, and the providers' last known positions. getLocation gives the newest.
 */
public class FusedLocationService implements LocationListener {

    private static final long MIN_UPDATE_TIME = 5000;

    private Context context;
    private LocationManager locationManager;
    private volatile Location location;

    public FusedLocationService(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts updates from the enabled GPS and network providers. Without a location permission
     * nothing is started.
     */
    public void onStart() {
        if (locationManager == null || !hasPermission()) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.e("ValdeLor", e.toString());
        }
    }

    public void onStop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The newest position among the last update received and the providers' last known ones, or
     * null when there is none.
     */
    public Location getLocation() {
        Location best = location;
        if (locationManager != null && hasPermission()) {
            try {
                for (String provider : locationManager.getProviders(true)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                }
            } catch (SecurityException e) {
                Log.e("ValdeLor", e.toString());
            }
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location l) {
        location = l;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
