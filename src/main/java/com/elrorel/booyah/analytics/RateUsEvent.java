/*
 * Conference event that adds the star rating the user gave, serialized as num_stars and stored as
 * passed, with no range check.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.ConferenceId;

public class RateUsEvent extends ConferenceEvent {
    @SerializedName("num_stars")
    private int rating;

    public RateUsEvent(final String eventName,
                       final ConferenceId id,
                       final int rating) {
        super(eventName, id);
        this.rating = rating;
    }
}
