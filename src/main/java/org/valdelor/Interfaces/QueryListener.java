/*
 * A single callback that gets QResults, a URL string and a push flag.
 */
package org.valdelor.Interfaces;

import org.valdelor.Models.QResults;

public interface QueryListener {
	void onQueryCompleted(QResults qResults, String url, boolean push);
}
