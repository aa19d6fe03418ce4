package com.elrorel.booyah.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.elrorel.booyah.application.BooyahApplication;

import java.io.File;
import java.util.Locale;

public class Utils {

    /**
     * Extra holding the fully qualified class name of whoever built the intent. It is a plain
     * String so it survives a launcher shortcut, which keeps only simple extras; shortcuts already
     * installed rely on this key and format.
     */
    private static final String EXTRA_INTENT_SOURCE = "INTENT_SOURCE";

    /**
     * Records the class of source (an Activity, a Service, a View or any other object) in the
     * intent, to be tested later with isIntentSource.
     */
    public static void addSourceToIntent(Object source, Intent intent) {
        intent.putExtra(EXTRA_INTENT_SOURCE, source.getClass().getName());
    }

    /**
     * True when the intent was tagged by addSourceToIntent with an instance of exactly this
     * class.
     */
    public static boolean isIntentSource(Class<?> sourceClass, Intent intent) {
        return sourceClass.getName().equals(intent.getStringExtra(EXTRA_INTENT_SOURCE));
    }

    /**
     * Uses the system display metrics, as there is no Context argument.
     */
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Walks the view's ContextWrapper chain up to its Activity. Returns null when the view is not
     * hosted by an Activity.
     */
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * True when the current locale is written right to left.
     */
    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) BooyahApplication.context()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Deletes everything under file. The file itself is deleted too when deleteRoot is true.
     */
    public static void recursiveDelete(File file, boolean deleteRoot) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    recursiveDelete(child, true);
                }
            }
        }
        if (deleteRoot) {
            file.delete();
        }
    }
}
