/*
 * Conference event built from a full Conference that adds the ring count, stored as passed, as the
 * integer ringz_num.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class RingsShowConferenceEvent extends ConferenceEvent {

    @SerializedName("ringz_num") public final int mRingCount;

    public RingsShowConferenceEvent(final String eventName, final Conference conference,
            final int ringCount) {
        super(eventName, conference);

        mRingCount = ringCount;
    }
}
