package com.elrorel.booyah.conference;

import com.elrorel.booyah.application.BooyahApplication;

/**
 * participant, which represents a remote user in the conference
 */
public class RemoteParticipant extends Participant {

	RemoteParticipant(String id) {

		super(id);
	}

	@Override
	public void setAudioMuted(boolean muted) {

		// Updates the flag and the mute icon, then mutes or unmutes this participant's audio
		// natively, so muting a remote participant is heard and not only shown.
		super.setAudioMuted(muted);
		BooyahApplication.conferenceManager().muteParticipant(getId(), muted);
	}

	@Override
	public boolean isLocal() {

		return false;
	}

	@Override
	public boolean isRemote() {

		return true;
	}
}
