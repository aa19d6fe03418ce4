package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;

/**
 * Base class for analytics events tied to a conference.
 * 
 * The conference can be given as a {@link Conference}, a {@link ConferenceId}
 * or a plain <code>conferenceId</code> string.
 * {@link ConferenceId#noConference()} is used when there is no related
 * {@link Conference}.
 */
public class ConferenceEvent extends AnalyticEvent {

	@SerializedName("conference_id")
	public final String conferenceId;

	/**
	 * A null ConferenceId falls back to the no-conference id, so conference_id is set.
	 */
	public ConferenceEvent(String eventName, ConferenceId conferenceId) {
		super(eventName);
		this.conferenceId = conferenceId == null ? ConferenceId.noConference().getAsString() : conferenceId
			.getAsString();
	}

	/**
	 * The string is stored as given, with no fallback; null stays null.
	 */
	public ConferenceEvent(String eventName, String conferenceId) {
		super(eventName);
		this.conferenceId = conferenceId;
	}

	public ConferenceEvent(String eventName, Conference conference) {
		super(eventName);
		// Both a null conference and a conference without an id fall back to the no-conference id.
		if (conference != null && conference.getId() != null) {
			this.conferenceId = conference.getId().getAsString();
		}
		else {
			this.conferenceId = ConferenceId.noConference().getAsString();
		}
	}

}
