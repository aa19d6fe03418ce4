/*
 * Stand-in for the Fabric SDK entry point (the Fabric/Crashlytics crash-report SDK can't be had
 * here). Fabric.with starts the given kits once per process and says so in the device log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Initializing " + kit.getIdentifier());
            }
        }
        return singleton;
    }
}
