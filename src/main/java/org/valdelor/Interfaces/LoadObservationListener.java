/*
 * onLoaded gets a GetObservationVotesTask.ObservationVotes; onFailed gets nothing.
 */
package org.valdelor.Interfaces;

import org.valdelor.Tasks.GetObservationVotesTask;

public interface LoadObservationListener {

    void onLoaded(GetObservationVotesTask.ObservationVotes observationVotes);
    void onFailed();

}
