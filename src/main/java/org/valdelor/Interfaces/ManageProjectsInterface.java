package org.valdelor.Interfaces;

import java.util.List;

import org.valdelor.Models.Project;

/**
 * Both selection methods take the auto-selected project; updateProjects replaces the list.
 */
public interface ManageProjectsInterface {
    void createAutoSelectBuilder(Project autoSelectedProject);
    void selectProject(Project autoSelectedProject);
    void updateProjects(List<Project> projects);
}
