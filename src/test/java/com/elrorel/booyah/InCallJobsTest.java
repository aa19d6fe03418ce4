package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.conference.messages.EmoticonMessage;
import com.elrorel.booyah.conference.messages.Message;
import com.elrorel.booyah.conference.messages.VideoEffectMessage;
import com.elrorel.booyah.conference.messages.VideoEffectStatusRequest;
import com.elrorel.booyah.video.VideoEffect;
import com.elrorel.booyah.view.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InCallJobsTest {

    private Context app;
    /** What reached the native client's thread: "MESSAGE_ID data". */
    private final List<String> toNative = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void servers() {
        DeviceHost.server();
    }

    @Before
    public void device() {
        DeviceHost.boot();
        DeviceHost.cameraProfiles();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endRun() {
        DeviceHost.endRun();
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

    private static ConferenceManager manager() {
        return BooyahApplication.conferenceManager();
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MibevoHandler: the native library's callback target and the queue of calls into it. */
    private static MibevoHandler mibevo() {
        return (MibevoHandler) field(manager(), ConferenceManager.class, "mibevoHandler");
    }

    /** Records each call queued for the native client (Handler.mCallback sees it first and passes it on). */
    private void recordNativeCalls() throws Exception {
        Object[] ids = Class.forName("com.elrorel.booyah.MibevoHandler$MibevoMsgID").getEnumConstants();
        Field callback = Handler.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        callback.set(mibevo(), (Handler.Callback) msg -> {
            Bundle data = msg.peekData();
            String text = data == null ? "" : data.getString("message", data.getString("REMOTE_PARTICIPANT_ID", ""));
            toNative.add(ids[msg.what] + " " + text);
            return false;
        });
    }

    private List<String> toNative(String id) {
        synchronized (toNative) {
            return toNative.stream().filter(s -> s.startsWith(id + " ")).collect(Collectors.toList());
        }
    }

    /** Runs a callback on a thread of its own, as the native library calls back. */
    private static void fromNative(Runnable callback) throws InterruptedException {
        Thread thread = new Thread(callback, "native-callback");
        thread.start();
        thread.join();
    }

    /** A public message from a participant, as the library hands it to the messaging listener. */
    private static void receive(Message message, String from) throws InterruptedException {
        message.setConferenceInfo(conference().getId(), from);
        fromNative(() -> manager().onPublicMessageReceived(message.encode(), from));
    }

    private static String participantJoins() throws InterruptedException {
        String id = UUID.randomUUID().toString();
        fromNative(() -> mibevo().onParticipantAdded(id));
        assertTrue(DeviceHost.waitFor(() -> conference().hasRemoteParticipant(id), 5000));
        return id;
    }

    /** The display hands the camera preview its surface; the camera then delivers a frame. */
    private static void cameraRuns(ChatActivity call) throws Exception {
        TextureView preview = call.findViewById(R.id.chatDummySurface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
        frame(1);
    }

    /** Waits for the camera to be open on the given id and delivers one preview frame on its thread. */
    private static void frame(int cameraId) {
        Object cameras = field(MediaBroker.INSTANCE, MediaBroker.class, "mLocalCameraManager");
        assertTrue("camera " + cameraId + " open", DeviceHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == cameraId
                && field(cameras, LocalCameraManager.class, "mCamera") != null, 5000));
        Camera camera = (Camera) field(cameras, LocalCameraManager.class, "mCamera");
        ((Handler) cameras).post(() -> shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]));
    }

    private static void touch(View view, float[][] points, long[] times) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + times[i], action, points[i][0], points[i][1], 0));
        }
    }

    private static void swipeLeft(View view) {
        touch(view, new float[][] {{650, 600}, {400, 600}, {100, 600}}, new long[] {0, 20, 40});
    }

    private static void doubleTap(View view) {
        long down = SystemClock.uptimeMillis();
        for (long t : new long[] {0, 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down + t, down + t, MotionEvent.ACTION_DOWN, 360, 600, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down + t, down + t + 50, MotionEvent.ACTION_UP, 360, 600, 0));
        }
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

    @Test
    public void doubleTapSwitchesToTheBackCameraAndHidesTheProgressWhenItRuns() throws Exception {
        ChatActivity call = enterCall().get();
        recordNativeCalls();
        cameraRuns(call);
        View progress = call.findViewById(R.id.progress);

        doubleTap(call.findViewById(R.id.background_view));
        assertEquals(View.VISIBLE, progress.getVisibility());
        frame(0);
        assertTrue(DeviceHost.waitFor(() -> progress.getVisibility() == View.GONE, 5000));
        assertEquals(LocalCameraManager.CameraPosition.BACK, MediaBroker.INSTANCE.cameraPosition());
        assertTrue(DeviceHost.waitFor(() -> toNative("TOGGLE_CAMERA").size() == 1, 2000));
    }

    @Test
    public void micButtonMutesAndUnmutesAndARemoteIconMutesThatParticipant() throws Exception {
        ChatActivity call = enterCall().get();
        recordNativeCalls();
        cameraRuns(call);
        ViewGroup menu = call.findViewById(R.id.chatOptionsMenu);
        assertTrue(DeviceHost.waitFor(menu::isEnabled, 5000));
        ViewGroup items = (ViewGroup) menu.getChildAt(1);
        ImageView mic = (ImageView) items.getChildAt(0);
        menu.getChildAt(0).performClick();
        mic.performClick();
        assertTrue(manager().getLocalParticipant().isAudioMuted());
        assertEquals(R.drawable.chat_options_mic_mute, field(mic, ImageView.class, "mResource"));
        mic.performClick();
        assertFalse(manager().getLocalParticipant().isAudioMuted());

        String peer = participantJoins();
        ViewGroup icons = call.findViewById(R.id.chatMuteIconsView);
        icons.getChildAt(icons.getChildCount() - 1).performClick();
        assertTrue(conference().getRemoteParticipant(peer).isAudioMuted());
        assertTrue(DeviceHost.waitFor(() -> toNative("MUTE_REMOTE_PARTICIPANT").contains("MUTE_REMOTE_PARTICIPANT " + peer), 2000));
    }

    @Test
    public void swipeSendsTheNextEffectAndAStatusRequestIsAnsweredWithIt() throws Exception {
        ChatActivity call = enterCall().get();
        recordNativeCalls();
        swipeLeft(call.findViewById(R.id.background_view));
        String next = VideoEffect.getOrderedList().get(1).getName();
        assertTrue(DeviceHost.waitFor(() -> toNative("SEND_PUBLIC_MESSAGE").stream().anyMatch(m -> m.contains(next)), 2000));

        receive(new VideoEffectStatusRequest(), UUID.randomUUID().toString());
        assertTrue(DeviceHost.waitFor(() -> toNative("SEND_PUBLIC_MESSAGE").stream().filter(m -> m.contains(next)).count() == 2, 2000));
    }

    @Test
    public void emoticonsLoadAtStartAndPlayWhenTappedOrReceived() throws Exception {
        ChatActivity call = enterCall().get();
        recordNativeCalls();
        View gif = call.findViewById(R.id.gif_holder);
        android.support.v7.widget.RecyclerView list = call.findViewById(R.id.emoticons_recycle_view);
        assertTrue("emoticons ready", DeviceHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 15000));
        call.findViewById(R.id.menu_emoticons).performClick();
        DeviceHost.settle(500);
        assertTrue(DeviceHost.waitFor(() -> list.getChildCount() > 1
                && ((ImageView) list.getChildAt(1).findViewById(R.id.thumb_image)).getDrawable() != null, 5000));
        list.getChildAt(2).performClick();
        assertTrue(DeviceHost.waitFor(() -> gif.getVisibility() == View.VISIBLE, 2000));
        assertTrue(DeviceHost.waitFor(() -> toNative("SEND_PUBLIC_MESSAGE").stream().anyMatch(m -> m.contains("\"emoticonIndex\":2")), 2000));
        assertTrue("hidden after its duration", DeviceHost.waitFor(() -> gif.getVisibility() == View.GONE, 5000));

        receive(new EmoticonMessage(3), UUID.randomUUID().toString());
        assertTrue(DeviceHost.waitFor(() -> gif.getVisibility() == View.VISIBLE, 2000));
    }
}
