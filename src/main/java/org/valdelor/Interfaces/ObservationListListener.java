/*
 * One method, deleteObs, which takes the Observation to delete.
 */
package org.valdelor.Interfaces;

import org.valdelor.Models.Observation;

public interface ObservationListListener {

    void deleteObs(Observation obs);

}
