/*
 * Builds the suggestion list for an autocomplete field in the background and attaches it on the UI
 * thread. doInBackground takes the species index from local storage when the saved key equals the
 * project's index key plus the device language, and from the server otherwise. It stores
 * deduplicated, sorted strings in formatedvalues, which onPostExecute then reads. The returned
 * result is always null and is not used.
 */
package org.valdelor.Tasks;

import android.content.Context;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.valdelor.Managers.SpeciesManager;
import org.valdelor.Models.Project;
import org.valdelor.Models.Species;
import org.valdelor.R;
import org.valdelor.Utils.ServiceHelper;

public class AutocompleteTask extends AsyncTask<Object, Integer, CursorJoiner.Result> {

    private Context context;
    private AutoCompleteTextView view;
    private String[] formatedvalues;
    private Project project;

    public static final String SEPARATOR = " ~ ";
    private static final int TIMEOUT = 40;

    public AutocompleteTask(Context _context, AutoCompleteTextView _view, Project _project) {
        this.context = _context;
        this.view = _view;
        this.project = _project;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected CursorJoiner.Result doInBackground(Object... params) {
        ArrayList<String> values = new ArrayList<String>();

        // "-_-" is the fallback when no key has been saved. Without a project index key, or
        // without a matching key, the local copy is skipped.
        String last_key = this.context.getSharedPreferences("PNETSpecies", Context.MODE_PRIVATE).getString("lastSpeciesKey", "-_-");
        String lang = Locale.getDefault().getLanguage();
        SpeciesManager.SpeciesJSON spJ = null;
        if (this.project != null && this.project.getIndexKey() != null) {
            String current_key = this.project.getIndexKey()+lang;
            if (last_key.equals(current_key)) {
                // saved index is the right one, no need to load it from the server
                spJ = SpeciesManager.loadLocal(this.context);
            }
        }
        // A missing or empty local index also falls through to the server, which is tried only
        // when a connection exists. A failure is logged and leaves spJ unchanged.
        if (spJ == null || spJ.species == null || spJ.species.size() == 0) {
            try {
                if (ServiceHelper.hasConnexion(this.context)) {
                    spJ = SpeciesManager.loadServer(this.context, TIMEOUT, this.project);
                }
            } catch (Exception e) {
                Log.e("ValdeLor", e.toString());
            }
        }

        // Each species adds its name, its family and one entry per common name, e.g. "Daisy ~
        // Bellis perennis". The HashSet then drops duplicates, such as a family shared by many
        // species, before sorting.
        if (spJ != null && spJ.species != null && spJ.species.size() > 0) {
            for (Species s : spJ.species) {
                values.add(s.getName());
                values.add(s.getFamily());
                if (s.getCns() != null && s.getCns().size() > 0) {
                    for (String common : s.getCns()) {
                        values.add(common + SEPARATOR + s.getName());
                    }
                }
            }

            HashSet<String> hs = new HashSet<String>();
            hs.addAll(values);
            values.clear();
            values.addAll(hs);
            hs.clear();
            Collections.sort(values);
        }
        this.formatedvalues = new String[values.size()];
        this.formatedvalues = values.toArray(this.formatedvalues);
        return null;
    }

    @Override
    public void onPostExecute(CursorJoiner.Result result) {
        // With no values, the view keeps whatever adapter it already had.
        if (this.formatedvalues.length > 0) {

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.item_dropdown, this.formatedvalues);
            this.view.setAdapter(adapter);
        }
    }
}
