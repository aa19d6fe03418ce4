/*
 * Exercises the welcome screen under Robolectric: the version update panel, the start button, the
 * usage panel swipe, the logo link, the background-window checkbox, rejoining the last chat, share
 * links and an offline start. A StubServer is taken once from DeviceHost.server and shared by
 * every test. Each test boots through DeviceHost and opens a screen with Start.launch or openLink.
 * It then drives views with clicks, synthetic touches or clock advances, and checks started
 * intents, toasts and what the server recorded. Tests that change the server's versions put back
 * "2.0.0", "2.2.0" in a finally block, so later tests see that pair again.
 */
package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.branchio.BranchManager;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.booyah.view.activities.WelcomingActivity;
import com.elrorel.stubserver.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {

    private static StubServer server;

    @BeforeClass
    public static void servers() {
        server = DeviceHost.server();
    }

    @After
    public void endRun() {
        // JUnit runs this after every test, including failed ones.
        DeviceHost.endProcess();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fails the calling test unless the start button becomes enabled within 5000 ms. Tests that
     * need a usable screen start here.
     */
    private static Activity launchReady() throws Exception {
        DeviceHost.boot();
        Activity welcome = Start.launch();
        assertTrue(DeviceHost.waitFor(() -> welcome.findViewById(R.id.start_button).isEnabled(), 5000));
        return welcome;
    }

    /** Starts from the launcher and waits for the server's version answer to show the update panel. */
    private static Activity launchToUpdatePanel() throws Exception {
        DeviceHost.boot();
        Activity welcome = Start.launch();
        // The null check keeps the poll from throwing while findViewById cannot find the panel.
        assertTrue(DeviceHost.waitFor(() -> welcome.findViewById(R.id.new_version_panel) != null
                && welcome.findViewById(R.id.new_version_panel).getVisibility() == View.VISIBLE, 5000));
        return welcome;
    }

    @Test
    public void requiredVersionShowsOnlyUpdateWhichOpensTheStore() throws Exception {
        // With both values at 3.0.0, the panel must hide close and remind-me and keep the start
        // button disabled.
        server.setVersions("3.0.0", "3.0.0");
        try {
            Activity welcome = launchToUpdatePanel();
            assertEquals(View.GONE, welcome.findViewById(R.id.new_version_close_btn).getVisibility());
            assertEquals(View.GONE, welcome.findViewById(R.id.new_version_remind_me).getVisibility());
            assertFalse(welcome.findViewById(R.id.start_button).isEnabled());

            welcome.findViewById(R.id.new_version_update_btn).performClick();
            // Resolution checks are still off here, so the market: intent is recorded even though
            // nothing handles it.
            assertEquals("market://details?id=com.elrorel.booyah",
                    shadowOf(app()).getNextStartedActivity().getDataString());
            // From here Robolectric only starts intents that some installed activity resolves. The
            // market: URI has no taker, so the second click must end with the https store page
            // that browserFor registers.
            shadowOf(app()).checkActivities(true);
            browserFor("https://play.google.com/store/apps/details?id=com.elrorel.booyah");
            welcome.findViewById(R.id.new_version_update_btn).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=com.elrorel.booyah",
                    shadowOf(app()).getNextStartedActivity().getDataString());
        } finally {
            server.setVersions("2.0.0", "2.2.0");
        }
    }

    @Test
    public void recommendedVersionCanBePutOffAndTheButtonsComeOn() throws Exception {
        // With "2.0.0", "3.0.0", the panel shows a close button, and remind-me both hides the
        // panel and enables start.
        server.setVersions("2.0.0", "3.0.0");
        try {
            Activity welcome = launchToUpdatePanel();
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.new_version_close_btn).getVisibility());
            // Writes target/screens/welcome-update-panel.png through Start.render.
            Start.render(welcome, "welcome-update-panel");
            assertFalse(welcome.findViewById(R.id.start_button).isEnabled());
            welcome.findViewById(R.id.new_version_remind_me).performClick();
            assertEquals(View.GONE, welcome.findViewById(R.id.new_version_panel).getVisibility());
            assertTrue(welcome.findViewById(R.id.start_button).isEnabled());
        } finally {
            server.setVersions("2.0.0", "2.2.0");
        }
    }

    @Test
    public void startButtonOpensChatWithTheUnusedConferenceId() throws Exception {
        Activity welcome = launchReady();
        // Read before the click: the chat intent must carry this same id.
        String unused = ConferenceId.getUnusedConferenceId().getAsString();
        // A second tap during the button's animation opens no second chat.
        welcome.findViewById(R.id.start_button).performClick();
        welcome.findViewById(R.id.start_button).performClick();
        DeviceHost.advance(Duration.ofMillis(400));
        Intent chat = shadowOf(welcome).getNextStartedActivity();
        // Null here proves the double tap started exactly one chat.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(unused, ConferenceId.fromIntent(chat).getAsString());
        assertTrue(chat.hasExtra("EXTRA_DUMMY_INVITE_TOP"));
        // Welcome finishes itself once chat is started.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void swipeLeftShowsUsagePanelAndTapClosesIt() throws Exception {
        Activity welcome = launchReady();
        View layout = welcome.findViewById(R.id.welcome_layout);
        View panel = welcome.findViewById(R.id.gamification_panel);
        StatisticsManager stats = StatisticsManager.getInstance();
        // The panel must show the same day and chat counts that StatisticsManager holds.
        assertEquals(String.valueOf(stats.getDaysConstantUse()), text(panel, R.id.days_usage));
        assertEquals(String.valueOf(stats.getChatsCount()), text(panel, R.id.chats_count));
        assertTrue(stats.getDaysConstantUse() >= 1);
        float parked = panel.getX();
        // Parked means the panel's left edge is at or beyond the layout's right edge, so it sits
        // off-screen.
        assertTrue(parked >= layout.getWidth());

        // A leftward swipe from 90% to 10% of the width. For a 1000 px layout: down at 900, move
        // at 500, up at 100.
        swipe(layout, layout.getWidth() * 0.9f, layout.getWidth() * 0.1f);
        DeviceHost.advance(Duration.ofMillis(400));
        // After the 400 ms animation, the panel's right edge meets the layout's right edge: x +
        // width − layoutWidth is 0 within 1 px.
        assertEquals(0f, panel.getX() + panel.getWidth() - layout.getWidth(), 1f);
        // The backdrop behind the panel must be fully opaque while the panel is out.
        assertEquals(1f, welcome.findViewById(R.id.swipe_bg).getAlpha(), 0.01f);
        Start.render(welcome, "welcome-usage-panel");

        tap(layout);
        DeviceHost.advance(Duration.ofMillis(400));
        // The tap must send the panel back to where it was parked, within 1 px.
        assertEquals(parked, panel.getX(), 1f);
    }

    @Test
    public void logoShowsToastWithoutBrowserAndOpensGetPageWithOne() throws Exception {
        Activity welcome = launchReady();
        welcome.findViewById(R.id.rounds_logo).performClick();
        // No activity resolves the logo's URL yet, so the click must show this toast and start
        // nothing.
        assertEquals("Failed to open URL", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Once a handler for this exact URL is registered, the same click starts the view intent.
        browserFor("http://vendor.example/get");
        welcome.findViewById(R.id.rounds_logo).performClick();
        assertEquals("http://vendor.example/get", shadowOf(welcome).getNextStartedActivity().getDataString());
    }

    @Test
    public void backgroundWindowCheckboxReplacesLogoAndStoresChoice() throws Exception {
        // Called before launch so the screen shows the checkbox in place of the logo.
        BackgroundInviteService.onSeenIntroInvite(app());
        Activity welcome = launchReady();
        CheckBox box = welcome.findViewById(R.id.enable_background_window);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.logo_layout).getVisibility());
        assertTrue(box.isChecked());
        Start.render(welcome, "welcome-background-window-checkbox");
        // Clearing before the click ties the event found later to this click.
        server.clear();
        box.performClick();
        assertFalse(BackgroundInviteService.isEnabled(app()));
        // Each poll also moves the clock 30 s ahead, so work scheduled on the clock can run before
        // the event names are read. Real waiting stops after 10000 ms.
        assertTrue(DeviceHost.waitFor(() -> {
            DeviceHost.advance(Duration.ofSeconds(30));
            return server.eventNames().contains("welcome_appwidget_btndontshow");
        }, 10000));
    }

    @Test
    public void lastChatButtonShowsTheCallAndRejoinsIt() throws Exception {
        Activity welcome = launchReady();
        welcome.findViewById(R.id.start_button).performClick();
        DeviceHost.advance(Duration.ofMillis(400));
        // Robolectric records started intents but does not start the activities, so ChatActivity
        // is built from the intent by hand.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        ConferenceManager conferences = BooyahApplication.conferenceManager();
        // Waits up to 10 s for an active conference that has reached Connected.
        assertTrue(DeviceHost.waitFor(() -> conferences.getActiveConference() != null
                && conferences.getActiveConference().getState() == Conference.State.Connected, 10000));
        ConferenceId id = conferences.getActiveConference().getId();
        // Adds one participant, "peer-1", which the welcome screen later shows as "1 friends".
        DeviceHost.fromNative(() -> DeviceHost.nativeHandler().onParticipantAdded("peer-1"));
        DeviceHost.settle(200);
        chat.findViewById(R.id.chatButtonStop).performClick();
        // Stopping the call must make chat start its next activity within 10 s.
        assertTrue(DeviceHost.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000));

        // The welcome screen is rebuilt from the intent chat started, so it sees the finished
        // call.
        Activity after = Robolectric.buildActivity(WelcomingActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        View last = after.findViewById(R.id.last_conference_button);
        assertEquals(View.VISIBLE, last.getVisibility());
        String shown = allText(last);
        // allText joins child texts with no separators, so a match looks like "Join last
        // chat07:45pm | 1 friends". The shown text doubles as the failure message.
        assertTrue(shown, shown.matches("Join last chat\\d\\d:\\d\\d[ap]m \\| 1 friends"));
        last.performClick();
        Intent rejoin = shadowOf(after).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), rejoin.getComponent().getClassName());
        assertEquals(id.getAsString(), ConferenceId.fromIntent(rejoin).getAsString());
        // Rejoining reuses the finished call's id and marks the intent as recreating the last
        // conference.
        assertTrue(rejoin.getBooleanExtra("recreating_last_conference", false));
    }

    @Test
    public void shareLinkOpensChatForItsConference() throws Exception {
        DeviceHost.boot();
        // A random id, so no link saved by an earlier test can match.
        ConferenceId conference = ConferenceId.fromString(UUID.randomUUID().toString());
        // A one-slot array, because the lambda can only capture an effectively final local. The
        // callback writes the URL into it.
        String[] link = new String[1];
        BranchManager.generateUrl(conference, (url, error) -> link[0] = url);
        assertTrue(DeviceHost.waitFor(() -> link[0] != null, 5000));
        BooyahApplication.branchManager().saveConferenceIdForBranchLink(conference, link[0]);
        // Waits until the server's saved links hold this conference id as a value.
        assertTrue(DeviceHost.waitFor(() -> server.savedLinks().containsValue(conference.getAsString()), 5000));

        Activity welcome = openLink(link[0]);
        assertTrue(DeviceHost.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null, 5000));
        Intent chat = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(conference.getAsString(), ConferenceId.fromIntent(chat).getAsString());
        assertTrue(welcome.isFinishing());
        // The lookup uses the link's last path segment: a link ending in /l/abc gives "GET
        // /pool/conferences/link/abc".
        assertTrue(server.requests().contains("GET /pool/conferences/link/" + Uri.parse(link[0]).getLastPathSegment()));
    }

    @Test
    public void linkNobodySavedEndsInRetrievalErrorAndButtonsOn() throws Exception {
        DeviceHost.boot();
        java.util.List<Object> errors = new java.util.ArrayList<>();
        // Collects each ConferenceIdRetrievalErrorEvent posted on the application bus so the wait
        // below can see one arrive.
        BooyahApplication.bus().register(new com.elrorel.skeleton.application.EventBus.Listener() {
            @com.squareup.otto.Subscribe
            public void on(com.elrorel.booyah.conference.ConferenceIdEvents.ConferenceIdRetrievalErrorEvent e) {
                errors.add(e);
            }
        });
        // The server holds no conference for "nobodySaved1".
        Activity welcome = openLink("https://link.example/l/nobodySaved1");
        View start = welcome.findViewById(R.id.start_button);
        assertTrue(DeviceHost.waitFor(() -> server.requests().contains("GET /pool/conferences/link/nobodySaved1")
                && !errors.isEmpty() && start.isEnabled(), 5000));
        // After a further 500 ms, the button must still be on and no chat must have started.
        DeviceHost.settle(500);
        assertTrue(start.isEnabled());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Branch may also end a failed session with no params at all.
        BooyahApplication.branchManager().onInitFinished(null, new io.branch.referral.BranchError("timed out"));
        DeviceHost.settle(200);
        assertTrue(start.isEnabled());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void offlineStartKeepsButtonsOffUntilTheFirstConnection() throws Exception {
        server.clear();
        ShadowConnectivityManager network = new ShadowConnectivityManager();
        network.setActiveNetworkInfo(null);
        DeviceHost.boot();
        Activity welcome = Start.launch();
        View start = welcome.findViewById(R.id.start_button);
        DeviceHost.settle(1000);
        assertFalse(start.isEnabled());
        // Offline, the screen must show the connectivity toast and never request meta.json.
        assertEquals(app().getString(R.string.b_error_connectivity), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().contains("GET /assets/meta.json"));

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast must lead, within 5 s, to both the meta.json request and an
        // enabled start button.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(DeviceHost.waitFor(() -> start.isEnabled() && server.requests().contains("GET /assets/meta.json"), 5000));
    }

    /** Opens a share link as Android would: the activity whose filter takes it gets the intent. */
    private static Activity openLink(String url) throws Exception {
        // VIEW plus BROWSABLE, limited to the app's own package, so resolveActivity picks the app
        // activity whose filter takes the URL. If none matches, handler is null and the next line
        // throws NullPointerException.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app().getPackageName());
        ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
        Class<? extends Activity> type = Class.forName(handler.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, view).setup().get();
    }

    /**
     * Depth-first over the tree: a TextView gives its text, a ViewGroup gives its children's texts
     * joined with no separators, and any other view gives "".
     */
    private static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Installs an activity that opens this URL, as a browser would. */
    private static void browserFor(String url) {
        // Registers a ResolveInfo with made-up package and class names for exactly ACTION_VIEW
        // with this URI. An intent with another URI or extra categories does not match this entry.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "browser.example";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void swipe(View view, float fromX, float toX) {
        // All three events share down time t and the view's mid-height, spaced 50 ms apart, with
        // one move at the midpoint.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (50, 50), 50 ms apart with no movement, so the layout reads a tap rather
        // than a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }
}
