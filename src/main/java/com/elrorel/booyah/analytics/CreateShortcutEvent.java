/*
 * Adds two serialized extras to the media-URI event built from the conference info: an A/B test
 * flag and a shortcut image string. Both are fixed when the event is constructed.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class CreateShortcutEvent extends MediaUriEvent {

    @SerializedName("ab_test")
	private final boolean mAbTest;

    @SerializedName("shortcut_image")
	private final String mShortcutImage;

    public CreateShortcutEvent(String eventName, Conference.Info info, boolean abTest, String shortcutImage) {
		super(eventName, info);
        mAbTest = abTest;
		mShortcutImage = shortcutImage;
	}
}
