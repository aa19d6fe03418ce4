/*
 * Conference event that carries a ring duration as ringz_time, plus static helpers that store a
 * ring start time in DataCache and later turn it into an elapsed duration. saveRingzStartTime must
 * be called before getRingzDuration. The latter takes the stored start away, so each saved start
 * gives one duration, and a missing start gives -1.
 */
package com.elrorel.booyah.analytics;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.conference.Conference;

import java.util.concurrent.TimeUnit;

public class RingsTimeEvent extends ConferenceEvent {

    /**
     * Both helpers use this DataCache key, so they must agree on it.
     */
    private static final String KEY_RINGZ_START_TIME_STAMP = "ringz_timestamp_start";

    @SerializedName("ringz_time") public final long mRingzTime;

    public RingsTimeEvent(final String eventName, final Conference conference, final long time) {
        super(eventName, conference);

        mRingzTime = time;
    }

    /**
     * Returns whole seconds, truncated: a start of 1000 and a durationTime of 4500 give 3500 ms,
     * so 3. Both values are milliseconds on the same clock. The -1 default marks a missing start,
     * so a saved negative start also counts as missing.
     */
    public static long getRingzDuration(final Context context, final long durationTime) {
        final long ringzStartTimeStamp = DataCache.getLong(context, KEY_RINGZ_START_TIME_STAMP, -1);

        if (ringzStartTimeStamp >= 0) {
            // Removed before the duration is computed, so a later call with no fresh save returns
            // -1.
            DataCache.remove(context, KEY_RINGZ_START_TIME_STAMP);

            long duration = durationTime - ringzStartTimeStamp;
            return TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
        }

        return -1;
    }

    public static void saveRingzStartTime(final Context context, final long timeInMillis) {
        DataCache.putLong(context, KEY_RINGZ_START_TIME_STAMP, timeInMillis);
    }

}
