/*
 * Records the opening or closing of an emoticon menu as a conference event. Two flags choose its
 * name from four fixed strings, and the conference id comes from the info's id field.
 */
package com.elrorel.booyah.analytics;

import com.elrorel.booyah.conference.Conference;

public class EmoticonMenuClickEvent extends ConferenceEvent {

    private final static String TEXT_EMOTICON_OPEN_EVENT_NAME = "videochat_btnverbalemojis_tap";
    private final static String TEXT_EMOTICON_CLOSE_EVENT_NAME = "videochat_verbalemojis_btnclosemenu_tap";

    private final static String EMOTICON_OPEN_EVENT_NAME = "videochat_btnemoticon_tap";
    private final static String EMOTICON_CLOSE_EVENT_NAME = "videochat_emoticons_btnclosemenu_tap";

    /**
     * The text-emoticon flag chooses the pair of names, and open chooses within that pair. For
     * example, (true, true) gives "videochat_btnverbalemojis_tap" and (false, false) gives
     * "videochat_emoticons_btnclosemenu_tap".
     */
    private static String getEventName(boolean isTextEmoticon, boolean open) {
        if (isTextEmoticon) {
            if (open) return TEXT_EMOTICON_OPEN_EVENT_NAME;
            return TEXT_EMOTICON_CLOSE_EVENT_NAME;
        } else {
            if (open) return EMOTICON_OPEN_EVENT_NAME;
            return EMOTICON_CLOSE_EVENT_NAME;
        }
    }

    public EmoticonMenuClickEvent(boolean isTextEmoticon, boolean open, Conference.Info info) {
        // info is dereferenced before the base constructor runs, so a null info throws
        // NullPointerException.
        super(getEventName(isTextEmoticon, open), info.id);
    }
}
