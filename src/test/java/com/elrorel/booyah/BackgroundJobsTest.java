/*
 * Robolectric tests that boot the app on a simulated device through DeviceHost and drive its
 * background jobs with broadcasts, clock moves and touches. Results are checked against one
 * StubServer shared by the class: analytics batches, call-log uploads, push notifications, push
 * channels, receivers, the invite overlay and the hidden menu. Each test starts with
 * DeviceHost.boot in setUp. tearDown ends the process and resets the server's failure switches and
 * records, so tests share the server but not its state. ProcessesOnDevice replaces the
 * process-listing library, so a test picks the foreground app by setting one static field.
 */
package com.elrorel.booyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.calllogs.LogsSendingService;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.network.NetworkEvents;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.booyah.view.activities.WelcomingActivity;
import com.elrorel.booyah.view.windows.InviteIntroWindow;
import com.elrorel.booyah.view.windows.InviteWindow;
import com.elrorel.booyah.view.windows.TouchWindow;
import com.elrorel.skeleton.application.EventBus;
import com.elrorel.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The app's background jobs (issue 11), each run from the start as Android would run it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobsTest.ProcessesOnDevice.class, instrumentedPackages = "com.jaredrummler.android.processes")
public class BackgroundJobsTest {

    /**
     * Id under which the app posts its push notifications; the push tests look the notification up
     * by it.
     */
    private static final int PUSH_NOTIFICATION_ID = 1123580666;
    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void servers() {
        // The shared stub server; clear() drops whatever it recorded before this class ran, so
        // eventNames and logs start empty.
        server = DeviceHost.server();
        server.clear();
    }

    @Before
    public void setUp() {
        // Each test gets a freshly booted app; app then serves for broadcasts and system-service
        // lookups.
        DeviceHost.boot();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Without this, a package left in front by inFront would make the next test's invite
        // service see an app in front.
        ProcessesOnDevice.foreground = null;
        DeviceHost.endProcess();
        // Cleared here, not before a test: the next test's app start is already under way then.
        server.setCollectorFailing(false);
        server.setLogUploadFailing(false);
        server.clear();
    }

    // 1. Analytics --------------------------------------------------------------------------

    @Test
    public void analyticsEventIsStoredThenSentGzippedAfterItsWindow() {
        // BooyahApplication.onCreate reports its start-up TechInfoEvent through Dispatcher.
        assertTrue(DeviceHost.waitFor(() -> rows("status=?", "new") == 1, 5000));
        // The batch is not sent as soon as the event is stored: after 300 ms of real waiting the
        // collector still has nothing.
        DeviceHost.settle(300);
        assertTrue(server.eventNames().isEmpty());
        // Moving the clock 60 s takes the event past its send window; the wait then needs both the
        // collector to hold the event and event.db to be empty, showing that sent rows are
        // deleted.
        DeviceHost.advance(Duration.ofSeconds(60));
        assertTrue(DeviceHost.waitFor(() -> server.eventNames().contains("techinfo_app_sInstance_not_null_on_create")
                && rows(null) == 0, 10000));
        log("J1 collector got " + server.eventNames() + ", rows left " + rows(null));
    }

    /**
     * Checks that a failed send marks the row "failed", that the failed-events job resends it two
     * minutes later, and that more than 100 new rows are sent without waiting.
     */
    @Test
    public void failedEventsAreResentByTheFailedJobAndAHundredNewOnesGoAtOnce() {
        assertTrue(DeviceHost.waitFor(() -> rows("status=?", "new") == 1, 5000));
        // With the collector failing, the send after 60 s cannot succeed, so the one stored row
        // must turn from "new" to "failed".
        server.setCollectorFailing(true);
        DeviceHost.advance(Duration.ofSeconds(60));
        assertTrue(DeviceHost.waitFor(() -> rows("status=?", "failed") == 1, 10000));
        server.setCollectorFailing(false);
        // Once the collector works again, two more minutes must bring the failed row out: one name
        // at the collector and no rows left.
        DeviceHost.advance(Duration.ofMinutes(2));
        assertTrue(DeviceHost.waitFor(() -> server.eventNames().size() == 1 && rows(null) == 0, 10000));
        log("J1 failed then resent: " + server.eventNames());

        server.clear();
        // Each MY_PACKAGE_REPLACED broadcast stores one event (update_finished, as the receiver
        // test shows); 101 rows is one past the 100-row limit that triggers an immediate send.
        for (int i = 0; i < 101; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        }
        // No clock moves: past 100 new rows the job runs at once.
        assertTrue(DeviceHost.waitFor(() -> server.eventNames().size() >= 101, 20000));
        log("J1 >100 sent at once: " + server.eventNames().size());
    }

