package com.elrorel.booyah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.elrorel.booyah.service.BooyahService;
import com.elrorel.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
     * Ends a run so that the next test's application starts as in a new process of the same JVM:
     * Parse keeps its set-up in statics and refuses a second Parse.initialize (this does what
     * Parse.destroy does but the eventually-queue teardown, which fails under Robolectric), and
     * the app's Logging configures logback once, which would keep writing the call log into the
     * first test's files directory. Call it in @After when a class has several tests.
     */
    public static void endRun() {
        try {
            Class<?> logging = Class.forName("com.elrorel.booyah.utils.Logging");
            java.lang.reflect.Field loggingInstance = logging.getDeclaredField("instance");
            loggingInstance.setAccessible(true);
            java.lang.reflect.Field initialized = logging.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(loggingInstance.get(null), false);
            java.lang.reflect.Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Class<?> core = Class.forName("com.parse.ParseCorePlugins");
            Method instance = core.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            Method resetCore = core.getDeclaredMethod("reset");
            resetCore.setAccessible(true);
            resetCore.invoke(instance.invoke(null));
            Method resetPlugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            resetPlugins.setAccessible(true);
            resetPlugins.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
