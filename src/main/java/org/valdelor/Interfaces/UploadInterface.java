/*
 * A single method, setError, that takes no arguments and returns nothing.
 */
package org.valdelor.Interfaces;

public interface UploadInterface {
    public void setError();
}
