/*
 * Robolectric tests that join a call and then drive ChatActivity the way a user and the device
 * would: through taps, swipes, drags, audio focus changes, headset broadcasts, camera surfaces and
 * frames, the share flow and the system windows shown when the call leaves the screen. Each test
 * joins a new conference with a random id through DeviceHost.joinCall. It then checks the app's
 * state together with what the app queued for the native client. recordNativeCalls hooks the
 * native handler so that each queued message lands in toNative as "ID data", and anything queued
 * before that hook is installed is not recorded. Events coming from the native side are replayed
 * on their own thread through DeviceHost.fromNative. Because the app reacts on the main looper,
 * each check then polls with DeviceHost.waitFor.
 */
package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.conference.messages.EmoticonMessage;
import com.elrorel.booyah.conference.messages.Message;
import com.elrorel.booyah.conference.messages.VideoEffectStatusRequest;
import com.elrorel.booyah.emoticons.EmoticonsManager;
import com.elrorel.booyah.video.VideoEffect;
import com.elrorel.booyah.view.windows.BackgroundWindow;
import com.elrorel.booyah.view.windows.BubbleWindow;
import com.elrorel.booyah.view.windows.ChatSurfaceWindow;
import com.elrorel.booyah.view.windows.CloseChatWindow;
import com.elrorel.booyah.view.windows.MyBubbleWindow;
import android.app.Fragment;
import android.graphics.Rect;
import com.elrorel.booyah.view.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InCallJobsTest {

    /**
     * The Robolectric application for the current test, set again in device(); it serves as the
     * Context for system services, sticky broadcasts and the package manager.
     */
    private Context app;
    /** What reached the native client's thread: "MESSAGE_ID data". */
    private final List<String> toNative = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void servers() {
        DeviceHost.server();
    }

    @Before
    public void device() {
        // Each test gets a fresh application, so the cameras, camera profiles and the
        // BooyahService binding are set up again, and the cached service controllers are cleared
        // first.
        DeviceHost.boot();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endRun() {
        // Resets the Logging and Parse statics so that the next test's Application.onCreate can
        // initialise them again in this JVM.
        DeviceHost.endProcess();
    }


    private static ConferenceManager manager() {
        // Looked up on every call instead of being cached, because each test has its own
        // application.
        return BooyahApplication.conferenceManager();
    }

    /**
     * Reads a declared field by reflection. The declaring class is passed separately because the
     * field may sit on a superclass of the owner, as params does on BackgroundWindow for a
     * MyBubbleWindow. Failures are rethrown unchecked so the helper can be used inside lambdas.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    /** Records each call queued for the native client (Handler.mCallback sees it first and passes it on). */
    private void recordNativeCalls() throws Exception {
        // Enum constants in declaration order; msg.what is used as an index into them, so it has
        // to match a constant's ordinal.
        Object[] ids = Class.forName("com.elrorel.booyah.MibevoHandler$MibevoMsgID").getEnumConstants();
        Field callback = Handler.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // Handler.dispatchMessage asks mCallback before handleMessage, and returning false lets
        // the handler's own handling go on. Runnables posted to the handler skip mCallback, so
        // they are not recorded.
        callback.set(DeviceHost.nativeHandler(), (Handler.Callback) msg -> {
            Bundle data = msg.peekData();
            // Uses the "message" string, falling back to "REMOTE_PARTICIPANT_ID" and then to
            // empty; a remote mute is therefore recorded as "MUTE_REMOTE_PARTICIPANT <peer id>".
            // peekData does not create a Bundle when the message has none.
            String text = data == null ? "" : data.getString("message", data.getString("REMOTE_PARTICIPANT_ID", ""));
            // Runs on the handler's thread while the test thread reads the list, which is why
            // toNative is a synchronized list.
            toNative.add(ids[msg.what] + " " + text);
            return false;
        });
    }

    private List<String> toNative(String id) {
        // Streaming over a synchronized list needs its lock held by hand. The trailing space in
        // the prefix stops a request for one id from also matching a longer id that begins with
        // it.
        synchronized (toNative) {
            return toNative.stream().filter(s -> s.startsWith(id + " ")).collect(Collectors.toList());
        }
    }


    /** A public message from a participant, as the library hands it to the messaging listener. */
    private static void receive(Message message, String from) throws InterruptedException {
        // The conference id and sender are stamped before encoding, so the message looks as if it
        // came from this conference.
        message.setConferenceInfo(conference().getId(), from);
        // fromNative joins its thread, but the app's reaction may still be queued on the main
        // looper, so callers wait afterwards.
        DeviceHost.fromNative(() -> manager().onPublicMessageReceived(message.encode(), from));
    }

    private static String participantJoins() throws InterruptedException {
        // A random id, so every joiner is distinct within a test and across tests.
        String id = UUID.randomUUID().toString();
        DeviceHost.fromNative(() -> DeviceHost.nativeHandler().onParticipantAdded(id));
        // The join is handled asynchronously, so the test polls for up to 5 seconds.
        assertTrue(DeviceHost.waitFor(() -> conference().hasRemoteParticipant(id), 5000));
        return id;
    }

    /** The display hands the camera preview its surface; the camera then delivers a frame. */
    private static void cameraRuns(ChatActivity call) throws Exception {
        TextureView preview = call.findViewById(R.id.chatDummySurface);
        // Hands over a 720 by 1280 portrait surface, as the display would.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
        // Id 1 is the front camera that boot registers, the back camera being id 0; the call is
        // expected to open the front one first.
        frame(1);
    }

    /** Waits for the camera to be open on the given id and delivers one preview frame on its thread. */
    private static void frame(int cameraId) {
        // Both conditions have to hold: the last opened id must match and the manager must hold a
        // Camera, because opening happens asynchronously.
        Object cameras = field(MediaBroker.INSTANCE, MediaBroker.class, "mLocalCameraManager");
        assertTrue("camera " + cameraId + " open", DeviceHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == cameraId
                && field(cameras, LocalCameraManager.class, "mCamera") != null, 5000));
        // The frame is 1280 * 720 * 3 / 2 = 1,382,400 bytes, which is one YUV 4:2:0 frame at 1.5
        // bytes per pixel. It is posted to the camera manager, which is itself a Handler, so the
        // callback runs on that thread the way a camera delivers it.
        Camera camera = (Camera) field(cameras, LocalCameraManager.class, "mCamera");
        ((Handler) cameras).post(() -> shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]));
    }

    /**
     * Every event shares one downTime, and each eventTime is down plus times[i]. The first point
     * is DOWN, the last is UP and any in between are MOVE, so three points give DOWN, MOVE, UP. A
     * single point would send only a DOWN.
     */
    private static void touch(View view, float[][] points, long[] times) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + times[i], action, points[i][0], points[i][1], 0));
        }
    }

    private static void swipeLeft(View view) {
        // Moves 550 px to the left at a fixed y of 600, spread over 40 ms in two steps.
        touch(view, new float[][] {{650, 600}, {400, 600}, {100, 600}}, new long[] {0, 20, 40});
    }

    private static void doubleTap(View view) {
        long down = SystemClock.uptimeMillis();
        // Two taps at (360, 600), each held for 50 ms. The second press starts 150 ms after the
        // first, which leaves a gap of 100 ms from the first UP to the second DOWN.
        for (long t : new long[] {0, 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down + t, down + t, MotionEvent.ACTION_DOWN, 360, 600, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down + t, down + t + 50, MotionEvent.ACTION_UP, 360, 600, 0));
        }
    }

    private static Conference conference() {
        return BooyahApplication.conferenceManager().getActiveConference();
    }

    @Test
    public void audioGoesToSpeakerInCallAndFollowsTheHeadset() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The test starts from normal mode, so the later switch to in-communication can only come
        // from joining.
        audio.setMode(AudioManager.MODE_NORMAL);
        ActivityController<ChatActivity> call = DeviceHost.joinCall(UUID.randomUUID().toString());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // A phone call takes the audio focus: the mic stops until the focus comes back.
        recordNativeCalls();
        // The last focus request is the one the app made while joining; its listener is called
        // directly to stand in for a phone call.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Lets the main looper pass the queued mic calls to the handler, where they are recorded.
        DeviceHost.settle(200);
        // Exactly one stop and one start: the transient loss stops the mic once and the gain
        // restarts it once.
        assertEquals(1, toNative("STOP_MIC").size());
        assertEquals(1, toNative("START_MIC").size());

        // For ACTION_HEADSET_PLUG, a state of 1 means plugged and 0 means unplugged. Plugging in
        // should turn the speaker off, and unplugging should turn it back on.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        DeviceHost.settle(200);
        assertFalse(audio.isSpeakerphoneOn());
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        DeviceHost.settle(200);
        assertTrue(audio.isSpeakerphoneOn());

        call.get().findViewById(R.id.chatButtonStop).performClick();
        // Hanging up puts the audio mode back asynchronously.
        assertTrue(DeviceHost.waitFor(() -> audio.getMode() == AudioManager.MODE_NORMAL, 5000));
    }

    @Test
    public void doubleTapSwitchesToTheBackCameraAndHidesTheProgressWhenItRuns() throws Exception {
        ChatActivity call = DeviceHost.joinCall(UUID.randomUUID().toString()).get();
        // Recording starts after the join and before the switch, so the single TOGGLE_CAMERA
        // counted comes from the double tap.
        recordNativeCalls();
        cameraRuns(call);
        View progress = call.findViewById(R.id.progress);

        doubleTap(call.findViewById(R.id.background_view));
        // The progress view appears at once and stays visible while the back camera is opening.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Waits until back camera 0 is open and gives it a frame; that first frame is what should
        // hide the progress.
        frame(0);
        assertTrue(DeviceHost.waitFor(() -> progress.getVisibility() == View.GONE, 5000));
        assertEquals(LocalCameraManager.CameraPosition.BACK, MediaBroker.INSTANCE.cameraPosition());
        assertTrue(DeviceHost.waitFor(() -> toNative("TOGGLE_CAMERA").size() == 1, 2000));

        // The preview's surface goes while the camera runs and a new one comes: drawing resumes.
        TextureView preview = call.findViewById(R.id.chatDummySurface);
        // Losing the surface while the camera runs falls back to JAVA drawing, and a new surface
        // restores NATIVE_GL.
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(false));
        assertEquals(MediaBroker.DrawMode.JAVA, MediaBroker.INSTANCE.getCurrentDrawMode());
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
        assertEquals(MediaBroker.DrawMode.NATIVE_GL, MediaBroker.INSTANCE.getCurrentDrawMode());

        // A frame still queued when the camera stops leaves it stopped.
        frame(0);
        // A frame is still queued on the camera thread when the camera is stopped; the waits that
        // follow check it does not reopen the camera.
        MediaBroker.INSTANCE.stopCameraLocal();
        Object cameras = field(MediaBroker.INSTANCE, MediaBroker.class, "mLocalCameraManager");
        assertTrue(DeviceHost.waitFor(() -> field(cameras, LocalCameraManager.class, "mCamera") == null, 5000));
        assertFalse(MediaBroker.INSTANCE.isCameraStarted());
    }

    @Test
    public void micButtonMutesAndUnmutesAndARemoteIconMutesThatParticipant() throws Exception {
        ChatActivity call = DeviceHost.joinCall(UUID.randomUUID().toString()).get();
        recordNativeCalls();
        cameraRuns(call);
        ViewGroup menu = call.findViewById(R.id.chatOptionsMenu);
        // The menu is polled until it becomes enabled.
        assertTrue(DeviceHost.waitFor(menu::isEnabled, 5000));
        // Child 0 of the menu is the button that opens it, and child 1 holds the items; the first
        // item is the mic.
        ViewGroup items = (ViewGroup) menu.getChildAt(1);
        ImageView mic = (ImageView) items.getChildAt(0);
        menu.getChildAt(0).performClick();
        mic.performClick();
        assertTrue(manager().getLocalParticipant().isAudioMuted());
        // ImageView.mResource holds the resource id last passed to setImageResource, so the mic
        // must now show the mute drawable.
        assertEquals(R.drawable.chat_options_mic_mute, field(mic, ImageView.class, "mResource"));
        DeviceHost.settle(100);
        Start.render(call, "chat-options-menu");
        // A second click unmutes.
        mic.performClick();
        assertFalse(manager().getLocalParticipant().isAudioMuted());

        String peer = participantJoins();
        ViewGroup icons = call.findViewById(R.id.chatMuteIconsView);
        // The test takes the last mute icon to belong to the peer who just joined.
        icons.getChildAt(icons.getChildCount() - 1).performClick();
        assertTrue(conference().getRemoteParticipant(peer).isAudioMuted());
        // The recorded entry carries the peer's id, which the recorder reads from
        // REMOTE_PARTICIPANT_ID.
        assertTrue(DeviceHost.waitFor(() -> toNative("MUTE_REMOTE_PARTICIPANT").contains("MUTE_REMOTE_PARTICIPANT " + peer), 2000));
    }

    @Test
    public void swipeSendsTheNextEffectAndAStatusRequestIsAnsweredWithIt() throws Exception {
        ChatActivity call = DeviceHost.joinCall(UUID.randomUUID().toString()).get();
        recordNativeCalls();
        swipeLeft(call.findViewById(R.id.background_view));
        // A left swipe is expected to pick the effect at index 1 of the ordered list.
        String next = VideoEffect.getOrderedList().get(1).getName();
        assertTrue(DeviceHost.waitFor(() -> toNative("SEND_PUBLIC_MESSAGE").stream().anyMatch(m -> m.contains(next)), 2000));

        receive(new VideoEffectStatusRequest(), UUID.randomUUID().toString());
        // The status request should be answered with another public message naming the same
        // effect, which brings the count of matching messages to 2.
        assertTrue(DeviceHost.waitFor(() -> toNative("SEND_PUBLIC_MESSAGE").stream().filter(m -> m.contains(next)).count() == 2, 2000));
    }

    @Test
    public void emoticonsLoadAtStartAndPlayWhenTappedOrReceived() throws Exception {
        ChatActivity call = DeviceHost.joinCall(UUID.randomUUID().toString()).get();
        recordNativeCalls();
        View gif = call.findViewById(R.id.gif_holder);
        android.support.v7.widget.RecyclerView list = call.findViewById(R.id.emoticons_recycle_view);
        assertTrue("emoticons ready", DeviceHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 15000));
        ImageView menuButton = call.findViewById(R.id.menu_emoticons);
        // Moves the clock 3 seconds forward, so the menu button is expected to be fully opaque.
        DeviceHost.advance(Duration.ofSeconds(3));
        assertEquals(1f, menuButton.getAlpha(), 0f);
        assertEquals(255, menuButton.getImageAlpha());
        menuButton.performClick();
        DeviceHost.settle(500);
        assertTrue(DeviceHost.waitFor(() -> list.getChildCount() > 1
                && ((ImageView) list.getChildAt(1).findViewById(R.id.thumb_image)).getDrawable() != null, 5000));
        Start.render(call, "chat-emoticons-menu");
        // Entry 0 is a placeholder: tapping it shows nothing and sends nothing.
        list.getChildAt(0).performClick();
        DeviceHost.settle(500);
        assertEquals("the placeholder plays nothing", View.GONE, gif.getVisibility());
        assertTrue("and sends nothing", toNative("SEND_PUBLIC_MESSAGE").isEmpty());
        // Entry 2 should play the gif and send a public message whose JSON has "emoticonIndex":2.
        list.getChildAt(2).performClick();
        assertTrue(DeviceHost.waitFor(() -> gif.getVisibility() == View.VISIBLE, 2000));
        Start.render(call, "chat-emoticon-shown");
        assertTrue(DeviceHost.waitFor(() -> toNative("SEND_PUBLIC_MESSAGE").stream().anyMatch(m -> m.contains("\"emoticonIndex\":2")), 2000));
        assertTrue("hidden after its duration", DeviceHost.waitFor(() -> gif.getVisibility() == View.GONE, 5000));

        // A received emoticon plays as well, here index 3.
        receive(new EmoticonMessage(3), UUID.randomUUID().toString());
        assertTrue(DeviceHost.waitFor(() -> gif.getVisibility() == View.VISIBLE, 2000));

        // A later check that the server fails leaves the emoticons as they are.
        DeviceHost.server().setFilesFailing(true);
        try {
            // Counts the earlier meta.json requests, so the wait below sees only the new check.
            int checks = Collections.frequency(DeviceHost.server().requests(), "GET /assets/meta.json");
            EmoticonsManager.getInstance(app).checkUpdate();
            assertTrue(DeviceHost.waitFor(() -> Collections.frequency(DeviceHost.server().requests(), "GET /assets/meta.json") > checks, 5000));
            DeviceHost.settle(500);
            assertTrue(EmoticonsManager.isReady());
        } finally {
            // The server is static for the whole JVM, so leaving its files failing would break
            // later tests.
            DeviceHost.server().setFilesFailing(false);
        }
    }

    /** A share app on the device, with a launcher icon. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The colour has an alpha of 0xFF, so the launcher icon is fully opaque.
        icon.eraseColor(0xFF25D366);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
    }

    /** Taps invite and waits for the share dialog's grid to open. */
    private static GridView openShareGrid(ChatActivity call) {
        call.findViewById(R.id.chatButtonInvite).performClick();
        View dialog = call.findViewById(R.id.chatShareDialog);
        assertTrue("share dialog", DeviceHost.waitFor(() -> {
            // Every poll moves the clock 100 ms, so the dialog's appearance can finish and reach
            // full alpha.
            DeviceHost.advance(Duration.ofMillis(100));
            return dialog.getVisibility() == View.VISIBLE && dialog.getAlpha() == 1f;
        }, 10000));
        GridView grid = call.findViewById(R.id.share_dialog_icons_container);
        // One cell is expected, for the single app installed by the test.
        assertTrue(DeviceHost.waitFor(() -> grid.getChildCount() == 1, 2000));
        return grid;
    }

    /** The next activity the app starts. */
    private Intent nextStarted() {
        // A one-element array lets the lambda pass out the intent it took.
        Intent[] started = new Intent[1];
        // The result of waitFor is ignored, so when no activity starts within 10 seconds the
        // method returns null.
        DeviceHost.waitFor(() -> (started[0] = shadowOf((Application) app).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    @Test
    public void inviteSharesTheLinkToTheChosenAppWithFirstTimeScreens() throws Exception {
        install("com.whatsapp");
        ActivityController<ChatActivity> controller = DeviceHost.joinCall(UUID.randomUUID().toString());
        ChatActivity call = controller.get();
        String id = conference().getId().getAsString();

        GridView grid = openShareGrid(call);
        Start.render(call, "chat-share-dialog");
        // Taps the only app in the grid.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // The first-time link screen is a fragment tagged "dialog".
        assertTrue("first-time link screen", DeviceHost.waitFor(() -> call.getFragmentManager().findFragmentByTag("dialog") != null, 2000));
        Fragment link = call.getFragmentManager().findFragmentByTag("dialog");
        Start.render(((DialogFragment) link).getDialog().getWindow().getDecorView(), "first-time-link");
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        String url = conference().getId().getUrl().getUrl();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        assertTrue(DeviceHost.server().savedLinks().toString(), DeviceHost.server().savedLinks().containsValue(id)
                || DeviceHost.server().savedLinks().containsKey(id));

        // Leaving the activity and coming back is what should bring up the after-share screen,
        // which has to be a different fragment.
        controller.pause().stop().restart().start().resume();
        DeviceHost.settle(100);
        Fragment after = call.getFragmentManager().findFragmentByTag("dialog");
        assertTrue("after-share screen", after != null && after != link);
        View ok = after.getView().findViewById(R.id.after_share_ok);
        assertTrue("entries played", DeviceHost.waitFor(() -> {
            // Moves the clock 500 ms on each poll until the OK button's entry animation brings it
            // to full alpha.
            DeviceHost.advance(Duration.ofMillis(500));
            return ok.getAlpha() == 1f;
        }, 20000));
        Start.render(((DialogFragment) after).getDialog().getWindow().getDecorView(), "first-time-after-share");
        ok.performClick();
        DeviceHost.settle(200);
        assertTrue(call.getFragmentManager().findFragmentByTag("dialog") == null);

        // A second share shows no first-time screens, which the null "dialog" check at the end
        // confirms.
        grid = openShareGrid(call);
        // A pressed app's icon is shaded with the translucent black.
        ViewGroup item = (ViewGroup) grid.getChildAt(0);
        // Pressing an item shades its icon with black_transparent using SRC_ATOP.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.black_transparent), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) item.getChildAt(0)).getColorFilter());
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        send = nextStarted();
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(call.getFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void inviteWithNoShareAppOpensTheChooser() {
        ChatActivity call = DeviceHost.joinCall(UUID.randomUUID().toString()).get();
        // No share app is installed in this test, so invite should open a chooser that wraps an
        // ACTION_SEND.
        call.findViewById(R.id.chatButtonInvite).performClick();
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    private static List<View> windows() {
        // The WindowManager shadow keeps every view added as a window; these are the call's
        // floating windows.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static long windowsOf(Class<?> type) {
        // isInstance also counts subclasses of the given type.
        return windows().stream().filter(type::isInstance).count();
    }

    @Test
    public void leavingTheCallShowsBubblesAndDraggingOwnBubbleOntoTheTargetHangsUp() throws Exception {
        ActivityController<ChatActivity> controller = DeviceHost.joinCall(UUID.randomUUID().toString());
        ChatActivity call = controller.get();
        // A peer joins so that two bubbles are expected once the call leaves the screen.
        participantJoins();
        ViewGroup menu = call.findViewById(R.id.chatOptionsMenu);
        assertTrue(menu.isEnabled());
        menu.getChildAt(0).performClick();
        ((ViewGroup) menu.getChildAt(1)).getChildAt(2).performClick();
        assertEquals(Intent.CATEGORY_HOME, nextStarted().getCategories().iterator().next());
        // Stopping the activity should put up the surface, the hang-up target and two bubbles.
        controller.pause().stop();
        assertTrue("surface, target and two bubbles", DeviceHost.waitFor(() -> windowsOf(ChatSurfaceWindow.class) == 1
                && windowsOf(CloseChatWindow.class) == 1 && windowsOf(BubbleWindow.class) == 2, 5000));

        for (View window : windows()) {
            Start.render(window, "window-" + window.getClass().getSimpleName());
        }
        controller.restart().start().resume();
        // Returning to the activity should remove the surface and the bubbles.
        assertTrue("bubbles removed", DeviceHost.waitFor(() -> windowsOf(ChatSurfaceWindow.class) == 0
                && windowsOf(BubbleWindow.class) == 0, 5000));

        controller.pause().stop();
        assertTrue(DeviceHost.waitFor(() -> windowsOf(MyBubbleWindow.class) == 1, 5000));
        MyBubbleWindow mine = (MyBubbleWindow) windows().stream().filter(MyBubbleWindow.class::isInstance).findFirst().get();
        CloseChatWindow target = (CloseChatWindow) windows().stream().filter(CloseChatWindow.class::isInstance)
                .reduce((first, last) -> last).get();
        // The bubble's LayoutParams, which hold its window position.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) field(mine, BackgroundWindow.class, "params");
        // A quick drag shows no hang-up target.
        long down = SystemClock.uptimeMillis();
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 50, 50, 0));
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 50, 50, 0));
        DeviceHost.settle(200);
        // A drag released after 200 ms leaves the target's rectangle empty, meaning no hang-up
        // target was shown.
        assertTrue(target.getCloseRect().isEmpty());

        // Held for half a second, the drag shows the target; letting go over it hangs up.
        int x0 = at.x, y0 = at.y;
        down = SystemClock.uptimeMillis();
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 50, 50, 0));
        // The hold is made with a real 600 ms sleep between the moves.
        Thread.sleep(600);
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_MOVE, 50, 50, 0));
        DeviceHost.settle(200);
        Rect hangUp = target.getCloseRect();
        // The target's centre relative to the bubble's starting position. For example, a bubble at
        // (100, 200) and a target centred at (360, 1100) give a move to (260, 900).
        float x = hangUp.centerX() - x0, y = hangUp.centerY() - y0;
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_MOVE, x, y, 0));
        mine.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, x, y, 0));
        // Letting go over the target should end the conference and then finish the activity.
        assertTrue("call ended", DeviceHost.waitFor(() -> !manager().hasActiveConference(), 5000));
        assertTrue(DeviceHost.waitFor(call::isFinishing, 2000));
    }
}
