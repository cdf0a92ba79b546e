/*
 * Logs a user in and out through UserManager and checks what the session keeps, what it clears and
 * how missing fields are filled.
 */
package org.valdelor.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What login and logout keep and clear.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @BeforeClass
    public static void startServer() {
        stubserver.IdentificationServer.ensureStarted();
    }

    @Test
    public void logoutClearsTheSessionButKeepsTheLastLoginAndAMissingFirstNameFallsBack() {
        Context c = RuntimeEnvironment.getApplication();
        UserManager.login(c, "marie", "marie@example.org", "Marie", "marie", new String[]{"ROLE_DEV"}, "t1");
        // The ROLE_DEV role alone makes the user an admin.
        assertTrue(UserManager.getIsAdmin(c));
        // The environment is moved to TEST_ENV so the test can check that logging out resets it.
        ProjectManager.setEnv(c, ProjectManager.TEST_ENV);

        UserManager.logout(c);
        assertFalse(UserManager.isLogged(c));
        assertFalse(UserManager.getIsAdmin(c));
        assertEquals("", UserManager.getName(c));
        assertEquals("", UserManager.getEmail(c));
        // Logging out puts the environment back to production.
        assertEquals(ProjectManager.PROD_ENV, ProjectManager.getEnv(c));
        // The last used login outlives the logout.
        assertEquals("marie", UserManager.getLastUsedLogin(c));

        // No first name: the user name stands in, so the user counts as logged; no roles: no admin.
        UserManager.login(c, "paul", "paul@example.org", null, "paul", null, "t2");
        assertTrue(UserManager.isLogged(c));
        assertEquals("paul", UserManager.getFirstName(c));
        assertFalse(UserManager.getIsAdmin(c));
    }
}
