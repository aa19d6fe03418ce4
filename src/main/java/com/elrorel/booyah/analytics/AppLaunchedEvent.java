/*
 * An analytics event named "app_launch" that hands the given Branch parameters to BranchEvent,
 * which keeps them as a JSON object or null.
 */
package com.elrorel.booyah.analytics;

import com.elrorel.booyah.branchio.BranchParameters;

/**
 * Represents an {@link #EVENT_NAME}.
 */
public class AppLaunchedEvent extends BranchEvent {

	/**
	 * Occurs when app_launched
	 */
	public static final String EVENT_NAME = "app_launch";

	public AppLaunchedEvent(BranchParameters branchParameters) {
		super(EVENT_NAME, branchParameters);
	}

}
