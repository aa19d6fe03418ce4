/*
 * Conference event that records the shortcut image under shortcut_image, built from either a
 * conference id or a full Conference. Both constructors set the field the same way and differ only
 * in which ConferenceEvent constructor they call.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;

public class ShortcutConferenceEvent extends ConferenceEvent {
    @SerializedName("shortcut_image") public final String shortcutImage;

    public ShortcutConferenceEvent(final String eventName,
                                   final ConferenceId confId,
                                   final String shortcutImage) {
        super(eventName, confId);
        this.shortcutImage = shortcutImage;
    }

    public ShortcutConferenceEvent(final String eventName,
                                   final Conference conf,
                                   final String shortcutImage) {
        super(eventName, conf);
        this.shortcutImage = shortcutImage;
    }
}
