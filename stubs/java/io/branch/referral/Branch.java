/*
 * Stand-in for the Branch deep-link and attribution SDK (io.branch.referral.Branch), whose servers
 * can't be had here. Links are made and resolved on this device:
 * - BranchUniversalObject.getLinkBuilder(...).generateShortUrl(...) makes a link
 *   LINK_BASE_URL + <id> (e.g. https://link.example/l/aB3dE5fG7hJ), with a unique last path
 *   segment <id>, and keeps its control params (e.g. "$deeplink_path", "$device_id") in the
 *   SharedPreferences file PREFS_FILE under "bnc_link_<id>".
 * - readAndStripParam(data, activity) takes the link the activity was opened with, and the next
 *   initSession(listener, activity) answers the listener (on the main thread) with the session
 *   params: "+is_first_session" (true only on the first session of this install, kept in
 *   PREFS_FILE) and "+clicked_branch_link". When the session was opened with a link this stand-in
 *   made, "+clicked_branch_link" is true and the params also hold the link's control params and
 *   "~referring_link". On the first session, a link named by the install referrer (see
 *   InstallListener) counts as the opening link.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Branch {

    private static final String TAG = "BranchSDK";

    public static final String LINK_BASE_URL = "https://link.example/l/";

    static final String PREFS_FILE = "branch_referral_shared_pref";
    static final String KEY_LINK_PREFIX = "bnc_link_";
    static final String KEY_FIRST_SESSION_DONE = "bnc_first_session_done";
    static final String KEY_INSTALL_LINK_CLICK_ID = "bnc_link_click_id";

    private static Branch sInstance;
    private static Uri sOpeningLink;

    private final Context mContext;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch(context);
        }
        return sInstance;
    }

    public static Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    /**
     * Takes the link the activity was opened with (null if none) for the next initSession.
     */
    public static synchronized void readAndStripParam(Uri data, Activity activity) {
        sOpeningLink = data;
    }

    public boolean initSession(final BranchReferralInitListener callback, Activity activity) {
        Uri link;
        synchronized (Branch.class) {
            link = sOpeningLink;
            sOpeningLink = null;
        }
        SharedPreferences prefs = prefs(mContext);
        boolean firstSession = !prefs.getBoolean(KEY_FIRST_SESSION_DONE, false);
        String linkId = link != null ? link.getLastPathSegment() : null;
        if (linkId == null && firstSession) {
            linkId = prefs.getString(KEY_INSTALL_LINK_CLICK_ID, null);
        }
        prefs.edit().putBoolean(KEY_FIRST_SESSION_DONE, true).apply();

        final JSONObject params = new JSONObject();
        BranchError linkError = null;
        try {
            JSONObject linkParams = linkId != null ? findLink(mContext, linkId) : null;
            if (link != null && linkParams == null) {
                // A link this device never made is unknown to the stand-in: the session fails.
                linkError = new BranchError("Unknown link: " + link);
            }
            if (linkParams != null) {
                params.put("+clicked_branch_link", true);
                params.put("~referring_link", LINK_BASE_URL + linkId);
                Iterator<String> keys = linkParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, linkParams.get(key));
                }
            } else {
                params.put("+clicked_branch_link", false);
            }
            params.put("+is_first_session", firstSession);
        } catch (JSONException e) {
            Log.e(TAG, "Could not build session params", e);
        }
        Log.d(TAG, "Session params: " + params);
        final BranchError error = linkError;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(params, error);
                }
            });
        }
        return true;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The control params of the link made here with this id, or null if there is none.
     */
    static JSONObject findLink(Context context, String linkId) {
        String json = prefs(context).getString(KEY_LINK_PREFIX + linkId, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
