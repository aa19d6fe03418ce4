package com.elrorel.booyah.analytics.invite;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.share.AppManager;
import com.elrorel.booyah.view.components.ShareDialog;

import java.util.Collection;

public class InviteButtonTappedEvent extends MediaUriEvent
{
	private static final String EVENT_NAME = "videochat_btnaddfriends_tap";

	@SerializedName("available_platforms")
	private String platforms;

	@SerializedName("last_chat")
	private boolean lastChat;

	/**
	 * 
	 * @param isLast - is invite this is the last one sent for the current chat session (app in foreground)?
	 */
	public InviteButtonTappedEvent(Conference.Info info, boolean isLast) {

		super(EVENT_NAME, info);

		this.lastChat = isLast;

		//get available apps
		Collection<AppManager.SharingApp> availableApps = ShareDialog.getAvailableShareApps();
		// Builds a comma-separated list of analytics names. For example, apps "a" and "b" give
		// ",a,b", which becomes "a,b" once the leading comma is dropped. With no available apps
		// the field is "none", not empty.
		StringBuilder sb = new StringBuilder();
		//concat analytics names by comma
		for(AppManager.SharingApp app : availableApps){
			sb.append(',').append(app.getAnalyticsName());
		}
		//remove first comma
		if(sb.length()>0){
			this.platforms = sb.substring(1);
		} else {
			this.platforms = "none";
		}
	}
}
