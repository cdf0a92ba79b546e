/*
 * Opens a rename dialog with an autocomplete field, which shows the observation's current name if
 * it has one. It starts a task that supplies the project's suggestions to the field. OK removes
 * any text up to and including the separator, then sends the trimmed name to the listener. Call
 * init first.
 */
package org.valdelor.Views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;

import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Models.Observation;
import org.valdelor.Models.Project;
import org.valdelor.R;
import org.valdelor.Tasks.AutocompleteTask;

/**
 * Asks for an observation's name, suggesting the project's species, and hands it to the listener's
 * updateName. The observation may be null; its current name is then not shown.
 */
public class SetSpeciesDialog extends DialogFragment {

    private Observation observation;
    private ObservationListener listener;
    private Project project;

    /**
     * The observation may be null. The listener and project are used without a null check.
     */
    public void init(Observation obs, ObservationListener l, Project p) {
        observation = obs;
        listener = l;
        project = p;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_species, null);
        final AutoCompleteTextView txtName = (AutoCompleteTextView) view.findViewById(R.id.species_name);
        if (observation != null && observation.getDetermination() != null) {
            txtName.setText(observation.getDetermination());
        }
        // The task is given the activity, the field and the project and runs on its own.
        new AutocompleteTask(getActivity(), txtName, project).execute();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text typed without the separator is sent whole, apart from trimming.
                        String name = txtName.getText().toString();
                        // A suggestion "common name ~ scientific name" names the species.
                        if (name.contains(AutocompleteTask.SEPARATOR)) {
                            // Only the first separator counts. With separator S, "A" + S + "B"
                            // gives "B", and "A" + S + "B" + S + "C" gives "B" + S + "C".
                            name = name.substring(name.indexOf(AutocompleteTask.SEPARATOR) + AutocompleteTask.SEPARATOR.length());
                        }
                        // An emptied field is sent as an empty string.
                        listener.updateName(name.trim(), false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
