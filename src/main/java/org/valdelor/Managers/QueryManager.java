package org.valdelor.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

import org.valdelor.Interfaces.ObservationListListener;
import org.valdelor.Models.Observation;
import org.valdelor.R;
import org.valdelor.Utils.Utils;

public class QueryManager {

    /**
     * Asks the user to confirm. On yes the observation's image files are deleted and the
     * observation is removed through the listener.
     */
    public static void displayDeletionOptions(final Context context, final Observation obs, final ObservationListListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_observation);
        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                for (File f : obs.removeFiles())
                    Utils.deletePicture(context, f);
                listener.deleteObs(obs);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
