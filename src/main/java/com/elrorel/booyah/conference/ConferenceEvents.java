/*
 * Holds factory methods that create EventBus events for joining, leaving or failing a conference
 * and for participants being added, removed or changing presence. Every event constructor is
 * private, so instances come only from these factories, and no event type has a setter. Fields are
 * package-private, so readers outside this package can read only the participant id, through
 * getParticipantId.
 */
package com.elrorel.booyah.conference;

import com.elrorel.skeleton.application.EventBus;

public class ConferenceEvents {

    public static ConferenceJoinedEvent conferenceJoined(ConferenceId id) {
        return new ConferenceJoinedEvent(id);
    }

    public static ConferenceLeftEvent conferenceLeft(boolean callFailed, String reason) {
        return new ConferenceLeftEvent(callFailed, reason);
    }

    public static ConferenceErrorEvent conferenceError(String reason) {
        return new ConferenceErrorEvent(reason);
    }

    public static ParticipantAddedEvent participantAdded(String participantId) {
        return new ParticipantAddedEvent(participantId);
    }

    public static ParticipantRemovedEvent participantRemoved(String participantId) {
        return new ParticipantRemovedEvent(participantId);
    }

    public static PresenceUpdateEvent presenceUpdate(String participantId) {
        return new PresenceUpdateEvent(participantId);
    }

    /**
     * Carries only the id of the conference that was joined.
     */
    public static class ConferenceJoinedEvent implements EventBus.Event {

        final ConferenceId conferenceId;

        private ConferenceJoinedEvent(ConferenceId conferenceId) {
            this.conferenceId = conferenceId;
        }
    }

    /**
     * Carries whether the call failed and the reason given for leaving, with the same values that
     * ConferenceListener.onConferenceLeft receives.
     */
    public static class ConferenceLeftEvent implements EventBus.Event {

        final boolean callFailed;
        final String reason;

        private ConferenceLeftEvent(boolean callFailed, String reason) {
            this.callFailed = callFailed;
            this.reason = reason;
        }
    }

    /**
     * Carries only a reason string, with no conference id or failure flag.
     */
    public static class ConferenceErrorEvent implements EventBus.Event {

        final String reason;

        private ConferenceErrorEvent(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Shared base class for the three participant events; its protected constructor lets
     * subclasses outside this file extend it.
     */
    public static class ParticipantEvent implements EventBus.Event {

        final String participantId;

        protected ParticipantEvent(String participantId) {
            this.participantId = participantId;
        }

        public String getParticipantId() {
            return participantId;
        }
    }

    public static class ParticipantAddedEvent extends ParticipantEvent {
        private ParticipantAddedEvent(String participantId) {
            super(participantId);
        }
    }

    public static class ParticipantRemovedEvent extends ParticipantEvent {
        private ParticipantRemovedEvent(String participantId) {
            super(participantId);
        }
    }

    /**
     * Carries only the participant id; any presence details must be looked up elsewhere.
     */
    public static class PresenceUpdateEvent extends ParticipantEvent {
        private PresenceUpdateEvent(String participantId) {
            super(participantId);
        }
    }
}
