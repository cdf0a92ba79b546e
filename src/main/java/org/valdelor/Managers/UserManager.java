/*
 * Stores the signed-in user's identity in the "PNETUser" SharedPreferences file and builds server
 * endpoint URLs by joining a caller-supplied base URL, a "/" and a fixed path. login always calls
 * logout first, so earlier values are overwritten, and the project environment is reset on every
 * login as well as every logout. The getters and isLogged read the same keys back, returning an
 * empty string or false when nothing was stored.
 */
package org.valdelor.Managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.valdelor.Config.Config;

public class UserManager {
    // server api parameters
    private static String ADMIN_TOKEN = "security/token/create";
    public static String ADMIN_TOKEN_PARAMS = "_username=smart_admin&_password=YOUR_ADMIN_PASSWORD";
    /**
     * The trailing "?" lets callers append query parameters directly to the URL from
     * getUserTokenUrl.
     */
    private static String USER_TOKEN = "security/token/create?";
    private static String USERS_API = "api/users";
    /**
     * The trailing "/" lets a further path segment be appended directly to the URL from
     * getUserContributionsUrl.
     */
    private static String USER_CONTIBUTIONS = "contributions/user/";
    private static String USER_STATS = "contributions/user_stats";

    public static String getAdminTokenUrl(String baseUrl) {return baseUrl + "/" + ADMIN_TOKEN;}

    public static String getUserTokenUrl(String baseUrl) {return baseUrl + "/" + USER_TOKEN;}

    public static String getUsersApiUrl(String baseUrl) {return baseUrl + "/" + USERS_API;}

    public static String getUserContributionsUrl(String baseUrl) {return baseUrl + "/" + USER_CONTIBUTIONS;}

    public static String getUserStatsUrl(String baseUrl) {return baseUrl + "/" + USER_STATS;}

    /**
     * Blanks the identity fields and the token and clears the admin flag, which makes isLogged
     * return false. user_lastUsedLogin is left in place, so getLastUsedLogin still returns the
     * previous login.
     */
    public static void logout(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_username", "");
        editor.putString("user_email", "");
        editor.putString("user_firstname", "");
        editor.putString("user_token", "");
        editor.putBoolean("user_isAdmin", false);
        editor.commit();
        ProjectManager.setEnv(c, 0);
    }

    /**
     * Admin status is the intersection of userRoles with Config.ROLES_CHANGE_DATA_BASE. Roles
     * {"editor","viewer"} against config {"editor"} leave {"editor"}, so isAdmin is true. Null or
     * empty roles, or a null config array, leave it false. The method always returns true.
     */
    public static boolean login(Context c, String user_name, String user_email, String firstName, String lastUserName, String[] userRoles, String token) {
        logout(c);
        // A null or empty first name is replaced by the username, so isLogged, which needs a
        // non-empty first name, passes whenever the username and email are non-empty.
        if(firstName == null || firstName.length() == 0){
            firstName = user_name;
        }
        boolean isAdmin = false;
        if(userRoles != null && userRoles.length > 0 && Config.ROLES_CHANGE_DATA_BASE != null) {
            Set<String> adminRoles = new HashSet<>(Arrays.asList(Config.ROLES_CHANGE_DATA_BASE));
            Set<String> roles = new HashSet<>(Arrays.asList(userRoles));
            adminRoles.retainAll(roles);
            if(adminRoles.size()>0) {
                isAdmin = true;
            }
        }

        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_username", user_name);
        editor.putString("user_email", user_email);
        editor.putString("user_firstname", firstName);
        editor.putString("user_lastUsedLogin", lastUserName);
        editor.putBoolean("user_isAdmin", isAdmin);
        editor.putString("user_token", token);
        editor.commit();
        return true;
    }

    public static boolean isLogged(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        String user_name =  pref.getString("user_username", "");
        String user_email =  pref.getString("user_email", "");
        String user_firstname =  pref.getString("user_firstname", "");
        // The token is not checked; only username, email and first name must be non-empty.
        return user_name.length() > 0 && user_email.length() > 0  && user_firstname.length() > 0;
    }

    public static String getLastUsedLogin(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        return pref.getString("user_lastUsedLogin", "");
    }

    public static String getName(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        return pref.getString("user_username", "");
    }

    public static String getToken(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        return pref.getString("user_token", "");
    }

    public static String getEmail(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        return pref.getString("user_email", "");
    }

    public static String getFirstName(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        return pref.getString("user_firstname", "");
    }

    public static boolean getIsAdmin(Context c) {
        SharedPreferences pref = c.getSharedPreferences("PNETUser", Context.MODE_PRIVATE);
        return pref.getBoolean("user_isAdmin", false);
    }

}
