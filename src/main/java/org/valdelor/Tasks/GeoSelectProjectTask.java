/*
 * Picks, off the UI thread, the project that best fits the device's current location and hands it
 * to the activity. For each project it takes the biggest circle of that project containing the
 * location, then keeps the project whose such circle is the smallest of all. The activity receives
 * null when nothing matches or the location is unknown.
 */
package org.valdelor.Tasks;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.valdelor.Interfaces.ManageProjectsInterface;
import org.valdelor.Models.Circle;
import org.valdelor.Models.Project;
import org.valdelor.Utils.FusedLocationService;

public class GeoSelectProjectTask extends AsyncTask<Integer, Integer, Project> {

    private ManageProjectsInterface activity;
    private FusedLocationService locationService;
    private List<Project> projects;

    public GeoSelectProjectTask(ManageProjectsInterface activity,
                                FusedLocationService locationService,
                                List<Project> projects) {
        this.activity = activity;
        this.projects = projects;
        this.locationService = locationService;
    }

    @Override
    protected Project doInBackground(Integer... params) {

        Project project = null;
        try {

            Location location = locationService.getLocation();
            // A null location or an empty or null project list gives null, which still reaches
            // createAutoSelectBuilder.
            if (location == null || projects == null || projects.isEmpty()) {
                return null;
            }

            Circle currentCircle = null;
            for (Project proj : projects) {
                Circle matchedCircle = proj.getBiggestMatchedCircle(location);
                if (matchedCircle != null) {

                    // A project replaces the current pick only when its circle is smaller, so on
                    // equal sizes the earlier project in the list wins.
                    if (currentCircle == null
                            || currentCircle.isLargerThan(matchedCircle)) {
                        project = proj;
                        currentCircle = matchedCircle;
                    }
                }
            }
            return project;

        } catch (Exception ex) {
            Log.e("ValdeLor", ex.toString());
        }
        return null;
    }


    @Override
    protected void onPostExecute(Project project) {
        // Called with a null project as well, so the activity must handle the no-match case.
        activity.createAutoSelectBuilder(project);
    }
}
