/*
 * Conference message carrying the index of a clicked emoticon. Message.decode recognises it
 * through actionEquals on its action string, and Gson restores emoticonIndex from the JSON.
 */
package com.elrorel.booyah.conference.messages;

/**
 * Emoticon message
 */
public class EmoticonMessage extends Message {

	private static final String ACTION = "inConferenceEmoticonClicked";
	private int emoticonIndex;

	public EmoticonMessage(int emoticonIndex) {

		super(ACTION);
		this.emoticonIndex = emoticonIndex;
	}

	public int getEmoticonIndex() {

		return emoticonIndex;
	}

	public static boolean actionEquals(String action) {
		
		return ACTION.equals(action);
	}

	@Override
	public String toString() {

		return "inConferenceEmoticonClicked emoticon index " + emoticonIndex;
	}
}
