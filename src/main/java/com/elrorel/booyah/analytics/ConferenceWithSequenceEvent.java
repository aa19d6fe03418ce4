/*
 * Adds a serialized sequence_id string to a conference event. The conference id is resolved by
 * ConferenceEvent, which uses the no-conference id when the given id is null.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.ConferenceId;

/**
 * Conference event that also carries a sequence id.
 */
public class ConferenceWithSequenceEvent extends ConferenceEvent {

	@SerializedName("sequence_id")
	private final String sequenceId;

	public ConferenceWithSequenceEvent(String eventName, ConferenceId conferenceId, String sequenceId) {
		super(eventName, conferenceId);
		this.sequenceId = sequenceId;
	}
}
