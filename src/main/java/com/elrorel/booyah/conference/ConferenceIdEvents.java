/*
 * Event types posted on the bus for a conference ID lookup: one carries the returned ConferenceId,
 * the other only signals that retrieval failed and holds no data.
 */
package com.elrorel.booyah.conference;

import com.elrorel.skeleton.application.EventBus;

public class ConferenceIdEvents {


    public static class ConferenceIdReturnedEvent implements EventBus.Event {

        private final ConferenceId conferenceId;

        public ConferenceIdReturnedEvent(ConferenceId conferenceId) {
            this.conferenceId = conferenceId;
        }

        public ConferenceId getConferenceId() {
            return conferenceId;
        }
    }

    public static class ConferenceIdRetrievalErrorEvent implements EventBus.Event {

    }

}
