package com.elrorel.booyah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.service.BooyahService;
import com.elrorel.booyah.view.activities.ChatActivity;
import com.elrorel.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part, done as Android would under Robolectric: a front and a back camera, started
 * services run, BooyahService bound, and the server stand-in of stubs/server running on the port
 * that res/raw/env_release.json names.
 */
public final class DeviceHost {

    /** The port of the balancing-server endpoint that res/raw/env_release.json names. */
    public static final int SERVER_PORT = configuredPort();
    private static StubServer server;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private DeviceHost() {
    }

    /**
     * Starts the server stand-in once per JVM; call it before the application is created. The
     * JVM also names itself as Android's runtime does, so that libraries (Retrofit) deliver their
     * callbacks on the main thread as they do on a device.
     */
    public static synchronized StubServer server() {
        System.setProperty("java.vm.name", "Dalvik");
        if (server == null) {
            try {
                server = StubServer.start(SERVER_PORT, "2.0.0", "2.2.0", new File("stubs/server/files"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Cameras and the BooyahService binding; call it at the start of each run. */
    public static void boot() {
        services.clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        cameraProfiles();
        Application app = RuntimeEnvironment.getApplication();
        Service booyahService = service(BooyahService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BooyahService.class), booyahService.onBind(new Intent(app, BooyahService.class)));
    }

    private static int configuredPort() {
        try {
            String json = new String(Files.readAllBytes(Paths.get("src/main/res/raw/env_release.json")), StandardCharsets.UTF_8);
            JsonObject env = JsonParser.parseString(json).getAsJsonObject();
            return new URL(env.get("mibevoServerPoolManagerEndpoint").getAsString()).getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Runs every service start the app asked for, as Android would. Returns how many ran. */
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            count++;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                    Method own = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    own.setAccessible(true);
                    own.invoke(controller.get(), intent);
                    controller.destroy();
                } else {
                    service(type).withIntent(intent).startCommand(0, count);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot run " + intent, e);
            }
        }
        return count;
    }

    /** Lets the main looper, started services and the network run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs everything pending for the given time. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Moves the device's clock on, running what falls due. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        runStartedServices();
    }

    /**
     * Ends the app's process state that outlives a test in this one-sandbox JVM, as a process end
     * would on a device: Parse's initialization (Parse.initialize runs in every Application.onCreate
     * and refuses a second one per process) and the app's log set-up (Logging.init configures the
     * log file once per process, so a later test would log into the first test's files). Call it
     * after each test (@After) in classes with several tests.
     */
    public static void endProcess() {
        try {
            Field logging = Class.forName("com.elrorel.booyah.utils.Logging").getDeclaredField("instance");
            logging.setAccessible(true);
            Object log = logging.get(null);
            Field initialized = log.getClass().getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.setBoolean(log, false);
            // What Parse.destroy() does, less stopping the offline command queue (whose
            // connectivity listener was never set up here).
            Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Class<?> core = Class.forName("com.parse.ParseCorePlugins");
            Method instance = core.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            Method coreReset = core.getDeclaredMethod("reset");
            coreReset.setAccessible(true);
            coreReset.invoke(instance.invoke(null));
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The JPEG quality levels (low, medium, high) the device's media profiles give each camera,
     * which CameraProfile reads natively and Robolectric answers with none.
     */
    @SuppressWarnings("unchecked")
    private static void cameraProfiles() {
        try {
            Field cache = android.media.CameraProfile.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            Map<Integer, int[]> levels = (Map<Integer, int[]>) cache.get(null);
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                levels.put(id, new int[] {60, 80, 95});
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ChatActivity started with an intent carrying the conference id, until its conference is Connected. */
    public static ActivityController<ChatActivity> joinCall(String conferenceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ConferenceId.fromString(conferenceId).addToIntent(intent);
        ActivityController<ChatActivity> call = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ConferenceManager conferences = BooyahApplication.conferenceManager();
        if (!waitFor(() -> conferences.hasActiveConference()
                && conferences.getActiveConference().getId().getAsString().equals(conferenceId)
                && conferences.getActiveConference().getState() == Conference.State.Connected, 10000)) {
            throw new AssertionError("conference " + conferenceId + " not joined");
        }
        settle(300);
        return call;
    }

    /** The handler the app registered with the native client for conference events. */
    public static MibevoHandler nativeHandler() {
        try {
            Field field = ConferenceManager.class.getDeclaredField("mibevoHandler");
            field.setAccessible(true);
            return (MibevoHandler) field.get(BooyahApplication.conferenceManager());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a callback on a thread of its own, as the native library calls back, and waits for it. */
    public static void fromNative(Runnable callback) throws InterruptedException {
        Thread thread = new Thread(callback, "native-callback");
        thread.start();
        thread.join();
    }
}
