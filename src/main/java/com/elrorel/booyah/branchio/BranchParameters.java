/*
 * Reads typed values from the JSON params of a branch.io session callback. Null params, missing
 * keys and unreadable values count as absent, so no method throws on them. The conference id is
 * parsed from the deep-link path, and the device id falls back to that conference id when its own
 * key is missing.
 */
package com.elrorel.booyah.branchio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrorel.booyah.conference.ConferenceId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for the initSession params passed to a branch.io callback.
 */
public class BranchParameters {
    private static final String FIRST_SESSION = "+is_first_session";
    private static final String CLICKED_BRANCH_LINK = "+clicked_branch_link";

    private static final JsonParser GSON_PARSER = new JsonParser();
    private final JSONObject params;

    BranchParameters(JSONObject parameters) {
        this.params = parameters;
    }

    /**
     * Null params count as not empty, so only a non-null object with zero keys returns true.
     */
    public boolean isEmpty() {
        return ((params!=null) && (params.length()==0));
    }

    /**
     * Null params, and missing or non-boolean values, read as false.
     */
    public boolean isFirstUse() {
        boolean isFirstUse = false;
        try {
            if (params != null && params.has(FIRST_SESSION)) {
                isFirstUse = params.getBoolean(FIRST_SESSION);
            }
        } catch(JSONException e) { }
        return isFirstUse;
    }

    public boolean isFromLink() {
        boolean clickedOnBranchLink = false;
        try {
            if(params != null && params.has(CLICKED_BRANCH_LINK)) {
                clickedOnBranchLink = params.getBoolean(CLICKED_BRANCH_LINK);
            }
        } catch(JSONException e) { }
        return clickedOnBranchLink;
    }

    public String getPath() {
        String pathString = null;
        if (params != null && params.has(BranchManager.DEEPLINK_PATH_PARAM)) {
            try {
                pathString = params.getString(BranchManager.DEEPLINK_PATH_PARAM);
            } catch (JSONException e) { }
        }
        return pathString;
    }

    public String getDeviceId() {
        String deviceId = null;

        if (params != null && params.has(BranchManager.DEVICE_ID_PARAM)) {
            try {
                deviceId = params.getString(BranchManager.DEVICE_ID_PARAM);
            } catch (JSONException e) { }
        }

        // When the device id key is missing, the conference id string is used in its place, if it
        // is valid.
        if (deviceId == null) {
            ConferenceId conferenceId = getConferenceId();
            if (conferenceId.isValid()) {
                deviceId = conferenceId.getAsString();
            }
        }

        return deviceId;
    }

    public ConferenceId getConferenceId() {
        String path = getPath();
        if (path == null) {
            return ConferenceId.noConference();
        }

        // For example, conference/abc splits into two parts and yields abc, while abc alone or
        // a/b/c yields noConference. The first segment is never checked.
        String[] parts = path.split("/");
        if (parts.length != 2) {
            return ConferenceId.noConference();
        }

        return ConferenceId.fromString(parts[1]);
    }

    public JsonObject getAsGson() {
        // Re-parses the JSON text into a Gson tree, and null params give an empty object.
        return params != null ? GSON_PARSER.parse(params.toString()).getAsJsonObject() : new JsonObject();
    }

}
