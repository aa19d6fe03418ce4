/*
 * Stand-in for Google Analytics' parameter names (play-services-analytics can't be had here).
 */
package com.google.android.gms.analytics;

public class Fields {

    public static final String SCREEN_NAME = "&cd";
}
