/*
 * Builds a conference analytics event whose name is fixed to the join-message-error constant; only
 * the conference id is passed on, with no media address.
 */
package com.elrorel.booyah.analytics.comm;

import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.conference.ConferenceId;

public class JoinRequestErrorEvent extends ConferenceEvent {

    private static final String EVENT_NAME = "client_comm_join_message_error";

    public JoinRequestErrorEvent(ConferenceId conferenceId) {
        super(EVENT_NAME, conferenceId);
    }
}
