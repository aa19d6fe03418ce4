/*
 * Stand-in for the Crashlytics NDK kit (native crash reports), part of the Crashlytics
 * crash-report SDK, which can't be had here. It is only a Kit handed to Fabric.with; native
 * crashes are left to the platform's own log.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics-ndk";
    }
}
