package com.elrorel.booyah.parse;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParsePushManager {
    private static final String TAG = ParsePushManager.class.getName();

    private static final String APP_ID = BooyahApplication.environment().getParseAppId();
    private static final String CLIENT_KEY = BooyahApplication.environment().getParseClientKey();

    private static final String RECENT_CHANNEL_PREFIX = "recent_";

    private static final String LAST_CONFERENCE_COMPATIBILITY_CHANNEL = "last_conference_compatibility_channel";

    private static final String GO_TO_URL_CHANNEL_NAME = "gotourl";

    private static final String CONFERENCE_CHANNEL_PREFIX = "conf_";
    private static final String IOS_RECENTS_COMPATIBILITY_PREFIX = "recents_";

    private static final String INSTALLATION_ID_INSTALLATION_PARAMETER = "installationId";
    private static final String DEVICE_ID_INSTALLATION_PARAMETER = "deviceId";
    private static final String CHANNELS_INSTALLATION_PARAMETER = "channels";

    private static final int TIME_BETWEEN_SAME_CHANNEL_PUSH_NOTIFICATIONS = 30000;

    private static Map<String, Long> channelsToNotificationTimestamps = new HashMap<>();
    private static final AtomicBoolean parseProxyRegistered = new AtomicBoolean(false);

    /**
     * general method that is used for initializing the Parse mechanism.
     */
    public static void initialize() {
        ParseProxy.init(); // bring the proxy up
        ParseProxy.register(
                BooyahApplication.deviceId(),
                new ParseProxy.ProxyCallback() {
                    @Override
                    public final void onSuccess() {
                        parseProxyRegistered.set(true);
                    }
                    @Override
                    public final void onError(Throwable error) {
                        Dispatcher.report(new TechInfoEvent("failed to register against the parse proxy, message: " + error.getMessage()));
                    }
                }
        );

        Parse.initialize(new Parse.Configuration.Builder(BooyahApplication.context()).applicationId(APP_ID)
                .clientKey(CLIENT_KEY).server(BooyahApplication.environment().parseServerEndpoint().toString()).build());
    }

    /**
     * Subscribes to the GO_TO_URL_CHANNEL_NAME channel.
     */
    public static void subscribeToGoToUrlChannel() {
        subscribeToChannels(Arrays.asList(GO_TO_URL_CHANNEL_NAME));
    }

    /**
     * Stores the channel built from the given participants as the last
     * conference's compatibility channel.
     *
     * @param participantsIds
     *            the participants of the last conference
     */
    public static void setLastCompatibilityConference(Collection<String> participantsIds) {
        String channelName = createChannelByParticipantsIds(participantsIds);
        DataCache.putString(BooyahApplication.context(), LAST_CONFERENCE_COMPATIBILITY_CHANNEL, channelName);
    }

    /**
     * Used for compatibility with iOS.
     *
     * @param conferenceId
     *            The conference to subscribe to
     */
    public static void subscribeToIosRecents(ConferenceId conferenceId) {
        subscribeToChannels(Arrays.asList(getIosRecentsCompatibility(conferenceId)));
    }

    /**
     * Subscribes to the conference channel.
     *
     * @param conferenceId
     *            The conference to subscribe to
     */
    public static void subscribeToChannel(ConferenceId conferenceId) {
        String channelName = getConferenceChannel(conferenceId);
        subscribeToChannels(Arrays.asList(channelName));
    }

    /**
     * Notifies the conference channel that we joined the conference.
     */
    public static void notifyParseOnJoin(ConferenceId conferenceId) {
        if (conferenceId == null || conferenceId.equals(ConferenceId.getUnusedConferenceId())) {
            return;
        }
        final PushMessage pushMessage = new PushMessage.JoinYourConference(conferenceId);
        notifyParse(getConferenceChannel(conferenceId), pushMessage, conferenceId);
    }

    public static void notifyCompatibilityAllLastConferenceParticipants(ConferenceId conferenceId) {
        final String channelName = DataCache
                .getString(BooyahApplication.context(), LAST_CONFERENCE_COMPATIBILITY_CHANNEL);
        if (channelName != null) {
            final PushMessage pushMessage = new PushMessage.JoinRecentConference(conferenceId);
            notifyParse(channelName, pushMessage, conferenceId);
        }
    }

    /**
     * Builds a channel name from the given participants and the local user,
     * sorted ascending.
     *
     * @param participantsIds
     *            the participants of the conference
     * @return the channel name
     */
    private static String createChannelByParticipantsIds(Collection<String> participantsIds) {
        ArrayList<String> participants = new ArrayList<String>(participantsIds);
        participants.add(BooyahApplication.userId());
        Collections.sort(participants);

        StringBuffer channelName = new StringBuffer(RECENT_CHANNEL_PREFIX);

        for (String participantId : participants) {
            channelName.append(participantId.toLowerCase()).append("_");
        }
        return channelName.toString();
    }

    private static void subscribeToChannels(final List<String> channels) {
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.addAllUnique(CHANNELS_INSTALLATION_PARAMETER, channels);

        installation.put(DEVICE_ID_INSTALLATION_PARAMETER, BooyahApplication.deviceId());
        installation.saveInBackground();
    }

    /**
     * Makes sure we don't overdo push notifications.
     */
    private static boolean shouldThrottleMessageOnChannel(String channelName) {
        Long timeOfLastNotificationSentOnChannel = channelsToNotificationTimestamps.get(channelName);
        return timeOfLastNotificationSentOnChannel != null
                && timeOfLastNotificationSentOnChannel > System.currentTimeMillis()
                                                         - TIME_BETWEEN_SAME_CHANNEL_PUSH_NOTIFICATIONS;
    }

    private static void notifyParse(final String channelName, final PushMessage pushMessage, final ConferenceId conferenceId) {
        if (!parseProxyRegistered.get() || shouldThrottleMessageOnChannel(channelName)) {
            return;
        }
        channelsToNotificationTimestamps.put(channelName, System.currentTimeMillis());

        ParseProxy.push(pushMessage.getId(), conferenceId, channelName, pushMessage.alert, new ParseProxy.ProxyCallback() {
            @Override
            public final void onSuccess() {}

            @Override
            public final void onError(Throwable error) {
                Dispatcher.report(new TechInfoEvent("failed to send push using the parse proxy, message: " + error.getMessage()));
            }
        });
    }


    /**
     * Returns the name of the parse channel that is associated with a booyah
     * conference.
     *
     * @param conferenceId
     *            The booyah conference
     * @return The channel name for that conference
     */
    private static String getConferenceChannel(ConferenceId conferenceId) {
        return CONFERENCE_CHANNEL_PREFIX + conferenceId.getAsString();
    }

    /**
     * Returns the name of the channel on which iOS clients expect us to notify
     * them.
     *
     * @param conferenceId
     *            The booyah conference
     * @return The channel name for that conference
     */
    private static String getIosRecentsCompatibility(ConferenceId conferenceId) {
        return IOS_RECENTS_COMPATIBILITY_PREFIX + conferenceId.getAsString();
    }

    /**
     * @param channelName
     *            the name of the channel
     * @return the number of people in this channel
     */
    public static int getLastChannelParticipantsCount(String channelName) {
        return channelName.split("_").length - 1;
    }
}
