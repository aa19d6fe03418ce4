/*
 * Analytics event with a fixed name, built from conference info, that adds a platform string which
 * Gson writes under the key "platform".
 */
package com.elrorel.booyah.analytics.invite;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.conference.Conference;

public class InviteEvent extends MediaUriEvent
{
	private static final String EVENT_NAME = "videochat_platforms_btnapp_tap";

	@SerializedName("platform")
	private String platform;

	public InviteEvent(Conference.Info info, String platform) {
		super(EVENT_NAME, info);
		this.platform = platform;
	}
}
