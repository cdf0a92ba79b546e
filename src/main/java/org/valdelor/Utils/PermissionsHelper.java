/*
 * Wraps Android runtime permission requests, and a jump to this app's page in system settings,
 * catching and printing any exception so callers never see one. The two request codes come back to
 * the activity's onRequestPermissionsResult, where they tell which request is being answered.
 */
package org.valdelor.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class PermissionsHelper
{
    /**
     * The codes differ, 7 and 8, so the activity can tell the location answer from the camera and
     * storage one.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 7;
    public static final int PERMISSIONS_REQUEST_CAMERA_AND_EXTERNAL_STORAGE = 8;

    public static void requestGpsPermission(Activity activity)
    {
        try
        {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void requestCameraAndExternalStoragePermission(Activity activity)
    {
        try
        {
            // Both permissions are asked in one request under one code; the result reports each
            // grant separately.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    PERMISSIONS_REQUEST_CAMERA_AND_EXTERNAL_STORAGE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void startPermissionsIntent(Context context)
    {
        //Open the specific App Info page:
        try
        {
            Intent AppDetailsSettingsIntent = new Intent();
            AppDetailsSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI with this app's package name makes the settings screen open on this
            // app's details page.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            AppDetailsSettingsIntent.setData(uri);
            // Any failure to start the settings screen is only printed, so the call simply does
            // nothing then.
            context.startActivity(AppDetailsSettingsIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
