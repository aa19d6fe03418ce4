/*
 * Conference event built from a full Conference that adds the ring size, stored as passed, as the
 * integer ringz_size.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class RingsConferenceEvent extends ConferenceEvent {

    @SerializedName("ringz_size") public final int mRingSize;

    public RingsConferenceEvent(final String eventName, final Conference conference,
            final int ringSize) {
        super(eventName, conference);

        mRingSize = ringSize;
    }

}
