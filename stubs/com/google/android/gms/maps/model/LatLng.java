package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps position of the same name (the maps library is not served here):
 * latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
