/*
 * A single callback that is handed a message when login completes.
 */
package org.valdelor.Interfaces;

public interface LoginListener {
	void onLoginCompleted(String msg);
}
