/*
 * Conference message announcing a video effect change. The effect travels as its name, and
 * getEffect turns that name back into a VideoEffect through VideoEffect.fromName.
 */
package com.elrorel.booyah.conference.messages;

import com.elrorel.booyah.video.VideoEffect;

/**
 * Video Effect Message
 */
public class VideoEffectMessage extends Message {

	private static final String ACTION = "videoEffectChange";
	private String filter;

	public VideoEffectMessage(VideoEffect filter) {

		super(ACTION);
		this.filter = filter.getName();
	}

	public VideoEffect getEffect() {

		return VideoEffect.fromName(this.filter);
	}

	public static boolean actionEquals(String action) {
		
		return ACTION.equals(action);
	}
}
