/*
 * A 40 dp mute icon laid over a participant's video stream: a microphone for the local participant
 * and a speaker for remote ones. Tapping it toggles the participant's mute, darkens its background
 * and schedules unblink after 3500 ms; unblink hides the icon if the participant is unmuted, or
 * otherwise just clears the background. show, hide, blink and update repost themselves to the main
 * thread when called from another thread. show centres the icon on the participant's stream
 * rectangle, and reports a tech event instead when there is no rectangle.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Participant;

public class MuteButton extends ImageView implements View.OnClickListener {

    private static final int MAX_WIDTH_IN_DP = 40;
    private static final int MAX_HEIGHT_IN_DP = 40;
    /**
     * Milliseconds between the last tap or blink and the scheduled unblink.
     */
    private static final long TIMER_DELAY = 3500;

    private final int backgroundColor;
    private final int maxWidthInPixels;
    private final int maxHeightInPixels;
    private final Participant participant;
    private boolean blinking = false;
    /**
     * Kept so a later tap or blink can cancel the pending unblink.
     */
    private Runnable blinkHideTask;

    /**
     * Starts hidden, with zero padding, sized 40 by 40 dp in pixels, and handles its own clicks.
     */
    MuteButton(Context context, Participant participant) {
        super(context);
        this.participant = participant;
        backgroundColor = ContextCompat.getColor(context, R.color.black_overlay);
        Resources resources = getResources();
        maxWidthInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_WIDTH_IN_DP, resources.getDisplayMetrics()));
        maxHeightInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_HEIGHT_IN_DP, resources.getDisplayMetrics()));
        setPadding(0, 0, 0, 0);
        setVisibility(GONE);
        setImage();
        setLayoutParams(new FrameLayout.LayoutParams(maxWidthInPixels, maxHeightInPixels));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The label is chosen before toggling, so it names the action taken: a muted participant
        // yields the unmute label.
        final String eventLabelName = participant.isAudioMuted() ?
                "videochat_btnunmute_screen_tap" : "videochat_btnmute_screen_tap";
        participant.toggleMute();
        setBackgroundColor(backgroundColor);
        setImage();
        resetTimer();
        Dispatcher.report(new ConferenceEvent(eventLabelName, BooyahApplication.conferenceManager().getActiveConference()));
    }

    void showIfMuted() {
        if (participant.isAudioMuted()) {
            show();
        }
    }

    /**
     * Visibility is left unchanged when the stream has no coordinates. The event records the
     * participant and whether an active conference exists and, for remote participants, still
     * contains them.
     */
    void show() {
        if (!BooyahApplication.concurrency().isOnMainThread()) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } else {
            Rect coordinates = participant.getStreamCoordinates();
            if (coordinates == null) {
                    TechInfoEvent techInfoEvent = new TechInfoEvent("tap_coordinates_null");
                    techInfoEvent.put("participantId", participant.getId());
                    techInfoEvent.put("participantIsLocal", participant.isLocal());
                    if (BooyahApplication.conferenceManager().hasActiveConference()) {
                        techInfoEvent.put("hasActiveConference", true);
                        if (participant.isRemote()) {
                            techInfoEvent.put("conferenceHasParticipant", BooyahApplication.conferenceManager().getActiveConference().hasRemoteParticipant(participant.getId()));
                        }
                    } else {
                        techInfoEvent.put("hasActiveConference", false);
                        techInfoEvent.put("participantId", participant.getId());
                    }
                    Dispatcher.report(techInfoEvent);
            } else {
                show(coordinates);
            }
        }
    }

    void hide() {
        if (!BooyahApplication.concurrency().isOnMainThread()) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        } else {
            setVisibility(GONE);
        }
    }

    void blink() {
        if (!BooyahApplication.concurrency().isOnMainThread()) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    blink();
                }
            });
        } else {
            // A second blink while one is showing cancels the timer and clears the highlight at
            // once; otherwise the icon is highlighted, shown and scheduled to clear after 3500 ms.
            if (blinking) {
                cancelHideTask();
                blinking = false;
                unblink();
            } else {
                blinking = true;
                setBackgroundColor(backgroundColor);
                show();
                resetTimer();
            }
        }
    }

    void update() {
        if (!BooyahApplication.concurrency().isOnMainThread()) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        } else {
            setImage();
            // Brings visibility in line with the mute state: shown when muted, hidden when not.
            if (participant.isAudioMuted() && getVisibility() != VISIBLE) {
                show();
            } else if (!participant.isAudioMuted() && getVisibility() != GONE) {
                hide();
            }
        }
    }

    /**
     * Before the first layout the size is 0, so the 40 dp size is used for centring. Example: left
     * 100, right 500 and width 120 give x = 100 + (400 − 120) / 2 = 240, using integer division.
     */
    private void show(Rect coordinates) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0) {
            width = maxWidthInPixels;
        }
        if (height == 0) {
            height = maxHeightInPixels;
        }

        setVisibility(VISIBLE);
        setX(coordinates.left + (coordinates.right - coordinates.left - width) / 2);
        setY(coordinates.top + (coordinates.bottom - coordinates.top - height) / 2);
    }

    /**
     * An unmuted participant's icon disappears; a muted one stays visible with a transparent
     * background.
     */
    private void unblink() {
        if (!participant.isAudioMuted()) {
            setVisibility(GONE);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        blinking = false;
    }

    /**
     * Cancels any earlier schedule so only the latest runs. Example: taps at 0 and 2000 ms lead to
     * a single unblink at 5500 ms.
     */
    private void resetTimer() {
        cancelHideTask();
        blinkHideTask = new Runnable() {
            @Override
            public void run() {
                unblink();
            }
        };
        BooyahApplication.concurrency().executeOnMainThread(blinkHideTask, TIMER_DELAY);
    }

    private void cancelHideTask() {
        if (blinkHideTask != null) {
            BooyahApplication.concurrency().cancelRunOnMainThread(blinkHideTask);
        }
    }

    private void setImage() {
        setImageResource(participant.isLocal() ?
                        (participant.isAudioMuted() ? R.drawable.chat_options_mic_mute : R.drawable.chat_options_mic_unmute) :
                        (participant.isAudioMuted() ? R.drawable.speaker_mute : R.drawable.speaker_unmute)
        );
    }
}
