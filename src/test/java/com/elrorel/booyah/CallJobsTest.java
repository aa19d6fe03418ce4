/*
 * Robolectric tests of a call's jobs: joining from an intent, participants arriving and leaving
 * with the call timer, hanging up, the prompts shown after a call, reconnecting on network change
 * and the balancing-server fallback. Before each test the device boots, the statistics singleton
 * and its stored data are reset, and the test waits until the push token is registered. Native
 * events are delivered through DeviceHost.fromNative; results are read from ConferenceManager, the
 * views and the StubServer's records. Helpers draw the screen to a bitmap, read the native
 * handler's message queue and fake network changes.
 */
package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.service.BooyahService;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.booyah.view.activities.WelcomingActivity;
import com.elrorel.booyah.view.components.CreateShortcutView;
import com.elrorel.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Jobs of a call: join, participants, hang up, the prompts after the call, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private StubServer server;
    private Application app;

    @BeforeClass
    public static void servers() {
        // Starts the shared stub server before the first test; the instance field takes it again
        // per test.
        DeviceHost.server();
    }

    @Before
    public void bootDevice() throws Exception {
        server = DeviceHost.server();
        app = RuntimeEnvironment.getApplication();
        // Boot comes after app is read; the field is used only for system services, DataCache and
        // broadcasts.
        DeviceHost.boot();
        // A fresh install: the statistics singleton outlives the application between tests.
        Field instance = StatisticsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataCache.remove(app, "booyahStatistics");
        // The app is up (push proxy registered) before anything opens a call.
        assertTrue(DeviceHost.waitFor(() -> server.tokens().containsValue(BooyahApplication.deviceId()), 5000));
        // Lets the start-up work that follows registration finish before the test opens a call.
        DeviceHost.settle(200);
    }

    @After
    public void serverBack() {
        // A test that switched lookups to failing must not leave the next test's join without a
        // balancing server.
        server.setConferenceLookupFailing(false);
        DeviceHost.endProcess();
    }

    // ---- jobs --------------------------------------------------------------------------------

    @Test
    public void joinConnectsTheConferenceFromItsIntent() {
        String id = UUID.randomUUID().toString();
        // joinCall opens the chat for the id and returns its controller; get() gives the activity
        // once the call is set up.
        DeviceHost.joinCall(id).get();

        Conference conference = manager().getActiveConference();
        assertTrue(conference.getId().equals(id));
        assertTrue(server.conferenceLookups().contains(id));
        // The media server comes from the stub's conference lookup, which the previous line showed
        // happened for this id.
        assertEquals("127.0.0.1:5001", conference.getAddress().toString());
        // The call runs BooyahService in the foreground, so it must have posted a foreground
        // notification.
        assertNotNull(shadowOf(DeviceHost.service(BooyahService.class).get()).getLastForegroundNotification());
        // Joining subscribes both the conference channel and the recents channel of the id.
        assertTrue(DeviceHost.waitFor(() -> channels().containsAll(List.of("conf_" + id, "recents_" + id)), 5000));
        // The join also pushes a "joinchat" message to the conference channel; its text starts
        // with the default join message.
        JsonObject push = pushFor(id);
        assertEquals("joinchat", push.get("type").getAsString());
        assertEquals("conf_" + id, push.getAsJsonArray("channels").get(0).getAsString());
        assertTrue(push.get("message").getAsString().startsWith(app.getString(R.string.b_push_message_join_default_message)));
    }

    @Test
    public void participantArrivesAndLeaves() throws Exception {
        String id = UUID.randomUUID().toString();
        ChatActivity chat = DeviceHost.joinCall(id).get();
        View timer = chat.findViewById(R.id.chatTimer);
        ViewGroup muteIcons = chat.findViewById(R.id.chatMuteIconsView);
        // Icons are counted before the friend arrives, so the assert below sees exactly one icon
        // added.
        int iconsBefore = muteIcons.getChildCount();
        // Alone in the call, the timer shows after 3 s; more than 500 near-white pixels in its
        // bounds show it is drawn, not just marked visible.
        DeviceHost.advance(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, timer.getVisibility());
        Rect timerBounds = new Rect();
        assertTrue(timer.getGlobalVisibleRect(timerBounds));
        assertTrue(litPixels(chat, timerBounds) > 500);
        String friend = UUID.randomUUID().toString();

        // Captures what the app queues for the native client while the friend is added; a
        // videoEffectStatusRequest must be among it.
        List<String> sent = sentPublicMessages(() -> DeviceHost.fromNative(() -> DeviceHost.nativeHandler().onParticipantAdded(friend)));
        assertTrue(DeviceHost.waitFor(() -> manager().getActiveConference().hasRemoteParticipant(friend), 5000));
        assertTrue(sent.stream().anyMatch(m -> m.contains("videoEffectStatusRequest")));
        assertEquals(iconsBefore + 1, muteIcons.getChildCount());
        assertEquals(View.GONE, timer.getVisibility());
        // Android draws a child that still holds an animation, GONE or not.
        assertNull(timer.getAnimation());
        // The friend, lowercased, is stored in the last-conference channel, and the last
        // conference info counts one friend.
        assertTrue(DataCache.getString(app, "last_conference_compatibility_channel").contains(friend.toLowerCase()));
        assertEquals(1, manager().getLastConferenceInfo().size);

        DeviceHost.fromNative(() -> DeviceHost.nativeHandler().onParticipantLeft(friend));
        assertTrue(DeviceHost.waitFor(() -> !manager().getActiveConference().hasRemoteParticipant(friend), 5000));
        litPixels(chat, timerBounds); // the window draws a frame: the fade-in begins
        // 2300 ms after the friend left, the timer's fade-in is still running and the view is
        // INVISIBLE.
        DeviceHost.advance(Duration.ofMillis(2300));
        assertEquals(View.INVISIBLE, timer.getVisibility());

        // A friend who joins during the fade-in hides the timer for good.
        String again = addFriend();
        DeviceHost.advance(Duration.ofSeconds(3));
        assertEquals(View.GONE, timer.getVisibility());
        // Zero lit pixels: the timer is neither drawn nor left holding its fade-in.
        assertEquals(0, litPixels(chat, timerBounds));
        assertNull(timer.getAnimation());

        // Alone again: after 3 s the timer comes back as VISIBLE.
        DeviceHost.fromNative(() -> DeviceHost.nativeHandler().onParticipantLeft(again));
        assertTrue(DeviceHost.waitFor(() -> !manager().getActiveConference().hasRemoteParticipant(again), 5000));
        DeviceHost.advance(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, timer.getVisibility());
    }

    @Test
    public void hangUpGoesToWelcomeAndUploadsTheCallLog() throws Exception {
        String id = UUID.randomUUID().toString();
        ChatActivity chat = DeviceHost.joinCall(id).get();
        addFriend();
        Thread.sleep(1100); // the chat's duration is taken from the wall clock

        Intent welcome = hangUp(chat);
        assertEquals(WelcomingActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome intent is marked as coming from the chat and carries the conference id and
        // the count of one extra participant.
        assertTrue(Utils.isIntentSource(ChatActivity.class, welcome));
        assertTrue(ConferenceId.fromIntent(welcome).equals(id));
        assertEquals(1, ChatActivity.getMaxAdditionalParticipantsKey(welcome));
        assertNull(manager().getActiveConference());
        // The log upload is asynchronous, so the test waits for a log whose headers name this
        // conference.
        assertTrue(DeviceHost.waitFor(() -> server.logs().stream()
                .anyMatch(l -> id.equals(l.headers.get("x-rounds-conference-id"))), 10000));
        StubServer.CallLog log = server.logs().stream()
                .filter(l -> id.equals(l.headers.get("x-rounds-conference-id"))).findFirst().get();
        assertEquals("127.0.0.1:5001", log.headers.get("x-rounds-media-server-name"));
        // One chat counted; its duration is at least 1 s, since the test slept 1100 ms of wall
        // time.
        assertEquals(1, StatisticsManager.getInstance().getChatsCount());
        assertTrue(StatisticsManager.getInstance().getChatsDurationSeconds() >= 1);
    }

    @Test
    public void endOfCallRatingAfterTheFirstChat() throws Exception {
        WelcomingActivity welcome = callWithOneFriendThenWelcome(UUID.randomUUID().toString());
        View rating = welcome.findViewById(R.id.end_of_call_rating_root);
        assertNotNull(rating);
        assertEquals(View.VISIBLE, ((View) rating.getParent()).getVisibility());
        // After 1 s both rating icons are fully opaque: view alpha 1 and image alpha 255.
        DeviceHost.advance(Duration.ofSeconds(1));
        for (int icon : new int[] {R.id.good_call_btn, R.id.bad_call_btn}) {
            ImageView button = welcome.findViewById(icon);
            assertEquals(1f, button.getAlpha(), 0f);
            assertEquals(255, button.getImageAlpha());
        }
        Start.render(welcome, "end-of-call-rating");

        // A tap on "good" replaces the question with the thanks text and hides the button; 2 s
        // later the whole rating is gone and its tap event is sent.
        welcome.findViewById(R.id.good_call_btn).performClick();
        assertEquals(welcome.getString(R.string.b_thank_you), ((TextView) welcome.findViewById(R.id.how_was_call_text)).getText().toString());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.good_call_btn).getVisibility());
        DeviceHost.advance(Duration.ofSeconds(2));
        assertEquals(View.GONE, ((View) rating.getParent()).getVisibility());
        assertTrue(eventSent("callended_ratecall_btngood_tap"));
    }

    @Test
    public void createShortcutAfterACallAndRejoinThroughIt() throws Exception {
        storeChatsCount(1);
        String id = UUID.randomUUID().toString();
        WelcomingActivity welcome = callWithOneFriendThenWelcome(id);
        EditText name = welcome.findViewById(R.id.create_shortcut_name);
        View create = welcome.findViewById(R.id.create_shortcut_update_btn);
        assertNotNull(name);
        Start.render(welcome, "create-shortcut");

        // An empty name makes no shortcut: the button stays disabled and Done is not taken.
        assertFalse(create.isEnabled());
        // With an empty name the Done key is ignored: no INSTALL_SHORTCUT broadcast and the id
        // still has no shortcut.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(shortcutBroadcasts().isEmpty());
        assertTrue(CreateShortcutView.shortcutNeverCreated(id));

        name.setText("Friends");
        assertTrue(create.isEnabled());
        // The keyboard that the prompt's window asks for goes with the prompt.
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the check after the click proves that creating the
        // shortcut hid it.
        keyboard.showSoftInput(name, 0);
        create.performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        List<Intent> broadcasts = shortcutBroadcasts();
        assertEquals(1, broadcasts.size());
        // The broadcast carries the typed name and a ChatActivity intent with the conference id,
        // and the id is now recorded as having a shortcut.
        assertEquals("Friends", broadcasts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = broadcasts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ChatActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(ConferenceId.fromIntent(shortcut).equals(id));
        assertFalse(CreateShortcutView.shortcutNeverCreated(id));

        // The launcher starts the shortcut's intent: the same conference is joined again.
        int lookups = Collections.frequency(server.conferenceLookups(), id);
        Robolectric.buildActivity(ChatActivity.class, shortcut).setup();
        assertTrue(DeviceHost.waitFor(this::connected, 10000));
        assertTrue(manager().getActiveConference().getId().equals(id));
        assertEquals(lookups + 1, Collections.frequency(server.conferenceLookups(), id));
        // The friends of the last chat are told; the conference channel, told less than 30 s ago, is not.
        String recent = DataCache.getString(app, "last_conference_compatibility_channel");
        // After 500 ms more the conference channel still holds only the push from the first join.
        assertTrue(DeviceHost.waitFor(() -> pushesTo(recent) == 1, 5000));
        DeviceHost.settle(500);
        assertEquals(1, pushesTo("conf_" + id));
    }

    @Test
    public void rateUsWithFewStarsOpensTheFeedbackEmail() throws Exception {
        Intent started = rateUsAfterACall(R.id.rate_us_star3);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(1, email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(eventSent("callended_rateus_btncontinue_tap"));
    }

    @Test
    public void rateUsWithManyStarsOpensTheStorePage() throws Exception {
        // Five stars send the user to the store page of this package.
        Intent started = rateUsAfterACall(R.id.rate_us_star5);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), started.getDataString());
    }

    @Test
    public void networkChangeReconnectsAndLossShowsTheToast() throws Exception {
        String id = UUID.randomUUID().toString();
        ChatActivity chat = DeviceHost.joinCall(id).get();
        Conference first = manager().getActiveConference();

        // A new connected Wi-Fi network makes the app reconnect, so a new Conference object
        // replaces the first; the id stays the same and a second lookup happens.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceHost.waitFor(() -> connected() && manager().getActiveConference() != first, 10000));
        assertTrue(manager().getActiveConference().getId().equals(id));
        assertEquals(2, Collections.frequency(server.conferenceLookups(), id));
        // Same media server within 30 s: the old place in the conference is freed first.
        assertTrue(server.disconnects().contains(id + "/" + BooyahApplication.userId()));

        Conference second = manager().getActiveConference();
        // With no network the connectivity toast shows, and the app still reaches a new connected
        // conference for the same id.
        network(null);
        assertEquals(chat.getString(R.string.b_error_connectivity), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceHost.waitFor(() -> connected() && manager().getActiveConference() != second, 10000));
        assertTrue(manager().getActiveConference().getId().equals(id));
    }

    @Test
    public void whenTheBalancingServerFailsTheFallbackAddressIsUsed() throws Exception {
        String id = UUID.randomUUID().toString();
        // The chat is built directly, without joinCall, so the controller is kept for the
        // newIntent below.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(id)).setup();
        assertTrue(DeviceHost.waitFor(this::connected, 10000));
        server.setConferenceLookupFailing(true);

        // Reconnecting to the same conference keeps its media server.
        Conference first = manager().getActiveConference();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceHost.waitFor(() -> connected() && manager().getActiveConference() != first, 10000));
        assertEquals("127.0.0.1:5001", manager().getActiveConference().getAddress().toString());

        // Another conference gets the environment's fallback server.
        String other = UUID.randomUUID().toString();
        // A new intent with another id, delivered while paused, switches the chat to that
        // conference.
        chat.pause().newIntent(chatIntent(other)).resume();
        assertTrue(DeviceHost.waitFor(() -> connected() && manager().getActiveConference().getId().equals(other), 10000));
        // The failed lookup for the other id was still made; the address then comes from the
        // environment's fallback.
        assertTrue(server.conferenceLookups().contains(other));
        assertEquals("127.0.0.1:5000", manager().getActiveConference().getAddress().toString());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * How many pixels of the call screen, drawn as its window draws a frame (animations at the
     * frame's time), are near white inside the bounds.
     */
    private static int litPixels(ChatActivity chat, Rect bounds) {
        // Setting mDrawingTime to the current animation time makes animations draw at this frame's
        // time; the whole window is drawn into an ARGB bitmap.
        View root = chat.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int lit = 0;
        // Counts pixels inside the bounds whose red, green and blue all exceed 200; e.g. a 100 ×
        // 40 box counts at most 4000.
        for (int y = bounds.top; y < bounds.bottom; y++) {
            for (int x = bounds.left; x < bounds.right; x++) {
                int pixel = screen.getPixel(x, y);
                lit += Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200 ? 1 : 0;
            }
        }
        return lit;
    }

    private static ConferenceManager manager() {
        return BooyahApplication.conferenceManager();
    }

    private boolean connected() {
        // Connected means an active conference whose state is Connected; no active conference also
        // counts as not connected.
        return manager().hasActiveConference() && manager().getActiveConference().getState() == Conference.State.Connected;
    }


    private Intent chatIntent(String id) {
        // The conference id is added to the intent the same way the app reads it back with
        // ConferenceId.fromIntent.
        Intent intent = new Intent(app, ChatActivity.class);
        ConferenceId.fromString(id).addToIntent(intent);
        return intent;
    }



    /**
     * Lets lambdas that throw checked exceptions be passed to sentPublicMessages.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The messages handed to the native client's public send while the action runs. */
    private static List<String> sentPublicMessages(ThrowingRunnable action) throws Exception {
        // The native handler's looper is paused, so what the action posts stays queued and can be
        // read before it runs.
        Looper looper = DeviceHost.nativeHandler().getLooper();
        ShadowPausedLooper shadowLooper = (ShadowPausedLooper) shadowOf(looper);
        shadowLooper.pause();
        List<String> sent = new ArrayList<>();
        try {
            action.run();
            DeviceHost.settle(300);
            // Walks the queue's private linked list from mMessages along each Message's next
            // field, holding the queue's lock so the list does not change meanwhile.
            MessageQueue queue = looper.getQueue();
            Field head = MessageQueue.class.getDeclaredField("mMessages");
            head.setAccessible(true);
            Field next = Message.class.getDeclaredField("next");
            next.setAccessible(true);
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    // peekData reads an existing data bundle without creating one; messages
                    // without a "message" string are skipped.
                    String message = m.peekData() == null ? null : m.peekData().getString("message");
                    if (message != null) {
                        sent.add(message);
                    }
                }
            }
        } finally {
            // Unpaused in finally, so the queued messages still run and a failed action never
            // leaves the native looper stopped.
            shadowLooper.unPause();
        }
        return sent;
    }

    private String addFriend() throws Exception {
        // Adds a participant with a random id through the native callback and waits until the
        // active conference has it.
        String friend = UUID.randomUUID().toString();
        DeviceHost.fromNative(() -> DeviceHost.nativeHandler().onParticipantAdded(friend));
        assertTrue(DeviceHost.waitFor(() -> manager().getActiveConference().hasRemoteParticipant(friend), 5000));
        return friend;
    }

    /** Taps the stop button and returns the intent the call screen starts when the call has left. */
    private Intent hangUp(ChatActivity chat) {
        View stop = chat.findViewById(R.id.chatButtonStop);
        // The stop button must be enabled, or the click would not end the call.
        assertTrue(stop.isEnabled());
        stop.performClick();
        // Waits until the chat finishes after leaving the call; the activity it started last is
        // the welcome screen.
        assertTrue(DeviceHost.waitFor(chat::isFinishing, 10000));
        return shadowOf(chat).getNextStartedActivity();
    }

    private WelcomingActivity callWithOneFriendThenWelcome(String id) throws Exception {
        ChatActivity chat = DeviceHost.joinCall(id).get();
        addFriend();
        Intent welcome = hangUp(chat);
        // The welcome screen is built from the hang-up's intent, as Android would start it.
        return Robolectric.buildActivity(WelcomingActivity.class, welcome).setup().get();
    }

    private void storeChatsCount(int chats) {
        // Stores the statistics JSON that StatisticsManager reads, so the next call counts as chat
        // number chats + 1.
        DataCache.putString(app, "booyahStatistics", "{\"chatsCount\":" + chats + "}");
    }

    /**
     * A second chat (no rating) in a conference that has its shortcut: the rate-us dialog shows.
     * Taps a star and the feedback button; returns the activity it starts.
     */
    private Intent rateUsAfterACall(int star) throws Exception {
        String id = UUID.randomUUID().toString();
        storeChatsCount(1);
        // The id is already in the stored shortcut list, so no shortcut prompt takes the rate-us
        // dialog's place after this second chat.
        DataCache.putStringList(app, "roundsUserInfo", "SHORTCUTS_LIST_STORE_KEY", new ArrayList<>(List.of(id)));
        WelcomingActivity welcome = callWithOneFriendThenWelcome(id);
        DialogFragment dialog = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        // The star's root view is the dialog's window content, which is rendered and then tapped.
        View root = dialog.getDialog().findViewById(star).getRootView();
        Start.render(root, "rate-us");
        root.findViewById(star).performClick();
        root.findViewById(R.id.rate_us_feedback_button).performClick();
        // Lets the feedback button's work start its activity before it is read.
        DeviceHost.settle(100);
        return shadowOf(welcome).getNextStartedActivity();
    }

    private List<Intent> shortcutBroadcasts() {
        List<Intent> found = new ArrayList<>();
        // Only INSTALL_SHORTCUT broadcasts, in the order they were sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private List<String> channels() {
        List<String> all = new ArrayList<>();
        server.installationChannels().values().forEach(all::addAll);
        return all;
    }

    private int pushesTo(String channel) {
        // A push counts for the channel only when that is its first channel.
        return (int) server.pushes().stream().filter(p -> channel.equals(p.getAsJsonArray("channels").get(0).getAsString())).count();
    }

    private JsonObject pushFor(String id) {
        // Waits up to 5 s for a push whose conference field is the id, then returns the first such
        // push.
        assertTrue(DeviceHost.waitFor(() -> server.pushes().stream().anyMatch(p -> id.equals(p.get("conference").getAsString())), 5000));
        return server.pushes().stream().filter(p -> id.equals(p.get("conference").getAsString())).findFirst().get();
    }

    /** Sets the active network and delivers CONNECTIVITY_CHANGE as Android does. */
    private void network(NetworkInfo info) {
        // A null info leaves the device with no active network; the broadcast has no package set
        // and goes out as an implicit intent.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DeviceHost.settle(200);
    }

    /** Lets the analytics batch go out (its window is 60-90 s) and looks for the event. */
    private boolean eventSent(String name) {
        // 500 ms lets the event be stored first; 91 s is one past the longest send window, so the
        // batch is due.
        DeviceHost.settle(500);
        DeviceHost.advance(Duration.ofSeconds(91));
        return DeviceHost.waitFor(() -> server.eventNames().contains(name), 10000);
    }
}
