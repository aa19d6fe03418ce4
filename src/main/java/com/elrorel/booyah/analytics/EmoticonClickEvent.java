/*
 * Adds the chosen emoticon name, serialized as "emoticon", to a media-URI event built from the
 * conference info. The caller supplies the event name.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class EmoticonClickEvent extends MediaUriEvent {

	private static final String TAG = EmoticonClickEvent.class.getSimpleName();

	@SerializedName("emoticon")
	private final String mEmoticon;

	public EmoticonClickEvent(String eventName, Conference.Info info, String emoticonName) {
		super(eventName, info);
		mEmoticon = emoticonName;
	}
}
