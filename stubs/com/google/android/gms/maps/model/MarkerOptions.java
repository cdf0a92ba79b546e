package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker options (the maps library is not served here): only the
 * marker's position.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
