/*
 * Keeps one active conference and at most one queued next conference, and drives them through a
 * MibevoHandler on its own low-priority thread. A connect request either starts a conference,
 * returns the one already connecting or connected with the same ID, or queues the new one and
 * disconnects the current one; the later left event promotes the queued conference. Joining takes
 * two steps: the server pool assigns an address asynchronously, then the conference is connected
 * only if it is still the active one. Incoming Mibevo messages are decoded and reposted on the
 * bus, and participant events update the active conference.
 */
package com.elrorel.booyah.conference;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;

import com.google.gson.JsonParser;
import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.MibevoHandler;
import com.elrorel.booyah.analytics.ConferenceWithSequenceEvent;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.audio.RoundsAudioManager;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.balancingserver.MibevoServerPoolManager;
import com.elrorel.booyah.conference.messages.InAppStateMessage;
import com.elrorel.booyah.conference.messages.Message;
import com.elrorel.booyah.parse.ParsePushManager;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

import java.util.UUID;

/**
 * This class manages the active conference through the MibevoHandler, posts
 * received messages on the bus and exposes an API for the conference objects
 * to send private and public messages.
 */
public class ConferenceManager implements NativeRoundsMibevoClient.MessagingListener, EventBus.Listener {
    /**
     * Used by shouldForceDisconnect: a previous conference on the same server that ended less than
     * this many milliseconds ago is force-disconnected before the new one connects.
     */
    private static final long SAFE_INTERVAL_FOR_SAME_CONFERENCE_ID = 30000; // 30
                                                                            // seconds
    private static final String LAST_CONFERENCE_DATA_KEY = "lastconferencedata";

    private static final JsonParser PARSER = new JsonParser();

    private final MibevoHandler mibevoHandler;
    private final LocalParticipant localParticipant;
    /**
     * Null when there is no conference; set by connect(ConferenceId, ...) and replaced from
     * nextConference in onConferenceLeft.
     */
    private Conference activeConference;
    /**
     * The conference to connect once the active one reports it has left; a later queueing call
     * overwrites it.
     */
    private Conference nextConference;
    /**
     * The last conference that was reset. It is used by shouldForceDisconnect and
     * getFallbackMibevoServerAddress.
     */
    private Conference previousConference;

    /**
     * A random UUID made on each connect request and reported with the analytics events of that
     * call; disconnect clears it.
     */
    private String callSessionSequenceId;

    private NativeRoundsMibevoClient.MessagingListener messagingListener;

