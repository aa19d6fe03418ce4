/*
 * Tracks one conference: its lifecycle state, its remote participants, its start and end times and
 * its listeners. The package-private transition methods (connecting, connected, disconnecting,
 * disconnected) and the participant methods update this state, report analytics events and notify
 * each registered ConferenceListener. The public disconnect only hands the work to the manager.
 * Time spent with at least one remote participant is summed over separate intervals. A conference
 * can be written to a Bundle and rebuilt from it in the Disconnected state, and Info gives a
 * JSON-serializable snapshot of it.
 */
package com.elrorel.booyah.conference;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.conference.messages.Message;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.utils.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class Conference {

    public enum State {
        Idle,
        Connecting,
        Connected,
        Disconnecting,
        Disconnected
    }

    private static final String TAG = Conference.class.getSimpleName();
    /**
     * Marks chatWithParticipantStartTime when no interval with participants is being timed.
     */
    private static final long INVALID_START_CHAT_TIME = -1L;
    private final ConferenceId id;
    private State state;
    private Date started;
    private Date ended;
    /**
     * A concurrent map, so the unsynchronized getters can read it while participants are added or
     * removed; getRemoteParticipantIds and getRemoteParticipants return its live views, not
     * copies.
     */
    private final Map<String, RemoteParticipant> remoteParticipants;
    /**
     * Notified in insertion order by every transition; addListener does not check for duplicates,
     * so a listener added twice is notified twice.
     */
    private List<ConferenceListener> listeners = new ArrayList<ConferenceListener>();
    /**
     * Null for conferences rebuilt by fromBundle.
     */
    private final ConferenceManager manager;
    private MibevoServerAddress address;
    /**
     * Peak count of remote participants present at the same time; it never decreases.
     */
    private int maxAdditionalParticipants;
    /**
     * Total milliseconds spent with at least one remote participant, summed over closed intervals
     * only; an interval still open is not included until updateChatWithParticipantDuration runs.
     */
    private long chatWithParticipantsDuration;
    private long chatWithParticipantStartTime = INVALID_START_CHAT_TIME;
    /**
     * Ids of participants reported as in the background; a plain HashSet that is changed only
     * inside the synchronized handleParticipantStateChanged, and getBgParticipants hands out the
     * set itself.
     */
    private final Set<String> bgParticipants;

    private static final String BUNDLE_STARTED_KEY = "CONFERENCE_STARTED";
    private static final String BUNDLE_ENDED_KEY = "CONFERENCE_ENDED";

    private final Map<String, Timer> bgParticipantsDelayTimerMap;

    /**
     * Every new conference starts Idle; a null listener is skipped by addListener.
     */
    Conference(ConferenceManager manager, ConferenceListener listener, ConferenceId id) {
        this.id = id;
        this.manager = manager;
        this.state = State.Idle;
        addListener(listener);
        remoteParticipants = new ConcurrentHashMap<String, RemoteParticipant>();
        bgParticipants = new HashSet<String>();
        bgParticipantsDelayTimerMap = new HashMap<String, Timer>();
    }

    public void addListener(ConferenceListener listener) {

        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns null when the bundle holds no valid conference id.
     */
    static Conference fromBundle(Bundle b) {

        Conference conference = null;
        ConferenceId id = ConferenceId.fromBundle(b);

        if (!id.isValid()) {
            return conference;
        }

        conference = new Conference(null, null, id);

        MibevoServerAddress serverAddress = MibevoServerAddress.fromBundle(b);
        if (serverAddress != null) {
            conference.setAddress(serverAddress);
        }
        long startedInMillis = b.getLong(BUNDLE_STARTED_KEY, 0);
        long endedInMillis = b.getLong(BUNDLE_ENDED_KEY, 0);

        // Both times must be positive; a bundle with only a start time leaves started and ended
        // null, so millisSinceStarted and millisSinceEnded return Long.MAX_VALUE.
        if (startedInMillis > 0 && endedInMillis > 0) {
            conference.started = new Date(startedInMillis);
            conference.ended = new Date(endedInMillis);
        }

        // A rebuilt conference has no manager and no listeners, and because it is Disconnected,
        // disconnect() does nothing on it.
        conference.state = State.Disconnected;

        return conference;
    }

    void setAddress(MibevoServerAddress address) {
        this.address = address;
    }

    public ConferenceId getId() {
        return id;
    }

    /**
     * The snapshot takes the current participant count and the current time as lastActive, with an
     * empty name.
     */
    public Info getInfo() {
        return new Info(id, size(), address);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return remoteParticipants.size();
    }

    public boolean hasParticipants() {
        return size() > 0;
    }

    public Date started() {
        return started;
    }

    public long millisSinceStarted() {
        // Returns Long.MAX_VALUE if the conference never connected; for example, a conference that
        // connected 5 seconds ago gives about 5000.
        return started == null ? Long.MAX_VALUE : new Date().getTime() - started.getTime();
    }

    public Date ended() {
        return ended;
    }

    public long millisSinceEnded() {
        return ended == null ? Long.MAX_VALUE : new Date().getTime() - ended.getTime();
    }

    public int getMaxAdditionalParticipants() {
        return maxAdditionalParticipants;
    }

    public long getChatWithParticipantsDuration() {
        return chatWithParticipantsDuration;
    }

    public RemoteParticipant getRemoteParticipant(String participantId) {
        return remoteParticipants.get(participantId);
    }

    public Set<String> getRemoteParticipantIds() {
        return remoteParticipants.keySet();
    }

    public Collection<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants.values();
    }

    public boolean hasRemoteParticipant(String participantId) {
        return remoteParticipants.containsKey(participantId);
    }

    public synchronized State getState() {
        return state;
    }

    public MibevoServerAddress getAddress() {
        return address;
    }

    public Set<String> getBgParticipants() {
        return bgParticipants;
    }

    /**
     * A running conference has no end time yet, so the current time is written as the end;
     * fromBundle then always finds both times. For example, a conference started at 1000 ms and
     * still running stores ended as now.
     */
    public void addToBundle(Bundle b) {
        id.addToBundle(b);
        if (address != null) {
            address.addToBundle(b);
        }

        if (started != null) {
            b.putLong(BUNDLE_STARTED_KEY, started.getTime());
            long endedInMillis = ended != null ? ended.getTime() : System.currentTimeMillis();
            b.putLong(BUNDLE_ENDED_KEY, endedInMillis);
        }
    }

    public synchronized void removeListener(ConferenceListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Acts only while Connecting or Connected, so repeated calls after the conference leaves those
     * states do nothing. The state itself is not changed here; it changes only through
     * disconnecting() and disconnected().
     */
    public synchronized void disconnect() {
        if (state == State.Connecting || state == State.Connected) {
            if (hasParticipants()) {
                // The open interval is closed first so that StatisticsManager receives the final
                // duration. When no participant is present, participantRemoved has already closed
                // it.
                updateChatWithParticipantDuration();
            }
            StatisticsManager.getInstance().onConferenceComplete(this);
            manager.disconnect(this);
        }
    }

    /**
     * Compares by ConferenceId; this is an overload, so collections that call equals(Object) do
     * not use it.
     */
    public boolean equals(Conference that) {
        return that != null && equals(that.id);
    }

    public boolean equals(ConferenceId that) {
        return this.id.equals(that);
    }

    /**
     * Stamps the message with this conference id and the current user id before the manager sends
     * it.
     */
    public void sendPublicMessage(Message msg) {
        msg.setConferenceInfo(id, BooyahApplication.userId());
        manager.sendPublicMessage(msg);
    }

    public void sendPrivateMessage(Message msg, String participantId) {
        msg.setConferenceInfo(id, BooyahApplication.userId());
        manager.sendPrivateMessage(msg, participantId);
    }

    //
    // Conference State Transition
    //
    void connecting() {
        // Only sets the state; it reports no event and notifies no listener.
        state = State.Connecting;
    }

    /**
     * The address must be set before this call, because the log line calls toString on it. The
     * start time is taken here, so timing runs from connection, not from connecting().
     */
    void connected() {
        Dispatcher.report(new MediaUriEvent("videochat_joinedcall", getInfo()));
        Logging.info(TAG, "conference " + id.getAsString() + " connected to: " + address.toString());
        started = new Date();
        state = State.Connected;
        for (ConferenceListener listener : listeners) {
            listener.onConferenceJoined(this);
        }
    }

    void disconnecting() {
        Dispatcher.report(new MediaUriEvent("leave_conference", getInfo()));
        state = State.Disconnecting;
    }

    /**
     * Stamps the end time and moves to Disconnected, then calls onConferenceLeft;
     * disconnectedOnNetworkError does the same but reports no analytics event and calls
     * onConferenceError instead.
     */
    void disconnected(boolean callFailed, String reason) {
        Dispatcher.report(new MediaUriEvent("videochat_leftcall", getInfo()));
        setDisconnectState();
        for (ConferenceListener listener : listeners) {
            listener.onConferenceLeft(this, callFailed, reason);
        }
    }

    void disconnectedOnNetworkError(String reason) {
        setDisconnectState();
        for (ConferenceListener listener : listeners) {
            listener.onConferenceError(this, reason);
        }
    }

    private void setDisconnectState() {
        ended = new Date();
        state = State.Disconnected;
    }

    //
    // Participants
    //
    synchronized void participantAdded(String participantId) {
        // The event is reported before the map changes. A repeated id replaces the existing entry
        // with a fresh RemoteParticipant and leaves size unchanged.
        Dispatcher.report(new MediaUriEvent("remote_participant_joined", getId(), getAddress()));
        remoteParticipants.put(participantId, new RemoteParticipant(participantId));
        // For example, with a peak of 3 and 2 present now, the value stays 3.
        maxAdditionalParticipants = Math.max(maxAdditionalParticipants, size());
        final RemoteParticipant remoteParticipant = getRemoteParticipant(participantId);
        if (remoteParticipant != null) {
            for (ConferenceListener listener : listeners) {
                listener.onParticipantAdded(this, remoteParticipant);
            }
        }
        // Opens an interval only if none is open, so a second participant joining does not restart
        // the timing.
        if (chatWithParticipantStartTime == INVALID_START_CHAT_TIME) {
            chatWithParticipantStartTime = System.currentTimeMillis();
        }
    }

    /**
     * An unknown id still reports the event but notifies no listener.
     */
    synchronized void participantRemoved(String participantId) {
        Dispatcher.report(new MediaUriEvent("remote_participant_left", getId(), getAddress()));
        RemoteParticipant participant = remoteParticipants.remove(participantId);
        if (participant != null) {
            for (ConferenceListener listener : listeners) {
                listener.onParticipantRemoved(this, participant);
            }
        }

        // Closes the interval when the last participant leaves. For example, if A joins at 0 s, B
        // at 10 s, A leaves at 20 s and B at 30 s, 30 s is added.
        if (!hasParticipants()) {
            updateChatWithParticipantDuration();
        }
    }

    /**
     * The participant must be in remoteParticipants, because its entry is used directly. A second
     * background report for the same id is ignored, but every foreground report accepts the stream
     * again, even for a participant that was never in the background.
     */
    public synchronized void handleParticipantStateChanged(String participantId, boolean isAppOnBackground) {
        final RemoteParticipant participant = remoteParticipants.get(participantId);
        if (isAppOnBackground) {
            if (!bgParticipants.contains(participantId)) {
                Logging.debug(TAG, "[R3D Related] Participant " + participantId + " Is going to Background Status = " + MediaBroker.getCurrentParticipantViewMode());
                bgParticipants.add(participantId);
                MediaBroker.INSTANCE.ignoreRemoteVideoStream(participantId);
                participant.setVideoStreamIgnored(true);
                MediaBroker.INSTANCE.attachCameraPlaceHolderImageToParticipant(participantId);
            }
        } else {
            bgParticipants.remove(participantId);
            MediaBroker.INSTANCE.acceptRemoteVideoStream(participantId);
            participant.setVideoStreamIgnored(false);
        }
    }

    /**
     * Closes the open interval, if there is one, and adds its length. For example, a start of 1000
     * ms and a current time of 4000 ms adds 3000 and resets the start to the marker; a call with
     * no open interval changes nothing.
     */
    public void updateChatWithParticipantDuration() {
        if (chatWithParticipantStartTime != INVALID_START_CHAT_TIME) {
            final long chatWithInterval = System.currentTimeMillis() - chatWithParticipantStartTime;
            chatWithParticipantsDuration += chatWithInterval;
            chatWithParticipantStartTime = INVALID_START_CHAT_TIME;
        }
    }

    public static Info noInfo() {
        return Info.noInfo();
    }

    /**
     * Immutable snapshot of a conference; name is never null, because null becomes an empty
     * string, and hasSetName relies on this.
     */
    public static class Info {

        public final ConferenceId id;
        public final int size;
        public final String name;
        public final Date lastActive;
        public final MibevoServerAddress address;

        /**
         * Builds an Info from the fields that fromString parses, with the last-active time in
         * epoch milliseconds.
         */
        Info(String id, int size, String name, long lastActiveInMillis, String serverAddress) {
            this(ConferenceId.fromString(id), size, name, new Date(lastActiveInMillis), MibevoServerAddress.fromString(serverAddress));
        }

        Info(ConferenceId id, int size, MibevoServerAddress address) {
            this(id, size, null, new Date(), address);
        }

        Info(ConferenceId id, int size, String name, Date lastActive, MibevoServerAddress address) {
            this.id = id;
            this.size = size;
            this.name = name == null ? "" : name;
            this.lastActive = lastActive;
            this.address = address;
        }

        static Info noInfo() {
            return new Info(ConferenceId.noConference(), 0, MibevoServerAddress.noMibevoServerAddress());
        }

        @Override
        public String toString() {
            // The keys written here match the keys fromString reads, so an Info with an address
            // survives a round trip.
            JsonObject jo = new JsonObject();
            jo.add("id", new JsonPrimitive(id.getAsString()));
            jo.add("size", new JsonPrimitive(size));
            jo.add("name", new JsonPrimitive(name));
            jo.add("lastActive", new JsonPrimitive(lastActive.getTime()));
            // The key is left out when there is no address. fromString then passes a null string
            // to MibevoServerAddress.fromString.
            if (address != null) {
                jo.add("mibevoServerAddress", new JsonPrimitive(address.toString()));
            }
            return jo.toString();
        }

        /**
         * Returns null when parsing fails or when any key other than mibevoServerAddress is
         * missing.
         */
        public static Info fromString(String json) {

            Info result = null;
            try {
                JsonParser parser = new JsonParser();
                JsonObject jo = parser.parse(json).getAsJsonObject();
                String addressString = null;
                if (jo.has("mibevoServerAddress")) {
                    addressString = jo.get("mibevoServerAddress").getAsString();
                }
                // lastActive is read as epoch milliseconds, the same unit that toString writes.
                result = new Info(jo.get("id").getAsString(), jo.get("size").getAsInt(), jo.get("name").getAsString(), jo.get("lastActive").getAsLong(), addressString);
            } catch (Exception e) {
                // no need to handle exception
            }

            return result;
        }

        /**
         * An empty name means that no name was set.
         */
        public boolean hasSetName() {
            return !name.equals("");
        }
    }
}
