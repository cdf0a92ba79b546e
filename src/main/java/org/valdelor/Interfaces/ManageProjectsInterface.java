package org.valdelor.Interfaces;

import java.util.List;

import org.valdelor.Models.Project;

/**
 * createAutoSelectBuilder offers the project chosen by location; selectProject makes any project
 * the current one; updateProjects replaces the list.
 */
public interface ManageProjectsInterface {
    void createAutoSelectBuilder(Project autoSelectedProject);
    void selectProject(Project project);
    void updateProjects(List<Project> projects);
}
