/*
 * Stand-in for the Crashlytics crash-report SDK, which can't be had here (no registry serves it
 * and its servers can't be reached). Breadcrumbs and reported exceptions go to the device log
 * (android.util.Log, tag "Crashlytics") instead of the crash-report service.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception reported", throwable);
    }
}
