/*
 * Conference events about join push messages, carrying the push identifier under "guid". The base
 * constructor is protected, so outside code creates these events through the nested Received and
 * Sent classes, which differ only in the fixed event name they pass.
 */
package com.elrorel.booyah.analytics.comm;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.conference.ConferenceId;

public class PushEvent extends ConferenceEvent {

    @SerializedName("guid")
    private final String pushId;

    protected PushEvent(String eventName, String pushId, ConferenceId conferenceId) {
        super(eventName, conferenceId);
        this.pushId = pushId;
    }

    public static class Received extends PushEvent {
        private static final String EVENT_NAME = "client_comm_join_push_received";

        public Received(String pushId, ConferenceId conferenceId) {
            super(EVENT_NAME, pushId, conferenceId);
        }
    }

    public static class Sent extends PushEvent {
        private static final String EVENT_NAME = "client_comm_join_push_sent";

        public Sent(String pushId, ConferenceId conferenceId) {
            super(EVENT_NAME, pushId, conferenceId);
        }
    }


}
