/*
 * Holds shared constants: preference names and keys, JSON file names, image size and compression
 * settings, role names, text paths, a contact address and the API and status URLs. Apart from
 * SERVER, each value is a fixed literal. SERVER is read from a system property, and it picks the
 * test and production API roots and the status URL.
 */
package org.valdelor.Config;

public class Config {

    public static final String VALDELOR_EXCEPTION = "ValdeLor";

    public static final String VALDELOR_DIRECTORY = "Pl@ntNet";

    public static final String SHARED_PREF_COUNT = "PNETCount";
    public static final String SHARED_PREF_SPECIES = "PNETSpecies";
    public static final String SHARED_PREF_TS = "PNETTimeStamps";
    public static final String SHARED_PREF_USER = "PNETUser";
    public static final String SHARED_PREF_TUTO = "PNETTuto";
    public static final String SHARED_PREF_DONATIONS = "PNETDonations";
    public static final String DONATIONS_WAS_CLICKED = "donationsClicked";

    public static final String SPECIES_JSON_FILE_NAME = "species_json.txt";

    public static final String OBSERVATIONS_JSON_FILE_NAME = "observations_json.txt";

    public static final String PROJECTS_JSON_FILE_NAME = "species_json.txt";

    public static final int MAX_IMAGE_SIZE = 600;
    public static final int MAX_IMAGE_SIZE_V2 = 900;
    public static final int IMAGE_COMPRESS_QUALITY = 72;

    public static final String IMAGES_COUNT_KEY = "imagesCount";
    public static final String SPECIES_COUNT_KEY = "speciesCount";

    /**
     * Role names held as an array, for code that checks whether a user's role is in the list.
     */
    public static final String[] ROLES_CHANGE_DATA_BASE = {
        "ROLE_MADMIN",
        "ROLE_DEV"
    };

    public static final String USER_EMAIL_KEY = "user_email";
    public static final String USER_NAME_KEY = "user_username";
    public static final String USER_FIRST_NAME_KEY = "user_firstname";
    public static final String USER_TOKEN_KEY = "user_token";
    public static final String USER_IS_ADMIN_KEY = "user_isAdmin";
    public static final String USER_LAST_USED_LOGIN = "user_lastUsedLogin";

    public static final String LAST_SPECIES_KEY_KEY = "lastSpeciesKey";
    public static final String LAST_GET_PROJECT_KEY = "lastGetProject";

    public static final String LAST_ASK_GPS_KEY = "lastAskGPS";

    public static final String AUTO_SELECT_PROJECT_KEY = "AutoSelectProject";

    public static final String TUTO_WAS_DISPLAY = "tutoDisplay";

    public static final String AUTO_SEARCH = "auto_search";

    public static final int ALERT_DELAY = 2000;

    /**
     * These three paths have no leading slash.
     */
    public static final String ABOUT_TERMS = "about/terms";
    public static final String ABOUT_CREDITS = "about/credits";
    public static final String ABOUT_FLORISTIC = "about/floristic";
    public static final String VALDELOR_CONTACT = "contact@herbarium.example";

    /**
     * Test and production API roots. Both end in "/api" with no trailing slash. The system property
     * "valdelor.server" (for example "http://127.0.0.1:8080") points both at another server, as
     * SERVER/api and SERVER/test/api.
     */
    private static final String SERVER = System.getProperty("valdelor.server");
    public static final String TEST_WEB_URL = SERVER != null ? SERVER + "/test/api" : "https://identify-test.herbarium.example/api";
    public static final String PROD_WEB_URL = SERVER != null ? SERVER + "/api" : "https://identify.herbarium.example/api";

    /**
     * The service status file read when the messages API fails; "valdelor.server" points it there
     * too.
     */
    public static final String STATUS_URL = SERVER != null ? SERVER + "/mobile-status.json" : "http://status.example/mobile-status.json";
}
