/*
 * Application subclass that lazily builds one Google Analytics tracker and hands the same instance
 * to every caller.
 */
package com.fenletix.packking.helper;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper extends MultiDexApplication {
    private  Tracker mTracker;
    private final String  globalTracker= "UA-00000000-0";

    /**
     * Synchronized so that concurrent first calls cannot create two trackers.
     */
    synchronized public Tracker getDefaultTracker(){
        if(mTracker == null){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(globalTracker);
        }
        return mTracker;
    }
}
