/*
 * A single no-argument callback, called when a task has completed.
 */
package org.valdelor.Interfaces;

public interface TaskListener {
    void onTaskCompleted();
}
