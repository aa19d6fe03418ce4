package com.elrorel.booyah.analytics;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.branchio.BranchParameters;

/**
 * Represents a base event which is the super class for {@link AppStartedEvent}
 * and {@link AppLaunchedEvent}.
 */
public class BranchEvent extends AnalyticEvent {

	@SerializedName("branch_params")
	private final JsonObject branchParameters;

	protected BranchEvent(String eventName, BranchParameters branchParameters) {
		super(eventName);
		// Kept as a Gson JsonObject so branch_params serializes as a nested object; null input
		// leaves it null.
		this.branchParameters = branchParameters == null ? null : branchParameters.getAsGson();
	}

}
