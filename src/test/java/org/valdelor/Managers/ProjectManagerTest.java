package org.valdelor.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valdelor.Models.Project;

/**
 * The project list's parsing and cache, and Project's URL builders.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    private static String root;

    @BeforeClass
    public static void startServer() {
        root = stubserver.IdentificationServer.ensureStarted();
    }

    @Test
    public void theListIsParsedAndCachedPerUserAndEnvironment() {
        Context context = RuntimeEnvironment.getApplication();
        List<Project> projects = ProjectManager.loadFromUrl(context, ProjectManager.PROD_ENV, "a@b.c");
        assertTrue(projects.size() > 1);
        Project first = projects.get(0);
        assertTrue(first.getBaseUrl().startsWith(root));
        assertFalse(first.getBases().isEmpty());
        assertFalse(first.getCircles().isEmpty());

        List<Project> cached = ProjectManager.loadFromFile(context, ProjectManager.PROD_ENV, "a@b.c");
        assertEquals(projects, cached);
        assertEquals(first.getBases().keySet(), cached.get(0).getBases().keySet());
        assertNull(ProjectManager.loadFromFile(context, ProjectManager.PROD_ENV, "x@y.z"));
        assertNull(ProjectManager.loadFromFile(context, ProjectManager.TEST_ENV, "a@b.c"));

        // The test environment is another server root with its own list.
        List<Project> test = ProjectManager.loadFromUrl(context, ProjectManager.TEST_ENV, "a@b.c");
        assertFalse(test.isEmpty());
        assertFalse(projects.equals(test));
    }

    @Test
    public void aFailedDownloadKeepsTheCacheAndNothingAtAllGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        stubserver.IdentificationServer.setDown(true);
        try {
            assertNull(ProjectManager.getProjectsList(context));
        } finally {
            stubserver.IdentificationServer.setDown(false);
        }
        List<Project> online = ProjectManager.getProjectsList(context);
        stubserver.IdentificationServer.setDown(true);
        try {
            assertTrue(ProjectManager.loadFromUrl(context, ProjectManager.PROD_ENV, UserManager.getEmail(context)).isEmpty());
            assertEquals(online, ProjectManager.getProjectsList(context));
        } finally {
            stubserver.IdentificationServer.setDown(false);
        }
    }

    @Test
    public void theCurrentProjectIsSavedWholeAndANullChangesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ProjectManager.getCurrentProject(context));
        Project project = ProjectManager.loadFromUrl(context, ProjectManager.PROD_ENV, null).get(1);
        ProjectManager.saveCurrentProject(context, project);
        ProjectManager.saveCurrentProject(context, null);
        assertEquals(project.getId(), ProjectManager.getCurrentProjectName(context));
        assertEquals(project.getBases().keySet(), ProjectManager.getCurrentProject(context).getBases().keySet());
    }

    @Test
    public void urlBuildersAndParcel() throws Exception {
        Project p = new Project("flora", "https://h/api");
        assertEquals("https://h/api/project/flora/identify", p.getIdentificationUrl());
        assertEquals("https://h/api/vote/o1/i1/%24q?val=3", p.getPostQualityVoteUrl("o1", "i1", "3"));
        assertEquals("https://h/api/vote/o1/obs/%24name?val=Bellis+perennis", p.getPostNameVoteUrl("o1", "Bellis perennis"));
        assertEquals("https://h/api/vote/o1/i1/%24tag?val=leaf", p.getPostOrganVoteUrl("o1", "i1", "leaf"));
        assertEquals("https://h/api/project/flora/get_species_details/Bellis%20perennis/fr", p.getTaxonDetailsUrl("fr", "Bellis perennis"));
        assertEquals("https://h/api/project/flora/contrib/feed/en/20", p.getLastContributionsListUrl("en", "20"));
        assertEquals("https://h/api/mupload", p.getUploadPostUrl());
        assertEquals("https://h/api/tags/leaf.png", p.getTagIconUrl("leaf"));

        Project defaults = new Project();
        Parcel parcel = Parcel.obtain();
        defaults.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Project back = Project.CREATOR.createFromParcel(parcel);
        assertEquals(5, back.getBasesCount());
        assertTrue(back.getBases().get("leaf").getIsEnabled());
        assertFalse(back.getBases().get("habit").getIsEnabled());
        // Only enabled bases are named.
        Project two = new Project("x", "y");
        two.getBases().put("leaf", back.getBases().get("leaf"));
        two.getBases().put("habit", back.getBases().get("habit"));
        assertEquals("Leaf", two.implodeBases(RuntimeEnvironment.getApplication(), ", "));
    }
}