    // 2. Unsent call logs -------------------------------------------------------------------

    @Test
    public void failedCallLogIsKeptThenSentOnReconnectAndStaleOnesDeleted() throws Exception {
        // A random conference id, so the file filter below can only match this call's log.
        String conference = UUID.randomUUID().toString();
        // Call logs live next to the app's own log file.
        File logs = BooyahApplication.environment().logFile().getParentFile();
        // The name follows the call-log pattern (id, media server, counter, ".calllog.log"), so
        // the sending service treats it as one of its logs.
        File stale = new File(logs, UUID.randomUUID() + "_127.0.0.1:5001__1.calllog.log");
        Files.write(stale.toPath(), "old call".getBytes(StandardCharsets.UTF_8));
        // Two days back: 2 × 24 × 3600 × 1000 = 172,800,000 ms before now, old enough for the
        // service to delete the file instead of sending it.
        stale.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        DeviceHost.settle(300);

        // Upload fails, so the service must keep this call's log on disk for a later retry.
        server.setLogUploadFailing(true);
        LogsSendingService.askToSendLogs(app, conference, null, new MibevoServerAddress("127.0.0.1", 5001));
        // askToSendLogs only queues the service; this runs it, so the upload attempt and the
        // stale-file cleanup happen here.
        DeviceHost.runStartedServices();
        // The app goes on logging after the call; the conference still has exactly one kept file.
        BooyahApplication.logger("call").warn("next line after the call");
        File[] kept = logs.listFiles((d, n) -> n.startsWith(conference) && n.endsWith(".calllog.log"));
        assertEquals(1, kept.length);
        assertFalse(stale.exists());

        server.setLogUploadFailing(false);
        // A drop and return of the network is what makes the app retry the kept logs; the kept
        // file disappears only after a successful upload.
        reconnect();
        assertTrue(DeviceHost.waitFor(() -> !kept[0].exists(), 10000));
        // The newest upload is the kept log, and its headers name the conference and the media
        // server it came from.
        StubServer.CallLog sent = server.logs().get(server.logs().size() - 1);
        assertEquals(conference, sent.headers.get("x-rounds-conference-id"));
        assertEquals("127.0.0.1:5001", sent.headers.get("x-rounds-media-server-name"));
        log("J2 kept " + kept[0].getName() + ", uploaded headers " + sent.headers + ", stale deleted " + !stale.exists());
    }

    // 3. Push received ----------------------------------------------------------------------

