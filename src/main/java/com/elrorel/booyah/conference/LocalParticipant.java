package com.elrorel.booyah.conference;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.application.BooyahApplication;

/**
 * participant, which represents the local user
 */
public class LocalParticipant extends Participant {

	LocalParticipant(String id) {

		super(id);
	}

	@Override
	public void setAudioMuted(boolean muted) {

		// Goes through setMuted with notification, so the bus hears every mute change made through
		// the Participant API.
		setMuted(muted, false);
	}

	@Override
	public boolean isLocal() {

		return true;
	}

	@Override
	public boolean isRemote() {

		return false;
	}

	/**
	 * @param muted the new muted value
	 * @param quiet true if the local system should not be notified
	 */
	public void setMuted(boolean muted, boolean quiet) {

		super.setAudioMuted(muted);
		// The native audio recorder runs only while unmuted. Muting also updates the icon via
		// super.
		NativeRoundsMibevoClient.RSEEnableAudioRecorder(!muted);
		if (!quiet) {
			// Posts the value just stored by the super call, not the argument.
			BooyahApplication.bus().post(new UIEvents.LocalParticipantMuteStateChangeEvent(mAudioMuted));
		}
	}
}
