package com.elrorel.booyah.share;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Telephony;

import com.elrorel.booyah.view.windows.AppOverlay;
import com.elrorel.booyah.view.windows.YettiAddFriendsOverlay;

/**
 * The apps an invite can be shared to, and what the device's PackageManager knows about them.
 */
public class AppManager {

    /**
     * Returns the device's default SMS app as DefaultMessaging. When the device names none, the
     * package DefaultMessaging currently holds is used, so the result is never null.
     */
    public static AppInfo getDefaultMessagingApp(Context context) {
        String packageName = Telephony.Sms.getDefaultSmsPackage(context);
        if (packageName == null) {
            packageName = SharingApp.DefaultMessaging.getPackageName();
        }
        return new AppInfo(context, SharingApp.DefaultMessaging, packageName);
    }

    /**
     * Each sharing target with its package name, the name reported in analytics and its brand
     * colour (ARGB), which tints the invite button and the overlay shown over the app.
     */
    public enum SharingApp {
        /**
         * The device's own SMS app. Its package starts as the stock messaging app and is replaced
         * through setPackageName with the device's default.
         */
        DefaultMessaging("com.android.mms", "sms", 0xFF1A73E8),
        FacebookMessenger("com.facebook.orca", "messenger", 0xFF0084FF),
        Hike("com.bsb.hike", "hike", 0xFF1E87E2),
        Kakao("com.kakao.talk", "kakaotalk", 0xFFFEE500),
        Line("jp.naver.line.android", "line", 0xFF00C300),
        Skype("com.skype.raider", "skype", 0xFF00AFF0),
        Twitter("com.twitter.android", "twitter", 0xFF1DA1F2),
        Viber("com.viber.voip", "viber", 0xFF7360F2),
        Vkontakte("com.vkontakte.android", "vkontakte", 0xFF4A76A8),
        Whatsapp("com.whatsapp", "whatsapp", 0xFF25D366),
        Telegram("org.telegram.messenger", "telegram", 0xFF0088CC),
        Gmail("com.google.android.gm", "gmail", 0xFFD44638);

        private String packageName;
        private final String analyticsName;
        private final int bgColor;

        SharingApp(String packageName, String analyticsName, int bgColor) {
            this.packageName = packageName;
            this.analyticsName = analyticsName;
            this.bgColor = bgColor;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * Changes the package of this constant for the whole process.
         */
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * What the device knows about this app now. DefaultMessaging answers for the device's
         * default SMS app.
         */
        public AppInfo getInfo(Context context) {
            if (this == DefaultMessaging) {
                return getDefaultMessagingApp(context);
            }
            return new AppInfo(context, this, packageName);
        }

        public String getAnalyticsName() {
            return analyticsName;
        }

        public int getBgColor() {
            return bgColor;
        }
    }

    /**
     * A sharing app as installed on the device: read from the PackageManager when created.
     */
    public static class AppInfo {

        private final SharingApp sharingApp;
        private final String packageName;
        private final boolean installed;
        private final String label;
        private AppOverlay appOverlay;

        private AppInfo(Context context, SharingApp sharingApp, String packageName) {
            this.sharingApp = sharingApp;
            this.packageName = packageName;

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed.
            }
            installed = applicationInfo != null;
            label = installed ? packageManager.getApplicationLabel(applicationInfo).toString() : null;
        }

        public boolean isInstalled() {
            return installed;
        }

        /**
         * The app's launcher icon as a bitmap, or null when the app is not installed or its icon
         * has no size.
         */
        public Bitmap getIconBitmap(Context context) {
            if (!installed) {
                return null;
            }
            Drawable icon;
            try {
                icon = context.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);
            return bitmap;
        }

        /**
         * The app's name as the device shows it; null when it is not installed.
         */
        public String getLabel() {
            return label;
        }

        /**
         * A stable id for lists: the position of its SharingApp.
         */
        public long getId() {
            return sharingApp.ordinal();
        }

        public SharingApp getSharingApp() {
            return sharingApp;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * The overlay watches the app's package in the foreground, so it needs the app on the
         * device.
         */
        public boolean isOverlaySupported() {
            return installed;
        }

        /**
         * The "add friends" overlay shown over this app after an invite is sent to it. Created on
         * the first call and kept, so repeated invites show and hide the same overlay.
         */
        public AppOverlay getAppOverlay() {
            if (appOverlay == null) {
                appOverlay = new YettiAddFriendsOverlay(sharingApp);
            }
            return appOverlay;
        }
    }
}
