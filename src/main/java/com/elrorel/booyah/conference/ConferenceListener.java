package com.elrorel.booyah.conference;

import com.elrorel.booyah.application.BooyahApplication;

public interface ConferenceListener {

    /**
     * Called once the given conference has been joined.
     */
    public void onConferenceJoined(Conference conference);

    /**
     * Get notified when a conference is ended/disconnected. This is a lifecycle event and if following
     * this a user want's to do anything with the given conference he should remember that he can't since
     * the conference is disconnected.
     *
     * @param conference
     *            the conference that was ended/disconnected
     * @param callFailed
     *            whether the call failed
     * @param reason
     *            the reason the conference was left
     */
    public void onConferenceLeft(Conference conference, boolean callFailed, String reason);

    /**
     * Get notified when a user (remote participant) joins our MibevoConference.
     *
     * @param conference
     *            the conference that was joined.
     * @param participant
     *            the remote participant that was added, meaning joined the conference.
     */
    public void onParticipantAdded(Conference conference, RemoteParticipant participant);

    /**
     * Get notified when a user (remote participant) left our MibevoConference.
     *
     * @param conference
     *            the conference that was left.
     * @param participant
     *            the remote participant that was removed, meaning left the conference.
     */
    public void onParticipantRemoved(Conference conference, RemoteParticipant participant);

    /**
     * Called with the conference and a reason describing the error.
     */
    public void onConferenceError(Conference conference, String reason);

    /**
     * A tiny implementation of the ConferenceListener interface that simply runs the received listener method in the MAIN thread.
     */
    public static class MainThreadListenerExecuter implements ConferenceListener {

        /**
         * The wrapped listener. Each callback is handed to the main thread and runs later, not on
         * the caller's thread. The arguments are passed as the same references, not copies.
         */
        private ConferenceListener listener;

        /**
         * The listener must be non-null. It is only used later on the main thread, so a null shows
         * up there, not here.
         */
        public MainThreadListenerExecuter(ConferenceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConferenceJoined(final Conference conference) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onConferenceJoined(conference);
                }
            });
        }

        @Override
        public void onConferenceLeft(final Conference conference, final boolean callFailed, final String reason) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onConferenceLeft(conference, callFailed, reason);
                }
            });

        }

        @Override
        public void onParticipantAdded(final Conference conference, final RemoteParticipant participant) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onParticipantAdded(conference, participant);
                }
            });

        }

        @Override
        public void onParticipantRemoved(final Conference conference, final RemoteParticipant participant) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onParticipantRemoved(conference, participant);
                }
            });
        }

        @Override
        public void onConferenceError(final Conference conference, final String reason) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onConferenceError(conference, reason);
                }
            });
        }

    }

}
