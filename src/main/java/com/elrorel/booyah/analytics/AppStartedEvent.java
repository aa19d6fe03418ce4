/*
 * Builds the "app_started" analytics event. The Branch parameters go to the BranchEvent base, and
 * the parent device id is taken from them, or null when they are absent. Three UTM values are read
 * from the referrer cache once, in the constructor, so the event records what the cache held when
 * it was created.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.branchio.BranchParameters;

import java.util.Map;

/**
 * Represents an {@link #EVENT_NAME}.
 */
public class AppStartedEvent extends BranchEvent {

	/**
	 * Occurs when app_started
	 */
	public static final String EVENT_NAME = "app_started";

	@SerializedName("utm_source")
	private String mUtmSource;
	
	@SerializedName("utm_medium")
	private String mUtmMedium;
	
	@SerializedName("utm_campaign")
	private String mUtmCampaign;

	@SerializedName("parent_device_id")
	private final String mParentDeviceId;

	public AppStartedEvent(BranchParameters branchParameters) {
		super(EVENT_NAME, branchParameters);
		mParentDeviceId = branchParameters != null ? branchParameters.getDeviceId() : null;
		// The cache is read synchronously while the event is built. A key absent from the map
		// leaves its UTM field null, and a stored value that is not a String makes the cast throw
		// ClassCastException.
		Map<String, ?> cache = DataCache.getAll(BooyahApplication.context(), "CACHE_REFERRER_STORE");
		mUtmSource = (String) cache.get("utm_source");
		mUtmMedium = (String) cache.get("utm_medium");
		mUtmCampaign = (String) cache.get("utm_campaign");
	}

}
