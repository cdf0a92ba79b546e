package org.valdelor;

import android.support.v7.app.AppCompatActivity;

import org.valdelor.Models.Project;

/**
 * An activity that works on one project; subclasses set it from their intent.
 */
public abstract class AbstractProjectActivity extends AppCompatActivity {

    protected Project project;

    public Project getProject() {
        return project;
    }
}
