/*
 * Launches other activities through intents: the store details page for the caller's own package,
 * a detail screen in the SMARTFLORE_PACKAGE app that receives a species name, and any URL string.
 * startSmartFloreIntent falls back to the store page for that package when it has no launch intent
 * or when starting it throws. openURL and startSmartFloreIntent print and drop exceptions, while
 * startValdeLorIntent lets them reach the caller.
 */
package org.valdelor.Managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentManager {

    public static final String FACEBOOK_LINK = "https://www.facebook.com/ValdeLorProject/";
    public static final String INSTAGRAM_LINK = "https://www.instagram.com/valdelor/";
    public static final String TWITTER_LINK = "https://twitter.com/plantnetproject";

    /**
     * Builds a market details URI from context.getPackageName(), so it opens the listing of
     * whatever app the context belongs to. No activity flags are added and nothing is caught, so a
     * failure to start propagates.
     */
    public static void startValdeLorIntent(Context context){

        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        Intent valdelor = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName));
        context.startActivity(valdelor);
    }

    private static final String SMARTFLORE_PACKAGE = "org.flore.smart.smartflore";
    private static final String SMARTFLORE_DETAIL_ACTIVITY =
            "org.tic.floris.floristic.DetailActivity";
    private static final String SMARTFLORE_SPECIES_PARAM = "species_name_search";


    /**
     * getLaunchIntentForPackage returns null when the package is not installed, and that null is
     * what selects the store fallback. speciesName is forwarded as given, including null.
     */
    public static void startSmartFloreIntent(Context context, String speciesName){


        Intent smartflore = null;
        try {
            smartflore = context.getPackageManager().
                getLaunchIntentForPackage(SMARTFLORE_PACKAGE);

            if (smartflore != null) {
                // Retargets the launcher intent at the detail activity while keeping the
                // launcher's flags, then attaches the species name under SMARTFLORE_SPECIES_PARAM.
                smartflore.setComponent(new ComponentName(SMARTFLORE_PACKAGE, SMARTFLORE_DETAIL_ACTIVITY));
                smartflore.putExtra(SMARTFLORE_SPECIES_PARAM, speciesName);
                context.startActivity(smartflore);

            }else {

                // App not installed: open its store page
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets the store page start even when context is not an
                // Activity.
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fallbackIntent.setData(Uri.parse("market://details?id=org.flore.smart.smartflore"));
                context.startActivity(fallbackIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the first attempt leads to a second attempt that opens the store
            // page. A failure there is only printed, so no exception from these calls leaves the
            // method.
            try{

                smartflore = context.getPackageManager().
                    getLaunchIntentForPackage(SMARTFLORE_PACKAGE);

                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.setData(Uri.parse("market://details?id=org.flore.smart.smartflore"));
                context.startActivity(marketIntent);

            }catch (Exception e1){
                e1.printStackTrace();
            }

        }
    }

    /**
     * The string is parsed into a URI and offered to any activity that can view it. If no activity
     * can handle it, the resulting exception is printed rather than rethrown.
     */
    public static void openURL(Context context, String s) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(s));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
