package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.stubserver.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {

    private static StubServer server;

    @BeforeClass
    public static void servers() {
        server = DeviceHost.server();
    }

    @After
    public void endRun() {
        DeviceHost.afterRun();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity launchReady() throws Exception {
        DeviceHost.boot();
        Activity welcome = Start.launch();
        assertTrue(DeviceHost.waitFor(() -> welcome.findViewById(R.id.start_button).isEnabled(), 5000));
        return welcome;
    }

    @Test
    public void requiredVersionShowsOnlyUpdateWhichOpensTheStore() throws Exception {
        server.setVersions("3.0.0", "3.0.0");
        try {
            DeviceHost.boot();
            Activity welcome = Start.launch();
            assertTrue(DeviceHost.waitFor(() -> welcome.findViewById(R.id.new_version_panel) != null
                    && welcome.findViewById(R.id.new_version_panel).getVisibility() == View.VISIBLE, 5000));
            assertEquals(View.GONE, welcome.findViewById(R.id.new_version_close_btn).getVisibility());
            assertEquals(View.GONE, welcome.findViewById(R.id.new_version_remind_me).getVisibility());
            assertFalse(welcome.findViewById(R.id.start_button).isEnabled());

            welcome.findViewById(R.id.new_version_update_btn).performClick();
            assertEquals("market://details?id=com.elrorel.booyah",
                    shadowOf(app()).getNextStartedActivity().getDataString());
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
        server.setVersions("2.0.0", "3.0.0");
        try {
            DeviceHost.boot();
            Activity welcome = Start.launch();
            assertTrue(DeviceHost.waitFor(() -> welcome.findViewById(R.id.new_version_panel) != null
                    && welcome.findViewById(R.id.new_version_panel).getVisibility() == View.VISIBLE, 5000));
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.new_version_close_btn).getVisibility());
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
        String unused = com.elrorel.booyah.conference.ConferenceId.getUnusedConferenceId().getAsString();
        welcome.findViewById(R.id.start_button).performClick();
        DeviceHost.advance(Duration.ofMillis(400));
        Intent chat = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(unused, com.elrorel.booyah.conference.ConferenceId.fromIntent(chat).getAsString());
        assertTrue(chat.hasExtra("EXTRA_DUMMY_INVITE_TOP"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void swipeLeftShowsUsagePanelAndTapClosesIt() throws Exception {
        Activity welcome = launchReady();
        View layout = welcome.findViewById(R.id.welcome_layout);
        View panel = welcome.findViewById(R.id.gamification_panel);
        StatisticsManager stats = StatisticsManager.getInstance();
        assertEquals(String.valueOf(stats.getDaysConstantUse()), text(panel, R.id.days_usage));
        assertEquals(String.valueOf(stats.getChatsCount()), text(panel, R.id.chats_count));
        assertTrue(stats.getDaysConstantUse() >= 1);
        float parked = panel.getX();
        assertTrue(parked >= layout.getWidth());

        swipe(layout, layout.getWidth() * 0.9f, layout.getWidth() * 0.1f);
        DeviceHost.advance(Duration.ofMillis(400));
        assertEquals(0f, panel.getX() + panel.getWidth() - layout.getWidth(), 1f);
        assertEquals(1f, welcome.findViewById(R.id.swipe_bg).getAlpha(), 0.01f);

        tap(layout);
        DeviceHost.advance(Duration.ofMillis(400));
        assertEquals(parked, panel.getX(), 1f);
    }

    @Test
    public void logoShowsToastWithoutBrowserAndOpensGetPageWithOne() throws Exception {
        Activity welcome = launchReady();
        welcome.findViewById(R.id.rounds_logo).performClick();
        assertEquals("Failed to open URL", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        browserFor("http://vendor.example/get");
        welcome.findViewById(R.id.rounds_logo).performClick();
        assertEquals("http://vendor.example/get", shadowOf(welcome).getNextStartedActivity().getDataString());
    }

    @Test
    public void backgroundWindowCheckboxReplacesLogoAndStoresChoice() throws Exception {
        BackgroundInviteService.onSeenIntroInvite(app());
        Activity welcome = launchReady();
        CheckBox box = welcome.findViewById(R.id.enable_background_window);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.logo_layout).getVisibility());
        assertTrue(box.isChecked());
        server.clear();
        box.performClick();
        assertFalse(BackgroundInviteService.isEnabled(app()));
        assertTrue(DeviceHost.waitFor(() -> {
            DeviceHost.advance(Duration.ofSeconds(30));
            return server.eventNames().contains("welcome_appwidget_btndontshow");
        }, 10000));
    }

    /** Installs an activity that opens this URL, as a browser would. */
    private static void browserFor(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "browser.example";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }
}
