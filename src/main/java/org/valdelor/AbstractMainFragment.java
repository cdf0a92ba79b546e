/*
 * Base for main-screen fragments, which must take a project list and selection; updateObs does
 * nothing unless overridden.
 */
package org.valdelor;

import android.support.v4.app.Fragment;

import java.util.List;

import org.valdelor.Models.Project;

public abstract class AbstractMainFragment extends Fragment {

    public abstract void updateProjects(List<Project> projects, Project selectedProject);

    public void updateObs(){

    }
}
