package org.valdelor.Interfaces;

import org.valdelor.Models.Observation;

/**
 * The boolean in updateName is true for a name taken from the identification results and false
 * for one the user typed; the one in updateLocality is true for a place the user entered.
 */
public interface ObservationListener {
    void contribute();
    void updateLocality(String locality, double lat, double lng, boolean isManual);
    void updateObs(Observation obs);
    void updateName(String name, boolean auto);
}
