/*
 * Media event with the fixed name "videochat_switcheffect_swipe" that records the chosen effect
 * under "effect". A null Info is accepted and gives a null id and a null media URI.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class VideoEffectsEvent extends MediaUriEvent {

    private static final String EVENT_NAME = "videochat_switcheffect_swipe";

    @SerializedName("effect")
    private final String mEffect;

    public VideoEffectsEvent(final Conference.Info info,
                             final String videoEffectName) {
        super(EVENT_NAME, info);
        mEffect = videoEffectName;
    }

}
