/*
 * Request, response and event types for the version check. Request carries the client details,
 * Response's upgrade text is mapped to ShouldUpgrade, and the result is wrapped in the event that
 * MibevoServerPoolManager posts on the bus.
 */
package com.elrorel.booyah.balancingserver;

import android.os.Build;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.skeleton.application.EventBus;

/**
 * request, response and event types for checking the version status with the Booyah proxy
**/
public class VersionStatus {
    public enum ShouldUpgrade {Required, Recommended, Skip, Unknown}

    /**
     * Fields are private and not read by Java code here; their values are set when the object is
     * built, so the locale reflects the configuration at that moment.
     */
    public static class Request {
        private String platform = "android";
        private String version = "2.2.2";
        private String locale = BooyahApplication.context().getResources().getConfiguration().locale.toString();
        private String model = Build.MODEL;
        private String country = "";
    }

    public static class Response {
        private String upgrade;

        public ShouldUpgrade getUpgrade() {
            // Matching is exact and case-sensitive, so "Required" or any other text gives Unknown.
            if (upgrade.equals("required")) {
                return ShouldUpgrade.Required;
            } else if (upgrade.equals("recommended")) {
                return ShouldUpgrade.Recommended;
            } else if (upgrade.equals("skip")) {
                return ShouldUpgrade.Skip;
            } else {
                return ShouldUpgrade.Unknown;
            }
        }
    }

    public static class VersionStatusChangeEvent implements EventBus.Event {
        public final ShouldUpgrade shouldUpgrade;

        /**
         * Package-private, so only code in this package creates these events.
         */
        VersionStatusChangeEvent(ShouldUpgrade shouldUpgrade) {
            this.shouldUpgrade = shouldUpgrade;
        }
    }
}