    /**
     * Registers on the bus first, then starts the handler thread whose looper runs the Mibevo
     * calls and hands that handler to MediaBroker.
     */
    public ConferenceManager() {
        BooyahApplication.bus().register(this, EventBus.Strategy.NotMain);

        HandlerThread threadMibevo = new HandlerThread(
                MibevoHandler.class.getCanonicalName(),
                Process.THREAD_PRIORITY_LOWEST);
        threadMibevo.start();
        // Mibevo calls run on the looper of this dedicated thread.
        mibevoHandler = new MibevoHandler(threadMibevo.getLooper());
        localParticipant = new LocalParticipant(BooyahApplication.userId());

        MediaBroker.INSTANCE.initMediaBroker(mibevoHandler);
        MediaBroker.INSTANCE.setApplicationContext(BooyahApplication.context());
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public boolean hasActiveConference() {
        return activeConference != null;
    }

    public Conference getActiveConference() {
        return activeConference;
    }

    public MibevoServerAddress getActiveConferenceMediaUri() {
        return hasActiveConference() ? activeConference.getAddress() : null;
    }

    /**
     * Reads the info string that onParticipantAdded stores; returns null if none has been stored
     * yet.
     */
    public Conference.Info getLastConferenceInfo() {
        String infoData = DataCache.getString(BooyahApplication.context(),
                LAST_CONFERENCE_DATA_KEY);
        return infoData == null ? null : Conference.Info.fromString(infoData);
    }

    /**
     * Returns Conference.Info.noInfo() instead of null when no conference is active.
     */
    public Conference.Info getActiveConferenceInfo() {
        Conference activeConference = getActiveConference();
        return activeConference != null ? activeConference.getInfo() : Conference.Info
                .noInfo();
    }

    /**
     * Replaces previousConference only if the bundle yields a conference, so an empty bundle keeps
     * the current value for shouldForceDisconnect and getFallbackMibevoServerAddress.
     */
    public synchronized void checkPreviousConferenceInBundle(Bundle savedInstanceState) {
        Conference previousConference = Conference.fromBundle(savedInstanceState);
        if (previousConference != null)
            this.previousConference = previousConference;
    }
    
    /**
     * Queues the given conference and asks the active one to disconnect; onConferenceLeft then
     * connects the queued one.
     */
    public synchronized void reconnectToNextConference(ConferenceId conferenceId, ConferenceListener listener){
        nextConference = new Conference(this, listener, conferenceId);
        disconnect(activeConference);
    }

    private boolean isEqualsActiveConference(ConferenceId conferenceId) {
        return hasActiveConference() && activeConference.getId().equals(conferenceId);
    }

    /**
     * Returns the Conference object the caller should keep, which is not always the one built
     * here. With no active conference the new one connects at once; with an active conference of
     * the same ID that is Connecting or Connected, the existing object comes back; otherwise the
     * new one is queued and the active one is disconnected.
     */
    public synchronized Conference connect(ConferenceId conferenceId, ConferenceListener listener, boolean recreatingLastConference) {
        Conference conference = new Conference(this, listener, conferenceId);

        callSessionSequenceId = UUID.randomUUID().toString();
        Dispatcher.report(new ConferenceWithSequenceEvent("sys_outgoingcall_attempted", conferenceId, callSessionSequenceId));
        if (recreatingLastConference) {
            ParsePushManager.notifyCompatibilityAllLastConferenceParticipants(conferenceId);
        }
        // The join notification is skipped when the ID equals the active conference's ID, so
        // rejoining the same conference does not notify again.
        if (!isEqualsActiveConference(conferenceId))
            ParsePushManager.notifyParseOnJoin(conferenceId);

        if (activeConference == null) {
            activeConference = conference;
            connect();
        } else if (activeConference.getId().equals(conferenceId)
                && (activeConference.getState() == Conference.State.Connecting || activeConference
                        .getState() == Conference.State.Connected)) {
            // The freshly built conference is dropped, so no second connection is made for the
            // same ID.
            conference = activeConference;
        } else {
            nextConference = conference;
            // Duration and statistics for the outgoing conference are recorded before disconnect
            // changes its state.
            if (activeConference.hasParticipants()) {
                activeConference.updateChatWithParticipantDuration();
            }
            StatisticsManager.getInstance().onConferenceComplete(activeConference);
            // disconnect clears the sequence id, which belongs to the queued conference now.
            String sequenceId = callSessionSequenceId;
            disconnect(activeConference);
            // Puts back the ID generated at the top of this call, so the queued conference's join
            // request is reported with it.
            callSessionSequenceId = sequenceId;
            conference = nextConference;
        }

        return conference;
    }

    public void stopMic() {
        mibevoHandler.mibevoThreadStopMic();
    }

    public void startMic() {
        mibevoHandler.mibevoThreadStartMic();
    }

    public ConferenceId getConferenceIdForSharing() {
        return hasActiveConference() ? activeConference.getId() : ConferenceId
                .getUnusedConferenceId();
    }

    public String getParticipantIdForCoordinates(PointF point) {
        return mibevoHandler.getParticipantIdForCoordinates(point);
    }

    public void muteParticipant(String participantId, boolean mute) {
        mibevoHandler.muteParticipant(participantId, mute);
    }

    /**
     * Drops messages that fail to decode, messages sent by the local user, and messages whose
     * conference ID does not match the active conference.
     */
    @Override
    public void onPublicMessageReceived(String encodedMessage, String participantId) {
        Message message = Message.decode(encodedMessage);
        if (message != null && !message.getFrom().equals(BooyahApplication.userId())
            && message.getConferenceId().equals(activeConference)) {
            BooyahApplication.bus().post(message);
        }
    }

    @Override
    public void onPrivateMessageReceived(String encodedMessage, String participantId) {
        // Filters like the public handler, except that the sender is not checked.
        Message message = Message.decode(encodedMessage);
        if (message != null && message.getConferenceId().equals(activeConference)) {
            BooyahApplication.bus().post(message);
        }
    }

    /**
     * The messaging listener is registered before the conference is marked connected;
     * resetConference undoes it.
     */
    @Subscribe
    public synchronized void onConferenceJoined(ConferenceEvents.ConferenceJoinedEvent event) {
        mibevoHandler.registerMessagingListener(this);
        activeConference.connected();
    }

    /**
     * Unlike onConferenceLeft, this does not promote nextConference.
     */
    @Subscribe
    public synchronized void onNetworkError(ConferenceEvents.ConferenceErrorEvent event) {
        if (hasActiveConference()) {
            activeConference.disconnectedOnNetworkError(event.reason);
            resetConference();
        }
    }

    /**
     * Ends the active conference, then promotes and connects the queued one if there is one, which
     * completes a switch started by connect or reconnectToNextConference.
     */
    @Subscribe
    public synchronized void onConferenceLeft(ConferenceEvents.ConferenceLeftEvent event) {
        activeConference.disconnected(event.callFailed, event.reason);
        resetConference();
        if (nextConference != null) {
            activeConference = nextConference;
            nextConference = null;
            connect();
        }
    }

    /**
     * Unregistering stops message delivery for the ended conference; keeping it as
     * previousConference lets a quick reconnect to the same server force a disconnect and lets the
     * fallback address reuse its server.
     */
    private void resetConference() {
        mibevoHandler.unregisterMessagingListener(this);
        previousConference = activeConference;
        activeConference = null;
    }

    /**
     * Tells the native layer about the participant before adding them to the active conference,
     * then stores the conference info so getLastConferenceInfo can return it later.
     */
    @Subscribe
    public void onParticipantAdded(ConferenceEvents.ParticipantAddedEvent event) {
        NativeRoundsMibevoClient.R3DJoinGroupParticipant(event.participantId);

        activeConference.participantAdded(event.participantId);
        if (activeConference.size() > 0) {
            DataCache.putString(BooyahApplication.context(),
                    LAST_CONFERENCE_DATA_KEY, activeConference.getInfo()
                            .toString());
        }

        // Notify the new participant of our in-app state while the conference isn't visible
        if (!ChatActivity.isConferenceVisible()) {
            BooyahApplication
                    .conferenceManager()
                    .getActiveConference()
                    .sendPrivateMessage(new InAppStateMessage(false),
                            event.participantId);
        }
    }

    @Subscribe
    public void onParticipantRemoved(ConferenceEvents.ParticipantRemovedEvent event) {
        // Mirrors onParticipantAdded: the native layer first, then the active conference.
        NativeRoundsMibevoClient.R3DLeaveGroupParticipant(event.participantId);

        activeConference.participantRemoved(event.participantId);
    }

    /**
     * Acts only when the given conference is the active one and is not already Disconnecting or
     * Disconnected, so repeated calls do nothing; the active field is cleared later, when the left
     * or error event arrives.
     */
    synchronized void disconnect(Conference conference) {
        if (activeConference.equals(conference)
                && conference.getState() != Conference.State.Disconnecting
                && conference.getState() != Conference.State.Disconnected) {
            Dispatcher.report(new MediaUriEvent(
                    "client_comm_exit_conference", conference.getId(),
                    conference.getAddress()));
            callSessionSequenceId = null;
            conference.disconnecting();
            mibevoHandler.disconnectConference(conference);
            RoundsAudioManager.INSTANCE.unregisterRoundsAudio();
        }
    }

    /**
     * Messages are encoded here and sent through the handler thread; private messages go to the
     * participant with the given ID.
     */
    void sendPublicMessage(Message message) {
        mibevoHandler.sendPublicMessage(message.encode());
    }

    void sendPrivateMessage(Message message, String participant) {
        mibevoHandler.sendPrivateMessage(message.encode(), participant);
    }

    Rect getCoordinatesForParticipant(String id) {
        return mibevoHandler.getCoordinatesForParticipant(id);
    }

    /**
     * Captures the active conference before the asynchronous server request so the callback can
     * tell whether it was replaced in the meantime.
     */
    private synchronized void connect() {
        activeConference.connecting();
        final Conference currentConference = activeConference;
        Dispatcher.report(new ConferenceWithSequenceEvent(
                "client_comm_join_call_request", currentConference.getId(),
                callSessionSequenceId));

        MibevoServerPoolManager.getInstance().getMibevoServerFor(
                activeConference.getId(),
                new MibevoServerPoolManager.MibevoServerCallback() {
                    @Override
                    public void onServerAssigned(MibevoServerAddress address) {
                        ConferenceManager.this.connect(address, currentConference);
                    }
                });
    }

    /**
     * Ignores an address that arrives after the conference it was requested for stopped being
     * active, for example after a newer connect queued and promoted another one.
     */
    private synchronized void connect(MibevoServerAddress address,
            Conference currentConference) {
        if (currentConference.equals(activeConference)) {
            final String host = address.host;
            final String port = address.portAsString();
            final String conferenceId = activeConference.getId()
                    .getAsString();
            // Stored before connecting because shouldForceDisconnect compares it with the previous
            // conference's address and disconnect reports it.
            activeConference.setAddress(address);

            RoundsAudioManager.INSTANCE.registerRoundsAudio(false);

            // If the force-disconnect path is taken, the connection is opened only from its
            // callback, after the old session on that server is dropped.
            if (shouldForceDisconnect()) {
                MibevoServerPoolManager.getInstance().forceDisconnect(
                        previousConference.getId(),
                        new MibevoServerPoolManager.MibevoServerCallback() {
                            @Override
                            public void onForceDisconnect() {
                                mibevoHandler.connectConference(host, port,
                                        conferenceId);
                            }
                        });
            } else {
                mibevoHandler.connectConference(host, port, conferenceId);
            }
        }
    }

    /**
     * All four conditions must hold. Example: the previous conference used the same server address
     * and ended 12000 ms ago, which is less than 30000, so the result is true; after 31000 ms it
     * is false.
     */
    private boolean shouldForceDisconnect() {
        return previousConference != null
                && previousConference.getAddress() != null
                && previousConference.getAddress().equals(
                        activeConference.getAddress())
                && previousConference.millisSinceEnded() < SAFE_INTERVAL_FOR_SAME_CONFERENCE_ID;
    }

    /**
     * Reuses the previous conference's address only when it had one and had the same ID as the
     * active conference; otherwise builds one from the environment's fallback host and port.
     */
    public MibevoServerAddress getFallbackMibevoServerAddress() {
        if (previousConference != null
                && activeConference != null
                && previousConference.getAddress() != null
                && previousConference.getId().equals(activeConference.getId())) {
            return previousConference.getAddress();
        } else {
            return new MibevoServerAddress(BooyahApplication.environment()
                    .getFallbackMibevoServerHost(), BooyahApplication
                    .environment().getFallbackMibevoServerPort());
        }
    }

    /**
     * 
     * @param message
     *            participant state changed to foreground/background
     */
    @Subscribe
    public synchronized void onParticipantStateChange(InAppStateMessage message) {
        // Forwards the sender and background flag to the active conference only when one exists;
        // otherwise the message is dropped.
        if (BooyahApplication.conferenceManager().hasActiveConference()) {
            Conference conference = BooyahApplication.conferenceManager()
                    .getActiveConference();
            conference.handleParticipantStateChanged(
                    message.getFrom(),
                    message.isInBackground());
        }
    }

}
