/*
 * Loads, caches and persists the list of projects and remembers the user's current project.
 * getProjectsList asks the server of the stored environment when a connection exists, converts the
 * JSON transfer objects into Project models, and writes them to a file named per email and
 * environment. When the download yields nothing, it reads that file instead. The environment
 * choice and the current project id live in one private SharedPreferences file, and the whole
 * current project, serialized with Gson, lives in a second one.
 */
package org.valdelor.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.valdelor.Config.Config;
import org.valdelor.Models.Base;
import org.valdelor.Models.Circle;
import org.valdelor.Models.Project;
import org.valdelor.Utils.ServiceHelper;

public class ProjectManager {

    /**
     * These are the values stored under ENV_KEY. In getEnvUrl(int), every value except TEST_ENV
     * maps to the production URL.
     */
    public static final int PROD_ENV = 0;
    public static final int TEST_ENV = 1;
    private static String SHARED_PREF_PROJECT = "PNETProject";
    private static String ENV_KEY = "SERVER_ENV";
    private static String CURRENT_PROJECT_KEY = "currentProject";

    public static String getEnvUrl(Context context) {
        return getEnvUrl(getEnv(context));
    }

    public static String getEnvUrl(int env) {
        return env == TEST_ENV ? Config.TEST_WEB_URL : Config.PROD_WEB_URL;
    }

