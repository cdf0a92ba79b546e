package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps callback of the same name (the maps library is not served here):
 * called once the stand-in map is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
