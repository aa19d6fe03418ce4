package com.elrorel.booyah.analytics;

/**
 * Base class for all analytics events business logic 'side'.
 * {@link ConferenceEvent}
 */
public class AnalyticEvent extends Event {

	/**
	 * Subclasses pass their event name straight through to Event unchanged.
	 */
	public AnalyticEvent(String eventName) {
		super(eventName);
	}

}
