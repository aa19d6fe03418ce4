/*
 * Media event with the fixed name "videochat_btnemoticon_tap" that records the tapped emoticon
 * under "emoticon". A null Info is accepted and gives a null id and a null media URI.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class VideoEmoticonsEvent extends MediaUriEvent {

    private static final String EVENT_NAME = "videochat_btnemoticon_tap";

    @SerializedName("emoticon")
    private final String mEmoticon;

    public VideoEmoticonsEvent(final Conference.Info info,
                               final String emoticonName) {
        super(EVENT_NAME, info);
        mEmoticon = emoticonName;
    }
}
