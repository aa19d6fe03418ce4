/*
 * Stand-in for Google Analytics (play-services-analytics), which can't be had here (no registry
 * serves it and its collector can't be reached). getInstance/newTracker$3d0a47ee keep the names the
 * code calls; the tracker writes each hit to the device log instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The code calls the tracker factory by this (shrunk) name with no argument.
     */
    public Tracker newTracker$3d0a47ee() {
        return new Tracker();
    }
}
