/*
 * Shows a form holding the observation's locality name, latitude and longitude, filled from the
 * observation when it has them. OK sends the trimmed name and both parsed coordinates to the
 * listener, and Cancel does nothing. init must be called before the dialog is created, because
 * onCreateDialog reads both fields.
 */
package org.valdelor.Views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.valdelor.Interfaces.ObservationListener;
import org.valdelor.Models.Observation;
import org.valdelor.R;

/**
 * Edits an observation's locality name and coordinates and hands them to the listener's
 * updateLocality as a manual location. A coordinate that is not a number keeps its value.
 */
public class LocalityDialog extends DialogFragment {

    private Observation observation;
    private ObservationListener listener;

    /**
     * Call this before showing the dialog; onCreateDialog dereferences observation without a
     * check.
     */
    public void init(Observation obs, ObservationListener l) {
        observation = obs;
        listener = l;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_locality, null);
        final EditText txtLocality = (EditText) view.findViewById(R.id.locality_name);
        final EditText txtLatitude = (EditText) view.findViewById(R.id.locality_latitude);
        final EditText txtLongitude = (EditText) view.findViewById(R.id.locality_longitude);
        // With no locality set, the name field starts empty.
        if (observation.getLocality() != null) {
            txtLocality.setText(observation.getLocality());
        }
        // With no location set, both coordinate fields stay empty, so OK keeps the observation's
        // current coordinates.
        if (!observation.isLocationNull()) {
            txtLatitude.setText(String.valueOf(observation.getLatitude()));
            txtLongitude.setText(String.valueOf(observation.getLongitude()));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_locality)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The final true marks the location as entered by hand. An emptied name
                        // field is sent as an empty string.
                        listener.updateLocality(txtLocality.getText().toString().trim(),
                                parse(txtLatitude, observation.getLatitude()),
                                parse(txtLongitude, observation.getLongitude()), true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * For example, "45.2 " gives 45.2, while an empty field or "abc" throws NumberFormatException
     * and returns current. Double.parseDouble also accepts forms such as "1e2", which gives 100.0.
     */
    private static double parse(EditText field, double current) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }
}
