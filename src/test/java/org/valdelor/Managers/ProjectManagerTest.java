/*
 * Checks that ProjectManager fetches the project list from the stub server and caches it under
 * both user email and environment. It also covers how the current project is saved and restored,
 * how a Project comes back from a Parcel, and which bases a project names.
 */
package org.valdelor.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valdelor.Models.Project;

/**
 * The project list's parsing and cache, and which bases a project names.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    /**
     * Root URL returned by the stub server; every base URL of a parsed project must start with it.
     */
    private static String root;

    @BeforeClass
    public static void startServer() {
        root = stubserver.IdentificationServer.ensureStarted();
    }

    @Test
    public void theListIsParsedAndCachedPerUserAndEnvironment() {
        Context context = RuntimeEnvironment.getApplication();
        // Fetching also writes the cache, which loadFromFile reads back below without another
        // request.
        List<Project> projects = ProjectManager.loadFromUrl(context, ProjectManager.PROD_ENV, "a@b.c");
        assertTrue(projects.size() > 1);
        Project first = projects.get(0);
        assertTrue(first.getBaseUrl().startsWith(root));
        assertFalse(first.getBases().isEmpty());
        assertFalse(first.getCircles().isEmpty());
        // Passed through a Parcel, as in an Intent, the project still covers its area.
        Parcel parcel = Parcel.obtain();
        first.writeToParcel(parcel, 0);
        // The read position is rewound so the project is read from the start of what was written.
        parcel.setDataPosition(0);
        Location paris = new Location("gps");
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        // Paris lies inside the circles of the first project, and this still holds after the round
        // trip.
        assertTrue(Project.CREATOR.createFromParcel(parcel).isLocationMatched(paris));

        List<Project> cached = ProjectManager.loadFromFile(context, ProjectManager.PROD_ENV, "a@b.c");
        assertEquals(projects, cached);
        assertEquals(first.getBases().keySet(), cached.get(0).getBases().keySet());
        // A different email or a different environment finds no cache, so both are part of the
        // cache key.
        assertNull(ProjectManager.loadFromFile(context, ProjectManager.PROD_ENV, "x@y.z"));
        assertNull(ProjectManager.loadFromFile(context, ProjectManager.TEST_ENV, "a@b.c"));

        // The test environment is another server root with its own list.
        List<Project> test = ProjectManager.loadFromUrl(context, ProjectManager.TEST_ENV, "a@b.c");
        assertFalse(test.isEmpty());
        assertFalse(projects.equals(test));
    }

    @Test
    public void nothingCachedAndNoServerGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        stubserver.IdentificationServer.setDown(true);
        try {
            // Gives null rather than an empty list when there is neither a cache nor a server.
            assertNull(ProjectManager.getProjectsList(context));
        } finally {
            stubserver.IdentificationServer.setDown(false);
        }
    }

    @Test
    public void theCurrentProjectIsSavedWholeAndANullChangesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is chosen at the start of the test.
        assertNull(ProjectManager.getCurrentProject(context));
        // A null user email is accepted when fetching.
        Project project = ProjectManager.loadFromUrl(context, ProjectManager.PROD_ENV, null).get(1);
        ProjectManager.saveCurrentProject(context, project);
        // Saving null keeps the project saved just before it.
        ProjectManager.saveCurrentProject(context, null);
        // getCurrentProjectName returns the project's id.
        assertEquals(project.getId(), ProjectManager.getCurrentProjectName(context));
        assertEquals(project.getBases().keySet(), ProjectManager.getCurrentProject(context).getBases().keySet());
    }

    @Test
    public void onlyEnabledBasesAreNamed() {
        Project defaults = new Project();
        Project two = new Project("x", "y");
        // Two bases are copied from the defaults of a new Project. Only "leaf" is named, so with a
        // single name the separator never appears.
        two.getBases().put("leaf", defaults.getBases().get("leaf"));
        two.getBases().put("habit", defaults.getBases().get("habit"));
        assertEquals("Leaf", two.implodeBases(RuntimeEnvironment.getApplication(), ", "));
    }
}
