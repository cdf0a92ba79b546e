package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UI settings (the maps library is not served here): accepts the
 * settings and has no map to apply them to.
 */
public class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
