/*
 * Adds a media_uri string to a conference event, accepting either conference info or an id plus a
 * server address, and funnels both paths into one private constructor. Nulls carry through: null
 * info gives a null id and a null media URI, and a null address gives a null media URI.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;

public class MediaUriEvent extends ConferenceEvent {
    @SerializedName("media_uri") private final String mediaUri;

    public MediaUriEvent(final String eventName, final Conference.Info info) {
        this(eventName,
             info != null ? info.id : null,
             info != null ? info.address : null);
    }

    public MediaUriEvent(final String eventName,
                         final ConferenceId confId,
                         final MibevoServerAddress mibevoServerAddress) {
        this(eventName, confId,
             mibevoServerAddress != null ? mibevoServerAddress.toString() : null);
    }

    /**
     * Only this constructor reaches ConferenceEvent, so the public ones must first reduce their
     * inputs to an id and a string.
     */
    private MediaUriEvent(final String eventName,
                          final ConferenceId confId,
                          final String mediaUri) {
        super(eventName, confId);
        this.mediaUri = mediaUri;
    }
}
