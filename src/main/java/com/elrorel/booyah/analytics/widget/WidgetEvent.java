/*
 * Analytics event with a name chosen by the caller that records the given sharing app's analytics
 * name, which Gson writes under "available_platforms".
 */
package com.elrorel.booyah.analytics.widget;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.share.AppManager;

public class WidgetEvent extends AnalyticEvent {
	
	@SerializedName("available_platforms")	
	public final String platform;
	
	public WidgetEvent(String eventName, AppManager.SharingApp onTopOfApp) {
		super(eventName);
		platform = onTopOfApp.getAnalyticsName();
		
	}

}
