package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps camera update (the maps library is not served here): carries
 * nothing, as the stand-in map has no camera.
 */
public final class CameraUpdate {

    CameraUpdate() {
    }
}