    @Test
    public void joinPushShowsNotificationWithSoundThatOpensTheChat() throws Exception {
        String conference = UUID.randomUUID().toString();
        // A join push with alert, sound and conference; the ".caf" sound name must map to the raw
        // resource woohoo, as the sound Uri check shows.
        push("{\"alert\":\"Dana joined your Booyah!\",\"sound\":\"woohoo.caf\",\"conference\":\"" + conference + "\",\"id\":\"p1\"}");
        Notification n = shadowOf(notifications()).getNotification(PUSH_NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals("Dana joined your Booyah!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.woohoo), n.sound);
        // Sending the content intent stands in for the user's tap; the activity it starts must be
        // the chat, carrying the pushed conference id.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(conference, ConferenceId.fromIntent(opened).getAsString());
        log("J3 notification text '" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "' sound " + n.sound
                + ", tap opens " + opened);
    }

    /**
     * A push needs both an alert and a sound to show anything; a url push opens its url in a
     * viewer, and an alert object shows its body.
     */
    @Test
    public void goToUrlPushOpensItsUrlAndPushWithoutSoundShowsNothing() throws Exception {
        // Alert without sound, then sound and url without alert: neither may post a notification.
        push("{\"alert\":\"Booyah\",\"conference\":\"" + UUID.randomUUID() + "\"}");
        push("{\"sound\":\"woohoo.caf\",\"url\":\"https://booyah.example/new\"}");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // With both alert and sound the url push posts under the same id, and tapping it starts
        // ACTION_VIEW on the pushed url.
        push("{\"alert\":\"New look!\",\"sound\":\"woohoo.caf\",\"url\":\"https://booyah.example/new\"}");
        Notification n = shadowOf(notifications()).getNotification(PUSH_NOTIFICATION_ID);
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://booyah.example/new", opened.getDataString());
        log("J3 url push opens " + opened);

        // An alert given as an object with only a body shows that body.
        push("{\"alert\":{\"body\":\"Our new look\"},\"sound\":\"woohoo.caf\",\"url\":\"https://booyah.example/new\"}");
        // The same id is reused, so the newer push replaces the previous notification and the
        // lookup returns the new one.
        n = shadowOf(notifications()).getNotification(PUSH_NOTIFICATION_ID);
        assertEquals("Our new look", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // 4. Push channels ----------------------------------------------------------------------

    @Test
    public void startUpSavesGoToUrlAndUnusedConferenceChannels() {
        // Start-up subscribes the installation to "gotourl" and to "conf_" plus the current unused
        // conference id; channels() merges the channels of every installation the server knows.
        assertTrue(DeviceHost.waitFor(() -> channels().contains("gotourl")
                && channels().contains("conf_" + ConferenceId.getUnusedConferenceId().getAsString()), 10000));
        log("J4 installation channels " + server.installationChannels());
    }

    // 5. Receivers --------------------------------------------------------------------------

    @Test
    public void installReferrerUtmFieldsGoOutWithAppStarted() throws Exception {
        // The referrer extra is percent-encoded, so the receiver must decode it before splitting
        // it into the three utm fields asserted below.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail%26utm_campaign%3Dspring"));
        // The referrer has to be stored before launch, so that the app_started event it triggers
        // carries the utm fields.
        DeviceHost.settle(200);
        Start.launch();
        sendStored("app_started");
        JsonObject payload = event("app_started").getAsJsonObject("payload");
        assertEquals("newsletter", payload.get("utm_source").getAsString());
        assertEquals("email", payload.get("utm_medium").getAsString());
        assertEquals("spring", payload.get("utm_campaign").getAsString());
        log("J5 app_started payload utm: " + payload.get("utm_source") + " " + payload.get("utm_medium") + " " + payload.get("utm_campaign"));
    }

    /**
     * Checks that boot, package-replaced and connectivity broadcasts each reach their receivers
     * and produce their effect.
     */
    @Test
    public void bootPackageReplacedAndConnectivityBroadcastsReachTheirReceivers() throws Exception {
        // BOOT_COMPLETED finds the app's process not running: Android creates the Application
        // (here the host did, before the test) and delivers the broadcast to BootReceiver. The
        // start-up's remote-config check then starts BackgroundInviteService with action:start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Exactly one receiver in this package is declared for BOOT_COMPLETED.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(app.getPackageName()), 0).size());
        List<String> started = new ArrayList<>();
        // Polls for up to 10 s of wall time; each turn runs the main looper and rebuilds the list
        // of started services as "short class name + action", until the invite service's start
        // action shows up.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !started.contains(".service.BackgroundInviteService action:start"); Thread.yield()) {
            shadowOf(android.os.Looper.getMainLooper()).idle();   // services are left queued here
            started.clear();
            shadowOf(app).getAllStartedServices().forEach(i -> started.add(i.getComponent().getShortClassName() + " " + i.getAction()));
        }
        // The list is the failure message, so a failure shows which services did start.
        assertTrue(started.toString(), started.contains(".service.BackgroundInviteService action:start"));

        // The package-replaced receiver stores update_finished, which sendStored then waits for at
        // the collector.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        sendStored("update_finished");

        List<Boolean> changes = new ArrayList<>();
        // Registered only after the boot and package steps, so the list holds only the two changes
        // that reconnect makes: lost, then back.
        BooyahApplication.bus().register(new NetworkListener(changes));
        reconnect();
        assertEquals(List.of(false, true), changes);
        log("J5 started " + new java.util.LinkedHashSet<>(started) + "; collector " + server.eventNames() + "; network events " + changes);
    }

    // 6. Invite widget ----------------------------------------------------------------------

    @Test
    public void inviteWidgetShowsIntroOnceThenInviteThatSharesTheLinkIntoTheApp() throws Exception {
        // Both apps get a launcher activity, which the process library's foreground filter
        // requires; only the first is a package the widget watches.
        installWithLauncher("com.whatsapp");
        installWithLauncher("com.example.notes");
        // Started the way a launcher starts the app, so the welcome screen runs its normal
        // start-up, including the remote-config fetch asserted below.
        ActivityController<WelcomingActivity> welcome = Robolectric.buildActivity(WelcomingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertTrue(DeviceHost.waitFor(ConferenceId::hasValidSelfConferenceUrl, 10000));
        assertTrue(server.requests().contains("GET /cdn/config.json"));
        welcome.pause().stop();          // the user leaves the app: action:bg
        DeviceHost.settle(200);
        // With the app in the background, the service shows only its small touch window.
        assertEquals(1, windows(TouchWindow.class).size());

        // A watched app in front: the first time, the intro and the invite, in place of the touch window.
        String url = ConferenceId.getUnusedConferenceUrl();
        String conference = ConferenceId.getUnusedConferenceId().getAsString();
        inFront("com.whatsapp");
        assertEquals(1, windows(InviteIntroWindow.class).size());
        assertEquals(1, windows(InviteWindow.class).size());
        assertTrue(windows(TouchWindow.class).isEmpty());
        // Snapshots of the two windows as they appear the first time.
        Start.render(windows(InviteIntroWindow.class).get(0), "window-invite-intro");
        Start.render(windows(InviteWindow.class).get(0), "window-invite");

        // It leaves: the service's watchdog takes the windows away and the touch window comes back.
        ProcessesOnDevice.foreground = null;
        assertTrue(DeviceHost.waitFor(() -> windows(InviteWindow.class).isEmpty() && windows(TouchWindow.class).size() == 1, 10000));
        assertTrue(windows(InviteIntroWindow.class).isEmpty());
        // The second package has a launcher activity but is not watched, so it gets no invite.
        inFront("com.example.notes");
        assertTrue(windows(InviteWindow.class).isEmpty());

        // The watched app again: the intro is shown only the first time, so only the invite
        // appears.
        inFront("com.whatsapp");
        assertTrue(windows(InviteIntroWindow.class).isEmpty());
        View invite = windows(InviteWindow.class).get(0);
        // A tap at (10, 10) on the invite, up 50 ms after down; the 4 s clock move lets the share
        // it schedules run.
        invite.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        invite.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        DeviceHost.advance(Duration.ofSeconds(4));
        Intent share = null;
        // Drains every started activity and keeps the last ACTION_SEND, since the tap may start
        // others as well.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            share = Intent.ACTION_SEND.equals(i.getAction()) ? i : share;
        }
        // The link is shared into the app in front, and the text ends with the unused conference
        // url read earlier.
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        // Sharing uses up the unused conference: a new id takes its place, and its channel must be
        // subscribed.
        String next = ConferenceId.getUnusedConferenceId().getAsString();
        assertFalse(conference.equals(next));
        assertTrue(DeviceHost.waitFor(() -> channels().contains("conf_" + next), 10000));
        ProcessesOnDevice.foreground = null;
        assertTrue(DeviceHost.waitFor(() -> windows(TouchWindow.class).size() == 1, 10000));

        // The remote config turns the widget off: leaving the app then shows no window.
        File config = new File("stubs/server/files/config.json");
        byte[] enabled = Files.readAllBytes(config.toPath());
        try {
            Files.write(config.toPath(), "{\"windowInviteEnabled\": false}".getBytes(StandardCharsets.UTF_8));
            // Starting the service again makes it fetch the config a second time; the count of 2
            // proves it read the changed file.
            BackgroundInviteService.start(app);
            assertTrue(DeviceHost.waitFor(() -> server.requests().stream().filter("GET /cdn/config.json"::equals).count() == 2, 10000));
            DeviceHost.settle(300);
        } finally {
            Files.write(config.toPath(), enabled);
        }
        // Coming back to the app and leaving it again is where the touch window would appear; with
        // the widget off, none does.
        welcome.restart().resume();
        DeviceHost.settle(200);
        welcome.pause().stop();
        DeviceHost.settle(200);
        assertTrue(windows(TouchWindow.class).isEmpty());
        log("J6 intro+invite over com.whatsapp, gone when it left, none over com.example.notes, then invite only; tap shared '"
                + share.getStringExtra(Intent.EXTRA_TEXT) + "' into " + share.getPackage() + "; unused id " + conference + " -> " + next
                + "; remote config off: no window");
    }

    // 7. Secret menu ------------------------------------------------------------------------

    @Test
    public void fiveTwoFingerTapsOpenSecretMenuThatCopiesIdAndMailsTheLog() throws Exception {
        // Start.launch gives the running main activity, where the two-finger taps are sent.
        Activity activity = Start.launch();
        DeviceHost.settle(300);
        // A known line in the app's log, to be found later in the mailed attachment.
        BooyahApplication.logger("SecretMenu").warn("a line in the app's log");
        for (int i = 0; i < 5; i++) {
            twoFingerTap(activity);
        }
        DeviceHost.settle(100);
        // Five two-finger taps must have opened the menu as a DialogFragment tagged "dialog".
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(menu);
        View root = menu.getView();
        String idText = ((android.widget.TextView) root.findViewById(R.id.hidden_menu_device_id)).getText().toString();
        assertEquals("Device id: " + BooyahApplication.deviceId(), idText);
        Start.render(menu.getDialog().getWindow().getDecorView(), "secret-menu");
        // A long press on the id line copies the bare device id, without the "Device id: " prefix
        // shown on screen.
        root.findViewById(R.id.hidden_menu_device_id).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BooyahApplication.deviceId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Send logs starts a chooser that wraps an email intent; its first stream Uri is the log,
        // read back through the content resolver.
        root.findViewById(R.id.hidden_menu_send_logs_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = ((List<Uri>) email.getSerializableExtra(Intent.EXTRA_STREAM)).get(0);
        String attached;
        try (InputStream in = app.getContentResolver().openInputStream(log)) {
            attached = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(attached.contains("a line in the app's log"));
        // The attachment is the whole log file, byte for byte, not an extract.
        assertEquals(new String(Files.readAllBytes(BooyahApplication.environment().logFile().toPath()), StandardCharsets.UTF_8), attached);
        log("J7 menu '" + idText + "', clip " + clipboard.getPrimaryClip().getItemAt(0).getText() + ", chooser "
                + email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + log + " -> " + attached.length() + " chars");
    }

    // ---------------------------------------------------------------------------------------

    public static final class NetworkListener implements EventBus.Listener {
        /**
         * Receives isConnected of every NetworkChangedEvent posted on the app's bus, in order.
         */
        private final List<Boolean> changes;

        NetworkListener(List<Boolean> changes) {
            this.changes = changes;
        }

        @Subscribe
        public void onNetworkChanged(NetworkEvents.NetworkChangedEvent event) {
            changes.add(event.isConnected());
        }
    }

    /**
     * The app's processes as the device would list them: this host's /proc holds no Android app,
     * so the process the library reads at this JVM's own pid is the app the test puts in front.
     * The library's own foreground filter (uid, process name, launcher activity) still applies.
     */
    @Implements(AndroidAppProcess.class)
    public static class ProcessesOnDevice {
        /**
         * Volatile because the test thread writes it and the library may build processes on one of
         * the app's threads.
         */
        static volatile String foreground;

        @RealObject
        private AndroidAppProcess process;

        /**
         * Replaces the real constructor: any pid other than this JVM's own, or no app in front, is
         * rejected, so the library lists at most one app, the one in foreground.
         */
        @Implementation
        protected void __constructor__(int pid) throws AndroidAppProcess.NotAndroidAppProcessException {
            String packageName = foreground;
            if (packageName == null || pid != ProcessHandle.current().pid()) {
                throw new AndroidAppProcess.NotAndroidAppProcessException(pid);
            }
            // The real object's private fields get the chosen package, the foreground flag and a
            // uid, so the library's own checks see an app in front.
            ReflectionHelpers.setField(process, "name", packageName);
            ReflectionHelpers.setField(process, "foreground", true);
            ReflectionHelpers.setField(process, "uid", 10123);
        }
    }

    /** An app on the device with a launcher activity. */
    private void installWithLauncher(String packageName) {
        // Registers package.Main with a MAIN/LAUNCHER filter in the shadow package manager.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The app comes to the front and the user touches the screen: the service checks 250 ms later. */
    private static void inFront(String packageName) {
        // Exactly one touch window must be up; an ACTION_OUTSIDE touch on it is what makes the
        // service check which app is in front.
        ProcessesOnDevice.foreground = packageName;
        List<TouchWindow> touch = windows(TouchWindow.class);
        assertEquals(1, touch.size());
        touch.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        // 300 ms of simulated time passes the service's 250 ms delay before it checks.
        DeviceHost.advance(Duration.ofMillis(300));
        DeviceHost.settle(300); // the service takes one touch per 250 ms of the wall clock
    }

    /** Overlay windows of this type now in the window manager. */
    private static <T extends View> List<T> windows(Class<T> type) {
        // Lists the views in the shadow window manager that are instances of the type.
        List<T> found = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (type.isInstance(v)) {
                found.add(type.cast(v));
            }
        }
        return found;
    }

    private static void log(String line) {
        System.out.println(line);
    }

    /** Rows of event.db that match the selection (null: all rows). */
    private long rows(String selection, String... args) {
        // Before the app stores its first event there is no database file; that counts as 0 rows
        // instead of failing to open.
        File file = app.getDatabasePath("event.db");
        if (!file.exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Counts rows of the REPORT table matching the selection; with a null selection and no
            // args every row counts.
            return DatabaseUtils.queryNumEntries(db, "REPORT", selection, args);
        } finally {
            db.close();
        }
    }

    /** Waits until the event is stored in event.db, then moves the clock past the send window. */
    private void sendStored(String name) {
        // The event must be stored before the clock moves: 90 s covers a send window of up to 90
        // s.
        assertTrue(DeviceHost.waitFor(() -> rows("event_name=?", name) > 0, 10000));
        DeviceHost.advance(Duration.ofSeconds(90));
        assertTrue(DeviceHost.waitFor(() -> server.eventNames().contains(name), 10000));
    }

    private JsonObject event(String name) {
        List<String> names = server.eventNames();
        // Relies on eventNames and events listing the same events in the same order; returns null
        // when the event was not received.
        int i = names.indexOf(name);
        return i < 0 ? null : server.events().get(i);
    }

    private List<String> channels() {
        List<String> all = new ArrayList<>();
        // All channels of all installations in one list, with duplicates kept.
        server.installationChannels().values().forEach(all::addAll);
        return all;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A Parse push as Parse's push router delivers it: the RECEIVE broadcast to this package. */
    private void push(String data) {
        // The payload travels as the com.parse.Data extra; the 200 ms settle lets the receiver
        // post its notification before the test reads it.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        DeviceHost.settle(200);
    }

    /** The network drops and comes back, each change broadcast as CONNECTIVITY_CHANGE. */
    private void reconnect() {
        // The current network is saved so the same info comes back after the drop; each broadcast
        // is followed by a settle so receivers see "lost" before "back".
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        DeviceHost.settle(100);
        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        DeviceHost.settle(100);
    }

    private static void twoFingerTap(Activity activity) {
        // Pointer 0 goes down at (100, 300) and pointer 1 at (250, 300); the index 1 is shifted
        // into the action bits of POINTER_DOWN and POINTER_UP, which come 0 and 50 ms after the
        // first down, then UP ends the gesture at 60 ms.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 300;
        coords[1].x = 250;
        coords[1].y = 300;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
