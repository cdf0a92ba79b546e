/*
 * A single callback that gets a message plus the email and password used.
 */
package org.valdelor.Interfaces;

public interface RegisterListener {
	void onRegisterCompleted(String msg, String email, String password);
}
