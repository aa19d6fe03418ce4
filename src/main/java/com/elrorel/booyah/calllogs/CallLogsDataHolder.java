/*
 * Persists call-log state in a private SharedPreferences file: a rollback flag, a failed-attempt
 * flag and the current call's CallLogMeta. Flags read false until written, and every write commits
 * before the method returns. The rolling policy reads the failed-attempt flag and the meta data to
 * decide whether to keep a rolled log.
 */
package com.elrorel.booyah.calllogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class CallLogsDataHolder {

    private static final String SHARED_PREF_NAME = "call_logs_data";

    private static final String KEY_IS_ROLLBACK_NEEDED = "do_i_need_rollback";
    private static final String KEY_DID_HAVE_FAILED_ATTEMPT = "did_have_failed_attempt";
    private SharedPreferences mSharedPreferences;

    public CallLogsDataHolder(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isRollbackNeeded() {
        return mSharedPreferences.getBoolean(KEY_IS_ROLLBACK_NEEDED, false);
    }

    public void setIsRollbackNeeded(boolean value) {
        mSharedPreferences.edit()
                .putBoolean(KEY_IS_ROLLBACK_NEEDED, value)
                .commit();
    }

    public void setDidHaveFailedAttempt(boolean value) {
        mSharedPreferences.edit()
                .putBoolean(KEY_DID_HAVE_FAILED_ATTEMPT, value)
                .commit();
    }

    public boolean didHaveFailedAttempt() {
        return mSharedPreferences.getBoolean(KEY_DID_HAVE_FAILED_ATTEMPT, false);
    }

    public void putMetaData (String deviceId, String conferenceId, String tag, String mediaServer) {
        // The device id is only checked for emptiness and never stored, while the tag may be empty
        // or null.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(conferenceId) && !TextUtils.isEmpty(mediaServer)) {
            CallLogMeta meta = new CallLogMeta(conferenceId, tag, mediaServer);
            putMetaData(meta);
        }
    }

    public void putMetaData (CallLogMeta metaData) {
        // Null meta is ignored, which leaves any earlier stored values in place.
        if (metaData != null) {
            metaData.serializeToSharedPrefs(mSharedPreferences);
        }
    }

    public CallLogMeta getMetaData () {
        return CallLogMeta.deserializeFromSharedPrefs(mSharedPreferences);
    }
}
