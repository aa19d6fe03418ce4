/*
 * Analytics event with a name chosen by the caller, carrying a type string that Gson writes under
 * the key "type".
 */
package com.elrorel.booyah.analytics.notification;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.analytics.AnalyticEvent;

public class NotificationEvent extends AnalyticEvent {

	@SerializedName("type")
	public final String type;
	
	public NotificationEvent(String eventName, String type) {
		super(eventName);
		this.type =  type;
	}

}
