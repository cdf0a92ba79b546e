package org.valdelor.Interfaces;

import org.valdelor.Models.Observation;

/**
 * The boolean in updateName marks whether the given name is scientific.
 */
public interface ObservationListener {
    void contribute();
    void updateLocality(String locality, double lat, double lng, boolean update);
    void updateObs(Observation obs);
    void updateName(String name, boolean scientific);
}
