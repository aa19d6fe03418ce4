/*
 * Reads the screen height in pixels from the display metrics of the given context's resources.
 */
package com.elrorel.booyah.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Dimensions {

    public static int getScreenHeight(Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        return displaymetrics.heightPixels;
    }
    
}
