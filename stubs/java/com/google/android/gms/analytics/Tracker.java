/*
 * Stand-in for the Google Analytics Tracker (play-services-analytics can't be had here). Values
 * given to set(...) are added to every later hit, as the real tracker does; send(...) writes the
 * hit to the device log (tag "GAv4") instead of sending it to the collector.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    /**
     * A flag the code sets by this (shrunk) name right after making the tracker; only recorded.
     */
    public boolean zzLN;

    private final Map<String, String> mParams = new HashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        mParams.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        Log.i(TAG, "Hit: " + hit);
    }
}
