/*
 * updatingEnd reports success along with a new start string; setNoMoreData takes no arguments.
 */
package org.valdelor.Interfaces;

public interface UpdatableInterface {
    public void updatingEnd(boolean success, String newStart);
    public void setNoMoreData();
}
