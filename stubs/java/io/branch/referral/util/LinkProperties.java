/*
 * Stand-in for the Branch deep-link SDK's link properties (the SDK's servers can't be had here):
 * the control params ("$deeplink_path", "$device_id", ...) a link carries back to the session
 * that opens it.
 */
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {

    private final HashMap<String, String> controlParams = new HashMap<>();

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}
