/*
 * Holds one conference participant's id and its muted and camera-ignored flags. Each flag change
 * is mirrored to the native renderer as an icon visibility of 1.0 (shown) or 0.0 (hidden), and
 * subclasses decide whether the participant is local or remote.
 */
package com.elrorel.booyah.conference;

import android.graphics.Rect;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.application.BooyahApplication;

/**
 * abstract participant
 */
public abstract class Participant {

	protected final String id;
	protected boolean mAudioMuted;
	protected boolean mVideoStreamIgnored;

	protected Participant(String id) {

		this.id = id;
		mAudioMuted = false;
	}

	public String getId() {

		return id;
	}

	public boolean isAudioMuted() {

		return mAudioMuted;
	}

	public void setAudioMuted(boolean muted) {

		mAudioMuted = muted;
		NativeRoundsMibevoClient.R3DSetMuteIconVisibility(getId(), mAudioMuted ? 1.0f : 0.0f);
	}

	public void toggleMute() {

		// Goes through the overridable setAudioMuted, so for a local participant the audio
		// recorder is switched as well.
		setAudioMuted(!mAudioMuted);
	}

	public abstract boolean isLocal();

	public abstract boolean isRemote();

	public Rect getStreamCoordinates() {

		return BooyahApplication.conferenceManager().getCoordinatesForParticipant(id);
	}

	public void setVideoStreamIgnored(boolean ignored) {

		mVideoStreamIgnored = ignored;
		NativeRoundsMibevoClient.R3DSetNoCameraIconVisibility(getId(), ignored ? 1.0f : 0.0f);
	}

	public boolean isVideoStreamIgnored() {

		return mVideoStreamIgnored;
	}
}
