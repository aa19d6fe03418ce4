/*
 * Builds a conference analytics event whose name is fixed to the join-request constant; only the
 * conference id goes to ConferenceEvent, with no media address.
 */
package com.elrorel.booyah.analytics.comm;

import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.conference.ConferenceId;

public class JoinRequestEvent extends ConferenceEvent {

    private final static String EVENT_NAME = "client_comm_join_request";

    public JoinRequestEvent(ConferenceId conferenceId) {
        super(EVENT_NAME, conferenceId);
    }


}
