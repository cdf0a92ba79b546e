/*
 * Answers connectivity and location questions from Android system services, and builds dialogs
 * that send the user to the location settings. Most checks catch exceptions and return false, so a
 * failure reads the same as "not available"; confirmWiFiAvailable, confirmAirplaneModeOff and
 * isIntentAvailable do not catch. isNetLocEnabled builds on confirmAirplaneModeOff, and
 * isEnableGPS on hasGPSDevice. The enable dialog starts settings for a result so the activity
 * hears when the user returns, while the disable dialog just opens settings.
 */
package org.valdelor.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import org.valdelor.MainActivity;
import org.valdelor.R;

public class ServiceHelper {
    public static boolean confirmWiFiAvailable(Context context){
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo WiFi = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // isAvailable tells whether Wi-Fi connectivity is possible, not whether Wi-Fi is
        // connected.
        return WiFi.isAvailable();
    }

    public static boolean confirmAirplaneModeOff(Context context){
        // The default of 0 makes a missing setting count as airplane mode off; any nonzero value
        // counts as on.
        int settingValue =  Settings.System.getInt(
                context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        return (settingValue == 0);
    }

    public static boolean isNetLocEnabled(Context context) {
        boolean ret = false;
        try
        {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Network location counts as enabled only if the provider is on and airplane mode is
            // off. The null check short-circuits before any provider query.
            ret = (lm != null) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && confirmAirplaneModeOff(context);
        }
        catch (Exception e)
        {
            Log.e("ValdeLor", e.toString());
        }
        return ret;
    }

    public static boolean hasGPSDevice(Context context)
    {
        try
        {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
            {
                // getAllProviders includes disabled providers, so this tests whether GPS hardware
                // is present, not whether it is switched on.
                final List<String> providers = locationManager.getAllProviders();
                if (providers != null)
                    return providers.contains(LocationManager.GPS_PROVIDER);
            }
        }
        catch (Exception e)
        {
            Log.e("ValdeLor", e.toString());
        }
        return false;
    }

    public static boolean isEnableGPS(Context context)
    {
        // A device without GPS answers false without querying the provider.
        if (hasGPSDevice(context))
        {
            try
            {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    return true;
            }
            catch (Exception e)
            {
                Log.e("ValdeLor", e.toString());
            }
        }
        return false;
    }

    public static boolean hasConnexion(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as a connection; a null info means there
            // is no active network.
            if ((info != null) && info.isConnectedOrConnecting())
                return true;
        }
        catch (Exception e)
        {
            Log.e("ValdeLor", e.toString());
        }
        return false;
    }

    public static boolean isNetAvailable(Context context)
    {
        try
        {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mInternetInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only Wi-Fi and mobile are checked, Wi-Fi first. If either lookup yields null, the
            // resulting exception is caught and the answer is false.
            if (netInfo.isConnected())
                return true;
            else if (mInternetInfo.isConnected())
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isIntentAvailable(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY keeps only activities that startActivity would actually pick for this
        // action, so true means launching it should succeed.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    public static AlertDialog.Builder createEnableGPSOptionBuilder(final Activity context, final int requestCode)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setIcon(R.drawable.ic_action_access_location_searching);
        alertDialogBuilder.setTitle(context.getString(R.string.gps_is_disabled));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.enable_gps), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent GPSSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // requestCode comes back in the activity's onActivityResult once the user leaves
                // the settings screen.
                context.startActivityForResult(GPSSettingsIntent, requestCode);
            }
        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // Declining also calls MainActivity's onNavigationItemSelected with null. If the
                // activity is not a MainActivity, the failed cast is swallowed and the dialog
                // simply closes.
                try {
                    ((MainActivity) context).onNavigationItemSelected(null);
                }
                catch (Exception e) {}
            }
        });
        return alertDialogBuilder;
    }

    public static AlertDialog.Builder createDisableGPSOptionBuilder(final Context context)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setIcon(R.drawable.ic_action_access_location_searching);
        alertDialogBuilder.setTitle(context.getString(R.string.gps_is_enabled));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.disable_gps), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent GPSSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Plain startActivity: nothing here waits for the user to come back.
                context.startActivity(GPSSettingsIntent);
            }
        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        return alertDialogBuilder;
    }
}
