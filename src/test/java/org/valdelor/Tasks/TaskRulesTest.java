/*
 * Checks how GeoSelectProjectTask and Project.getBiggestMatchedCircle treat circles around a
 * point. With no location known the task returns null. With one, it returns the project whose
 * largest circle holding the point is smallest, and a tie goes to the one listed first.
 */
package org.valdelor.Tasks;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valdelor.Models.Circle;
import org.valdelor.Models.Project;
import org.valdelor.Utils.FusedLocationService;

/**
 * Which project the position selects.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static Project project(String id, Circle... circles) {
        Project p = new Project(id, "u");
        p.setCircles(Arrays.asList(circles));
        return p;
    }

    @Test
    public void eachProjectCountsItsBiggestMatchTheBoundaryIsOutsideAndTiesKeepTheFirst() {
        Location here = at(43.1, 5.0);
        // The radius is the exact distance from the centre to here, about 11 km for 0.1° of
        // latitude, so the point lies on the edge; the null result shows that an edge point counts
        // as outside.
        Project edge = project("edge", new Circle(43.0, 5.0, (double) here.distanceTo(at(43.0, 5.0))));
        assertNull(edge.getBiggestMatchedCircle(here));
        // Its small circle holds the point too, but "wide" counts its 1000 km one.
        Project wide = project("wide", new Circle(43.0, 5.0, 20000d), new Circle(43.0, 5.0, 1000000d));
        Project first = project("first", new Circle(43.1, 5.0, 50000d));
        Project twin = project("twin", new Circle(43.1, 5.0, 50000d));
        List<Project> projects = Arrays.asList(edge, wide, first, twin);

        FusedLocationService location = new FusedLocationService(RuntimeEnvironment.getApplication());
        // doInBackground is called directly on the test thread; before onLocationChanged the
        // service has no location, and the task returns null.
        assertNull(new GeoSelectProjectTask(null, location, projects).doInBackground());
        location.onLocationChanged(here);
        // The largest matching circles are 1000 km for wide and 50 km for first and twin. first
        // wins, so the smallest of these wins, and the tie with twin goes to the earlier project
        // in the list.
        assertSame(first, new GeoSelectProjectTask(null, location, projects).doInBackground());
    }
}