    /**
     * Returns PROD_ENV when nothing has been stored yet.
     */
    public static int getEnv(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_PROJECT, Context.MODE_PRIVATE);
        return settings.getInt(ENV_KEY, PROD_ENV);
    }

    /**
     * commit() writes synchronously, so a getEnv or load call made right afterwards already sees
     * the new value.
     */
    public static void setEnv(Context context, int ENV) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_PROJECT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(ENV_KEY, ENV);
        editor.commit();
    }

    /**
     * Returns the project id written by saveCurrentProject, not a display name, or an empty string
     * when none has been saved.
     */
    public static String getCurrentProjectName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_PROJECT, Context.MODE_PRIVATE);
        return settings.getString(CURRENT_PROJECT_KEY, "");
    }

    /**
     * Reads the JSON stored under SHARED_PREF_PROJECT_OBJECT in the preference file of the same
     * name and rebuilds the Project with Gson. Returns null when nothing has been saved.
     */
    public static Project getCurrentProject(Context context) {
        Project project = null;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_PROJECT_OBJECT, Context.MODE_PRIVATE);
        String json = sharedPref.getString(SHARED_PREF_PROJECT_OBJECT, "");

        if (!json.equals("")) {
            Gson gson = new Gson();
            project = gson.fromJson(json,Project.class);
        }
        return project;
    }

    /**
     * Writes the id and the object JSON in two separate commits to two files, and does nothing for
     * a null project. A serialization failure is only logged, so the id can change while the
     * stored object remains the previous project.
     */
    public static void saveCurrentProject(Context context, Project project) {
        if (project != null) {
            String name = project.getId();
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_PROJECT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(CURRENT_PROJECT_KEY, name);
            editor.commit();

            try {
                SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_PROJECT_OBJECT, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPref.edit();
                Gson gson = new Gson();

                String json = gson.toJson(project);
                edit.putString(SHARED_PREF_PROJECT_OBJECT, json);
                edit.commit();
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }
        }
    }

    /**
     * The file name joins email and environment, so each user and server keep their own cache. For
     * example, email "x" with env 1 gives "x_1_species_json.txt", and a null email yields the
     * prefix "null". Wrapping the list in ProjectList gives the JSON a top-level projects field
     * for loadFromFile to read back.
     */
    public static void saveToFile(List<Project> projects, Context context, int env, String email) {

        String filename = email + "_" + env + "_species_json.txt";
        String json;
        Gson gson = new Gson();
        ProjectList projectList = new ProjectList();
        projectList.projects = projects;

        json = gson.toJson(projectList);
        try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // getBytes() uses the default charset, which is also what the InputStreamReader in
            // loadFromFile uses.
            outputStream.write(json.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }
    }

    /**
     * Reads the cache that saveToFile wrote for the same email and environment. Lines are joined
     * without separators, which does not alter JSON values. Returns null when the file is missing
     * or cannot be parsed, because the exception is logged and projects stays null.
     */
    public static List<Project> loadFromFile(Context context, int ENV, String email) {
        ProjectList projects = null;
        String filename = email + "_" + ENV + "_species_json.txt";

        try (FileInputStream fis = context.openFileInput(filename)) {
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();
            Gson gson = new Gson();
            projects = gson.fromJson(json, ProjectList.class);
        } catch (Exception e) {
            Log.e("ValdeLor", e.toString());
        }

        return projects != null ? projects.projects : null;
    }


    /**
     * Requests getProjects for the device language from the environment's base URL, adding the
     * URL-encoded email as a query parameter when one is given. For example, TEST_ENV, language
     * "fr" and email "x" give TEST_WEB_URL + "/getProjects/fr?email=x". The method never returns
     * null: on a non-200 status or any exception, the list stays empty and the cache file is left
     * untouched.
     */
    public static List<Project> loadFromUrl(Context context, int ENV, String email) {

        List<Project> projects = new ArrayList<>();

        String lang = Locale.getDefault().getLanguage();
        String urlString = getEnvUrl(ENV) + "/getProjects/" + lang;

        if (email != null) {
            urlString += "?email=" + Uri.encode(email);
        }

        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(10000);

            // The access-token header is sent only for a non-empty token, so requests without a
            // login still go out.
            String token = UserManager.getToken(context);
            if(token.length()>0){
                urlConnection.setRequestProperty ("x-access-token",token);
            }

            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream content = urlConnection.getInputStream();
                Reader reader = new InputStreamReader(content);
                BufferedReader br = new BufferedReader(reader);
                GsonBuilder builder = new GsonBuilder();

                ProjectsJSON projs = builder.create().fromJson(br, ProjectsJSON.class);
                if (projs != null) {
                    projects.addAll(ProjectsJSONToProjectsList(projs));
					// Every project receives the response's top-level categories list, when the
					// response includes one.
					if (projs.categories != null) {
						for (Project p : projects) {
							p.setCategories(projs.categories);
						}
					}
                }

                br.close();
                urlConnection.disconnect();
                // Reached only after a 200 response. An empty parsed result is written as well,
                // replacing the earlier cache.
                saveToFile(projects, context, ENV, email);
            } else {
                Log.e("ValdeLor", urlString);
                Log.e("ValdeLor", String.valueOf(statusCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ValdeLor", e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return projects;
    }

    /**
     * When online, the server result is used unless it is empty. When offline, or when the
     * download is empty, the cache for the same email and environment is used. Returns null when
     * neither source yields a usable list.
     */
    public static List<Project> getProjectsList(Context context){
        String email = UserManager.getEmail(context);
        int env = getEnv(context);
        List<Project> projects = null;

        if (ServiceHelper.hasConnexion(context)) {
            projects = loadFromUrl(context, env, email);
        }
        if (projects == null || projects.size()==0) {
            projects = loadFromFile(context, env, email);
        }
        return projects;
    }

    /**
     * Converts each ProjectJSON into a Project and replaces a null description with "". stats and
     * bases are dereferenced without null checks, so a project lacking either throws; loadFromUrl
     * catches that and returns its still-empty list. Circles, per-project category keys and
     * partners are set only when present and non-empty.
     */
    private static List<Project> ProjectsJSONToProjectsList(ProjectsJSON projs) {
        List<Project> projects = new ArrayList<>();

        for (ProjectJSON p : projs.projects) {
            if(p.description == null){
                p.description = "";
            }
            Project project = new Project(p.name, p.description, p.urlBase, p.id, p.stats.imagesNumber, p.stats.speciesNumber, p.stats.indexKey);


            if(!p.bases.isEmpty()){
                Map<String, Base> bases = new HashMap<>();

                // Copies each base under the same key it had in the JSON map.
                for (Map.Entry<String, BaseJSON> entry : p.bases.entrySet())
                {
                    Base base = new Base(entry.getValue().id, entry.getValue().name, entry.getValue().identification);
                    String key = entry.getKey();
                    bases.put(key, base);
                }
                project.setBases(bases);
            }

            if(p.circles != null && !p.circles.isEmpty()){
                List<Circle> circles = new ArrayList<>();
                for (CircleJSON c : p.circles) {
                    Circle circle = new Circle(c.lat, c.lon, c.radius);
                    circles.add(circle);
                }
                project.setCircles(circles);
            }

            if(p.categories != null && !p.categories.isEmpty()){
                project.setCategoriesKeys(p.categories);

            }

            if(p.partners != null && !p.partners.isEmpty()){
                project.setPartners(p.partners);

            }

            projects.add(project);
        }

        return projects;
    }

    /**
     * Wrapper that gives the cache file a top-level projects array for Gson.
     */
    public static class ProjectList {
        public List<Project> projects;
    }

    /**
     * Shape of the getProjects response: the project entries plus a categories list that
     * loadFromUrl applies to every project.
     */
    public static class ProjectsJSON {
        public List<ProjectJSON> projects;
        @SerializedName("categories")
        public List<CategorieJSON> categories;
    }

    public static class ProjectJSON {
        @SerializedName("name")
        public String name;
        @SerializedName("id")
        public String id;
        @SerializedName("description")
        public String description;
        @SerializedName("circles")
        public List<CircleJSON> circles;
        @SerializedName("bases")
        public Map<String, BaseJSON> bases;
        @SerializedName("stats")
        public StatsJSON stats;
        /**
         * The JSON key contains a hyphen, so it cannot match the field name and needs the explicit
         * mapping.
         */
        @SerializedName("url-base")
        public String urlBase;
        @SerializedName("url-id")
        public String urlIdentification;
        @SerializedName("categories")
        public List<String> categories;
        @SerializedName("partners")
        public List<PartnerJSON> partners;
    }

    public static class StatsJSON {
        @SerializedName("imagesNumber")
        public int imagesNumber;
        @SerializedName("speciesNumber")
        public int speciesNumber;
        @SerializedName("indexKey")
        public String indexKey;
    }

    public static class BaseJSON {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("identification")
        public boolean identification;
    }

    /**
     * Boxed Doubles come back as null when the JSON omits a coordinate or radius.
     */
    public static class CircleJSON {
        @SerializedName("lat")
        public Double lat;
        @SerializedName("lon")
        public Double lon;
        @SerializedName("radius")
        public Double radius;

    }

    /**
     * Partner entries are passed to Project.setPartners exactly as Gson parsed them.
     */
    public class PartnerJSON {
        @SerializedName("logo")
        public String logo;
        @SerializedName("url")
        public String url;
        @SerializedName("name")
        public String name;
        @SerializedName("description")
        public String description;
    }

	public static class CategorieJSON {
		@SerializedName("id")
		public String id;
		@SerializedName("name")
		public String name;

		public CategorieJSON(String id, String name) {
			this.id = id;
			this.name = name;
		}

	}

    /**
     * Serves both as the second preference file's name and as the key of the Gson-serialized
     * current project inside that file.
     */
    private static String SHARED_PREF_PROJECT_OBJECT = "PNETProjectObj";
}
