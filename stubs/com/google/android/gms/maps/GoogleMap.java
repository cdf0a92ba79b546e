package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Google Maps map object (the maps library is not served here): it draws no map;
 * each marker added is written as "Marker: lat, lng" into the text view that SupportMapFragment
 * shows, and camera moves are ignored.
 */
public class GoogleMap {

    final TextView view;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(TextView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        view.append((view.length() > 0 ? "\n" : "") + "Marker: " + options.getPosition().latitude
                + ", " + options.getPosition().longitude);
    }

    public void moveCamera(CameraUpdate update) {
    }
}
