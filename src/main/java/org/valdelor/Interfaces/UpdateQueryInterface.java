/*
 * Two methods, each taking an Observation, for a rename dialog and a locality dialog.
 */
package org.valdelor.Interfaces;

import org.valdelor.Models.Observation;

public interface UpdateQueryInterface {
    void showRenameDialog(Observation obs);
    void showUpdateLocalityDialog(Observation obs);
}
