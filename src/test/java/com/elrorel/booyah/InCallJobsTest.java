package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.view.activities.ChatActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InCallJobsTest {

    private Context app;

    @BeforeClass
    public static void servers() {
        DeviceHost.server();
    }

    @Before
    public void device() {
        DeviceHost.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the call screen for a new conference id and waits until the conference is joined. */
    private ActivityController<ChatActivity> enterCall() {
        Intent intent = new Intent(app, ChatActivity.class);
        ConferenceId.fromString(UUID.randomUUID().toString()).addToIntent(intent);
        ActivityController<ChatActivity> call = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        assertTrue("joined", DeviceHost.waitFor(() -> conference() != null
                && conference().getState() == Conference.State.Connected, 10000));
        return call;
    }

    private static Conference conference() {
        return BooyahApplication.conferenceManager().getActiveConference();
    }

    @Test
    public void audioGoesToSpeakerInCallAndFollowsTheHeadset() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_NORMAL);
        ActivityController<ChatActivity> call = enterCall();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        DeviceHost.settle(200);
        assertFalse(audio.isSpeakerphoneOn());
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        DeviceHost.settle(200);
        assertTrue(audio.isSpeakerphoneOn());

        call.get().findViewById(R.id.chatButtonStop).performClick();
        assertTrue(DeviceHost.waitFor(() -> audio.getMode() == AudioManager.MODE_NORMAL, 5000));
    }
}
