/*
 * Loads the project list on a background thread and passes it to the activity only when at least
 * one project was returned; a null or empty result leaves the activity untouched.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.valdelor.Interfaces.ManageProjectsInterface;
import org.valdelor.Managers.ProjectManager;
import org.valdelor.Models.Project;

public class GetProjectsTask extends AsyncTask<Integer, Integer, List<Project>> {

    private Context context;
    private ManageProjectsInterface activity;

    public GetProjectsTask(Context context,
                           ManageProjectsInterface activity) {

        this.context = context;
        this.activity = activity;
    }

    @Override
    protected List<Project> doInBackground(Integer... params) {

        // The whole load happens in ProjectManager; this task only moves it off the UI thread.
        return ProjectManager.getProjectsList(context);
    }

    @Override
    protected void onPostExecute(List<Project> projects) {
        if (projects != null && projects.isEmpty() == false)
            activity.updateProjects(projects);
    }

}
