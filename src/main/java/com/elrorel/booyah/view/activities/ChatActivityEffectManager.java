/*
 * Steps through the ordered list of video effects on swipes and shares the choice with a
 * conference. Both directions wrap around the list, and swipes do nothing until conferenceJoined
 * is set. Each change is reported to analytics, applied to the local user's video, and sent as a
 * public message. Incoming effect messages apply the sender's effect to their video. Status
 * requests are answered with the current effect unless it is None. participantAdded asks everyone
 * in the active conference for their current effect.
 */
package com.elrorel.booyah.view.activities;

import com.elrorel.booyah.analytics.VideoEffectsEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.messages.VideoEffectMessage;
import com.elrorel.booyah.conference.messages.VideoEffectStatusRequest;
import com.elrorel.booyah.video.MainVideoChatSurface;
import com.elrorel.booyah.video.VideoEffect;
import com.elrorel.booyah.view.components.GestureListener;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * A class responsible of handling swipes on a given view and changing a video
 * effect. It provides a visual representation of the effect change after each
 * swipe.
 */
class ChatActivityEffectManager extends GestureListener implements EventBus.Listener {
    private final MainVideoChatSurface videoView;
    private final List<VideoEffect> effects;

    /**
     * Starts false, so swipes are ignored until code in this package sets it.
     */
    boolean conferenceJoined;
    /**
     * Index into effects; 0 is None, since None has the lowest order.
     */
    int currentEffectIndex;

    ChatActivityEffectManager(final ChatActivity activity, final MainVideoChatSurface videoView) {
        super(activity);

        this.videoView = videoView;
        currentEffectIndex = 0;
        effects = VideoEffect.getOrderedList();

        BooyahApplication.bus().register(this, EventBus.Strategy.NotMain);
    }

    // Swipes

    @Override
    public void onSwipeRight() {
        if (conferenceJoined) {
            --currentEffectIndex;

            // Wraps from the first effect to the last. With seven effects, a right swipe from
            // index 0 goes to 6 (Bulge).
            if (currentEffectIndex == -1) {
                currentEffectIndex = effects.size() - 1;
            }

            // The report carries the effect just selected.
            Dispatcher.report(new VideoEffectsEvent(BooyahApplication.conferenceManager().getActiveConferenceInfo(), current().getName()));
            setEffect();
        }
    }

    @Override
    public void onSwipeLeft() {
        if (conferenceJoined) {
            ++currentEffectIndex;

            // Wraps past the last effect back to index 0 (None).
            if (currentEffectIndex == effects.size()) {
                currentEffectIndex = 0;
            }

            Dispatcher.report(new VideoEffectsEvent(BooyahApplication.conferenceManager().getActiveConferenceInfo(), current().getName()));
            setEffect();
        }
    }

    @Override
    public void onSwipeUp() {
        onSwipeLeft();
    }

    @Override
    public void onSwipeDown() {
        onSwipeRight();
    }

    // Events

    @Subscribe
    public void onEffectStatusRequestReceived(final VideoEffectStatusRequest message) {
        // A user without an effect stays silent, so requesters keep their default for that user.
        if (current() != VideoEffect.None) {
            sendMessage();
        }
    }

    @Subscribe
    public void onEffectMessageReceived(final VideoEffectMessage message) {
        setEffect(message.getFrom(), message.getEffect());
    }

    // Send

    static void participantAdded() {
        // Any participant holding an effect answers through onEffectStatusRequestReceived.
        BooyahApplication.conferenceManager().getActiveConference().sendPublicMessage(new VideoEffectStatusRequest());
    }

    private void setEffect() {
        // Applies the effect to this user's own video, then broadcasts it so other participants do
        // the same.
        setEffect(BooyahApplication.userId(), current());
        sendMessage();
    }

    // Commons

    private void setEffect(final String userId, final VideoEffect effect) {
        videoView.setEffect(userId, effect);
    }

    private void sendMessage() {
        final VideoEffectMessage message = new VideoEffectMessage(current());
        BooyahApplication.conferenceManager().getActiveConference().sendPublicMessage(message);
    }

    private VideoEffect current() {
        // Always valid, because both swipe handlers wrap the index within 0 to size minus one.
        return effects.get(currentEffectIndex);
    }
}
