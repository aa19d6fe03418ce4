package com.elrorel.booyah.conference.messages;

/**
 * Video Filter status request message - sent by a current participant when it wants to get an up-to-date status of
 * the video filter from another participants
 */
public class VideoEffectStatusRequest extends Message {

	/**
	 * Carries only the base fields; decode recognizes it by this action.
	 */
	private static final String ACTION = "videoEffectStatusRequest";

	public VideoEffectStatusRequest() {

		super(ACTION);
	}

	public static boolean actionEquals(String action) {
		
		return ACTION.equals(action);
	}
}
