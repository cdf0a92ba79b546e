/*
 * A single no-argument callback, called once a contribution has completed.
 */
package org.valdelor.Interfaces;

public interface ContributionListener {
    void onContributionCompleted();
}
