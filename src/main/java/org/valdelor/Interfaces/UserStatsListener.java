/*
 * A single callback that is handed a UserStats object.
 */
package org.valdelor.Interfaces;

import org.valdelor.Models.UserStats;

public interface UserStatsListener {
    void onGetUserStats(UserStats user_stat);
}
