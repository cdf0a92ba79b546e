/*
 * Application class that owns one Google Analytics Tracker, configured from R.xml.analytics. The
 * tracker is built in onCreate, or lazily by getDefaultTracker if it is still null. The class also
 * holds shared string constants for analytics event categories and labels.
 */
package org.valdelor;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ValdeLor extends MultiDexApplication {

    /**
     * Shared event-name constants; none are used inside this class.
     */
    public static final String EVENT_CATEGORY_IDENTIFY        = "Identify";
    public static final String EVENT_CATEGORY_IDENTIFY_GPS    = "IdentifyGPS";
    public static final String EVENT_CATEGORY_CONTRIBUTE      = "Contribute";
    public static final String EVENT_CATEGORY_CONTRIBUTE_GPS  = "ContributeGPS";
    public static final String EVENT_CATEGORY_SEARCH          = "Search";
    public static final String EVENT_CATEGORY_RATE            = "Rate";
    public static final String EVENT_CATEGORY_BTN             = "Button";
    public static final String EVENT_CATEGORY_BTN_WIKI        = "Wikipedia";
    public static final String EVENT_CATEGORY_BTN_SF          = "SmartFlore";
    public static final String EVENT_CATEGORY_BTN_GOOGLE      = "Google";
    public static final String EVENT_CATEGORY_DURATION        = "Duration";
    public static final String EVENT_CATEGORY_DURATION_IDENTIFY   = "identify";
    public static final String EVENT_CATEGORY_DURATION_UPLOAD = "upload";
    public static final String EVENT_CATEGORY_DURATION_TOTAL  = "total";
    public static final String EVENT_CATEGORY_RATE_NAME       = "species name";
    public static final String EVENT_CATEGORY_RATE_ORGAN      = "organ";
    public static final String EVENT_CATEGORY_RATE_QUALITY    = "quality";
    public static final String EVENT_CATEGORY_GPS_ON          = "on";
    public static final String EVENT_CATEGORY_GPS_OFF         = "off";
    public static final String EVENT_CATEGORY_DONATIONS       = "Donations";
    public static final String EVENT_CATEGORY_DONATIONS_MENU  = "menu";
    public static final String EVENT_CATEGORY_DONATIONS_SNACKBAR = "snackbar";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        if (mTracker == null) {
            this.initTracker();
        }
    }

    /**
     * Synchronized so that two threads arriving while the tracker is null cannot both build one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            this.initTracker();
        }
        return mTracker;
    }

    private void initTracker() {
        // initTracker overwrites mTracker, so both callers check for null first. It turns on
        // exception reporting, advertising-id collection and automatic activity tracking.
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
