/*
 * Builds an analytics event whose name is fixed to the join-message-ok constant, and passes that
 * name, the conference id and the media server address up to MediaUriEvent.
 */
package com.elrorel.booyah.analytics.comm;

import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.conference.ConferenceId;

public class JoinRequestAckEvent extends MediaUriEvent {

    private static final String EVENT_NAME = "client_comm_join_message_ok";

    public JoinRequestAckEvent(ConferenceId conferenceId, MibevoServerAddress mediaUri) {
        super(EVENT_NAME, conferenceId, mediaUri);
    }

}
