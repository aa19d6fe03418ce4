/*
 * Tells whether the device's screen is on by asking the PowerManager, using whichever of its two
 * methods the running Android version provides.
 */
package com.elrorel.booyah.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class DeviceStatusDetector {

    /**
     * True while the screen is on (the device is interactive).
     */
    @SuppressWarnings("deprecation")
    public static boolean isDeviceScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists only from KITKAT_WATCH on; older versions fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }
}
