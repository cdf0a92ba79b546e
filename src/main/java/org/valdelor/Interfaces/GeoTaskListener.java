/*
 * A single no-argument callback, called once a geo task has completed.
 */
package org.valdelor.Interfaces;

public interface GeoTaskListener {
	void onGeoTaskCompleted();
}
