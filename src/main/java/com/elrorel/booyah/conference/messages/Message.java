/*
 * Base conference message. Each message built with an action gets a random UUID id,
 * setConferenceInfo stamps the conference and sender, and encode turns the object into JSON with
 * Gson. decode does the reverse: it reads the action field and picks the matching subclass.
 */
package com.elrorel.booyah.conference.messages;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.skeleton.application.EventBus;

import java.util.UUID;

/**
 * Parent class for all message types that can be sent between the people in the conference
 */
public class Message implements EventBus.Event  {

	private static final Gson GSON = new Gson();
	private static final JsonParser PARSER = new JsonParser();
	
	private String id;
	private String action;
	private String conference;
	private String from;

	public Message() {
	}

    public Message(String action) {

    	this.id = UUID.randomUUID().toString();
    	this.action = action;
    }

    public String getId() {

		return this.id;
	}

    public String getFrom() {

		return this.from;
	}

    public String getAction() {

		return this.action;
	}

	public ConferenceId getConferenceId() {
	    
		return ConferenceId.fromString(conference);
    }

	/**
	 * Stores the conference as its string form, which getConferenceId parses back.
	 */
	public void setConferenceInfo(ConferenceId conferenceId, String senderId) {
	    
		this.conference = conferenceId.getAsString();
		this.from = senderId;
	}

    /**
     * Serializes the runtime class, so a subclass's own fields, such as emoticonIndex, appear
     * beside id, action, conference and from.
     */
    public String encode() {

		return GSON.toJson(this);
	}

    @Override
    public String toString() {
        return encode();
    }

	public static Message decode(String json) {

		Message message = null;
		JsonObject jsonObject;
		String action;
		try {
			jsonObject = PARSER.parse(json).getAsJsonObject();
			action = jsonObject.get("action").getAsString();
		} catch (Exception e) {
			// unparsable input or no action: nothing to decode
			return message;
		}
		// Each subclass matches only its own action string, so
		// {"action":"videoEffectStatusRequest"} becomes a VideoEffectStatusRequest, and an action
		// none of them matches leaves message null.
		if (InAppStateMessage.actionEquals(action)) {
			message = GSON.fromJson(jsonObject, InAppStateMessage.class);
		} else if (EmoticonMessage.actionEquals(action)) {
			message = GSON.fromJson(jsonObject, EmoticonMessage.class);
		} else if (VideoEffectMessage.actionEquals(action)) {
			message = GSON.fromJson(jsonObject, VideoEffectMessage.class);
		} else if (VideoEffectStatusRequest.actionEquals(action)) {
			message = GSON.fromJson(jsonObject, VideoEffectStatusRequest.class);
		}
		return message;
	}
}
