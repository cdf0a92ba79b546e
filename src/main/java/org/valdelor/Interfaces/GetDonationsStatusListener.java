/*
 * A single callback that is handed the loaded DonationsStatus.
 */
package org.valdelor.Interfaces;

import org.valdelor.Models.DonationsStatus;

public interface GetDonationsStatusListener {
    void onDonationsStatusLoaded(DonationsStatus donationsStatus);
}
