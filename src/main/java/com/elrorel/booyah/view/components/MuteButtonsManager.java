/*
 * Keeps one MuteButton per participant id inside a container view, starting with only the local
 * participant's button. Adding or removing a remote participant hides every button, updates the
 * map and container, and after 750 ms shows again only those whose participant is muted. Taps on a
 * stream are forwarded to that participant's button as a blink. The manager registers itself on
 * the application bus so that local mute changes refresh the local button.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.view.ViewGroup;

import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.conference.Participant;
import com.elrorel.booyah.conference.RemoteParticipant;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class MuteButtonsManager implements EventBus.Listener {

    private static final int STREAMS_ANIMATION_DURATION = 750;

    private final Context context;
    private final Map<String, MuteButton> icons;
    private final ViewGroup container;
    private String localParticipantId;

    /**
     * icons must exist before clear() runs, because clear iterates it and then adds the local
     * button.
     */
    public MuteButtonsManager(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        icons = new HashMap<>();
        clear();
        BooyahApplication.bus().register(this);
    }

    /**
     * The new button is built with the passed context, not the stored one.
     */
    public void participantAdded(Context context, RemoteParticipant participant) {
        hideAll();
        create(context, participant);
        BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                showAllMuted();
            }
        }, STREAMS_ANIMATION_DURATION);
    }

    /**
     * Buttons are shown again only while an active conference still has participants.
     */
    public void participantRemoved(RemoteParticipant participant) {
        hideAll();
        container.removeView(icons.remove(participant.getId()));
        ConferenceManager conferencesManager = BooyahApplication.conferenceManager();
        if (conferencesManager.hasActiveConference() && !conferencesManager.getActiveConference().isEmpty()) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showAllMuted();
                }
            }, STREAMS_ANIMATION_DURATION);
        }
    }

    public void tap(String participantId) {
        ConferenceManager conferencesManager = BooyahApplication.conferenceManager();
        // Taps are ignored for unknown ids, or when there is no active conference or it is empty.
        if (icons.containsKey(participantId) && conferencesManager.hasActiveConference() && !conferencesManager.getActiveConference().isEmpty()) {
            icons.get(participantId).blink();
        }
    }

    /**
     * Removes every button, then recreates the local one and records its id for the mute-change
     * handler.
     */
    public void clear() {
        final Participant localParticipant = BooyahApplication.conferenceManager().getLocalParticipant();
        for (MuteButton icon : icons.values()) {
            container.removeView(icon);
        }
        icons.clear();
        create(context, localParticipant);
        this.localParticipantId = localParticipant.getId();
    }

    @Subscribe
    public void onLocalParticipantMuteStateChange(UIEvents.LocalParticipantMuteStateChangeEvent event) {
        // Relies on the local button that clear always recreates.
        icons.get(localParticipantId).update();
    }

    private MuteButton create(Context context, Participant participant) {
        MuteButton participantIcon = new MuteButton(context, participant);
        container.addView(participantIcon);
        icons.put(participant.getId(), participantIcon);
        return participantIcon;
    }

    private void hideAll() {
        for (MuteButton icon : icons.values()) {
            icon.hide();
        }
    }

    /**
     * Buttons of unmuted participants stay hidden after hideAll.
     */
    private void showAllMuted() {
        for (MuteButton icon : icons.values()) {
            icon.showIfMuted();
        }
    }
}
