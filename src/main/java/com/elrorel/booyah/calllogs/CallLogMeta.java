/*
 * Holds the conference id, tag and media server name that identify a call's log, and moves them
 * through Intent extras, SharedPreferences and log file names. Intents and preferences share the
 * same three keys. Each deserializer returns null unless both the conference id and the media
 * server are non-empty, while the tag may be null. fromFileName reads names in the
 * conferenceId_mediaServer_tag_... order that CallLogsRollingPolicy uses when it renames a log.
 */
package com.elrorel.booyah.calllogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class CallLogMeta {
    private final static String KEY_CALL_META_MEDIA_SERVER = "call_meta_data_media_server";
    private final static String KEY_CALL_META_CONFERENCE_ID = "call_meta_data_conference_id";
    private final static String KEY_CALL_META_TAG = "call_meta_data_tag";

    private String mConferenceId;
    private String mTag;
    private String mMediaServer;

    public CallLogMeta (String conferenceId, String tag, String mediaServer) {
        this.mConferenceId = conferenceId;
        this.mTag = tag;
        this.mMediaServer = mediaServer;
    }

    public String getConferenceId () {
        return mConferenceId;
    }

    public String getTag () {
        return mTag;
    }

    public String getMediaServer () {
        return mMediaServer;
    }

    public void serializeToIntent (Intent intent) {
        intent.putExtra(KEY_CALL_META_CONFERENCE_ID, mConferenceId);
        intent.putExtra(KEY_CALL_META_TAG, mTag);
        intent.putExtra(KEY_CALL_META_MEDIA_SERVER, mMediaServer);
    }

    public static CallLogMeta deserializeFromIntent (Intent intent) {
        CallLogMeta result = null;
        String confId = intent.getStringExtra(KEY_CALL_META_CONFERENCE_ID);
        String tag = intent.getStringExtra(KEY_CALL_META_TAG);
        String mediaServer = intent.getStringExtra(KEY_CALL_META_MEDIA_SERVER);

        if (!TextUtils.isEmpty(confId) && !TextUtils.isEmpty(mediaServer)) {
            result = new CallLogMeta(confId, tag, mediaServer);
        }
        return result;
    }

    public static CallLogMeta deserializeFromSharedPrefs (SharedPreferences sharedPrefs) {
        CallLogMeta result = null;
        String confId = sharedPrefs.getString(KEY_CALL_META_CONFERENCE_ID, null);
        String tag = sharedPrefs.getString(KEY_CALL_META_TAG, null);
        String mediaServer = sharedPrefs.getString(KEY_CALL_META_MEDIA_SERVER, null);

        if (!TextUtils.isEmpty(confId) && !TextUtils.isEmpty(mediaServer)) {
            result = new CallLogMeta(confId, tag, mediaServer);
        }
        return result;
    }

    public static CallLogMeta fromFileName(String path) {
        CallLogMeta result = null;
        if (!TextUtils.isEmpty(path)) {
            // For example, c1_ms2_t3_1700.calllog.log splits into four parts and gives conference
            // c1, server ms2 and tag t3, with the rest ignored. c1_ms2__1700 gives an empty tag.
            // c1_ms2 has only two parts and returns null. An underscore inside a field shifts
            // every later field.
            final String[] parsedName = path.split("_");
            if (parsedName.length >= 3) {
                String confId = parsedName[0]; //conf id
                String mediaserver = parsedName[1]; // mediaserver
                String tag = parsedName[2]; // tag
                result = new CallLogMeta(confId, tag, mediaserver);
            }
        }
        return result;
    }

    public void serializeToSharedPrefs (SharedPreferences sharedPrefs) {
        // commit writes synchronously before returning. A null field removes its key, so it reads
        // back as null.
        sharedPrefs.edit()
                .putString(KEY_CALL_META_CONFERENCE_ID, mConferenceId)
                .putString(KEY_CALL_META_TAG, mTag)
                .putString(KEY_CALL_META_MEDIA_SERVER, mMediaServer)
                .commit();
    }

    @Override
    public String toString () {
        StringBuilder builder = new StringBuilder();
        builder.append("{ conferenceId: ")
                .append(mConferenceId)
                .append(", MediaServer: ")
                .append(mMediaServer)
                .append(", Tag: ")
                .append(mTag)
                .append(" }");
        return builder.toString();
    }
}
