/*
 * Finds out whether a given package is running and in the foreground, polls that state on a
 * background thread, and launches share intents. On Lollipop and later it reads processes through
 * the AndroidProcesses library; on older versions it uses ActivityManager.getRunningAppProcesses.
 * AppWatchdog runs a loop that reports AppState changes to a listener. Its start, pause, resume
 * and stop methods coordinate through an AtomicBoolean, a volatile flag and a monitor object.
 * openApp builds the intent through InviteManager.createShareIntent and returns a boolean for
 * launch success instead of showing a toast.
 */
package com.elrorel.booyah.share;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareUtils {

    /**
     * Returns the state of the first process that matches, or NotRunning when none matches or the
     * pre-Lollipop list is null. On Lollipop and later, only processes from
     * getRunningForegroundApps are checked, and their foreground field separates InForeground from
     * InBackground.
     */
    public static AppState isAppInForeground(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (AndroidAppProcess androidAppProcess: AndroidProcesses.getRunningForegroundApps(BooyahApplication.context())) {
                if (androidAppProcess.getPackageName().equals(packageName)) {
                    return (androidAppProcess.foreground) ? AppState.InForeground : AppState.InBackground;
                }
            }
        } else {
            ActivityManager am = (ActivityManager) BooyahApplication.context().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    // equals requires the process name to match the package exactly, so a process
                    // whose name adds a suffix to the package does not count.
                    if (packageName.equals(processInfo.processName)) {
                        return (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ? AppState.InForeground : AppState.InBackground;
                    }
                }
            }
        }
        return AppState.NotRunning;
    }

    public static boolean isInForeground(String packageName) {
        return isAppInForeground(packageName) == AppState.InForeground;
    }

    /**
     * Returns the SharingApp mapped to the first foreground process whose package is a key, or
     * null for a null or empty map or no match. Example: map {pkgA→X} and foreground list [pkgB,
     * pkgA] give X.
     */
    public static AppManager.SharingApp getAnyAppInForeground(HashMap<String, AppManager.SharingApp> watchPackages) {
        AppManager.SharingApp sharingApp = null;
        if (watchPackages != null && !watchPackages.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(BooyahApplication.context());
                for (AndroidAppProcess androidAppProcess: processes) {
                    if (androidAppProcess.foreground) {
                        String packageName = androidAppProcess.getPackageName();
                        if (watchPackages.containsKey(packageName)) {
                            return watchPackages.get(packageName);
                        }
                    }
                }
            } else {
                ActivityManager am = (ActivityManager) BooyahApplication.context().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                if (runningProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && watchPackages.containsKey(processInfo.processName)) {
                            sharingApp = watchPackages.get(processInfo.processName);
                            break;
                        }
                    }
                }
            }
        }
        return sharingApp;
    }

    public interface WatchdogListener {
        void onAppStateChange(AppState state);
    }

    public static class AppWatchdog implements Runnable {
        /**
         * Intervals in milliseconds. Polling is slower (2000) while the app is in the foreground
         * and faster (250) otherwise, so a move into the foreground is seen within about a quarter
         * second plus the query time.
         */
        public static final long DEFAULT_CHECK_FOREGROUND_INTERVAL = 2000;
        public static final long DEFAULT_CHECK_BACKGROUND_INTERVAL = 250;
        private final String packageName;
        private WatchdogListener listener;
        private AtomicBoolean running = new AtomicBoolean(false);
        private Thread thread;
        /**
         * volatile so the watchdog thread sees pause and resume calls made from other threads
         * without taking a lock.
         */
        private volatile boolean paused;
        private final Object waitObject;
        private final long checkForegroundInterval;
        private final long checkBackgroundInterval;
        /**
         * Last state passed to the listener; only the watchdog thread reads or writes it.
         */
        private AppState state;

        public AppWatchdog(String packageName, WatchdogListener listener, long checkForegroundInterval, long checkBackgroundInterval) {
            this.listener = listener;
            this.packageName = packageName;
            this.waitObject = new Object();
            this.checkForegroundInterval = checkForegroundInterval;
            this.checkBackgroundInterval = checkBackgroundInterval;
        }

        public boolean isRunning() {
            return running.get();
        }

        /**
         * running turns true here, so a second start before the thread runs starts no other
         * thread. paused is cleared so a restarted watchdog starts polling at once.
         */
        public void start() {
            if (running.compareAndSet(false, true)) {
                paused = false;
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Takes effect on the watchdog thread's next loop pass; a check and sleep already in
         * progress finish first.
         */
        public void pause() {
            if (isRunning() && !paused) {
                paused = true;
            }
        }

        /**
         * Notifying under waitObject's lock wakes the thread blocked in run's wait.
         */
        public void resume() {
            if (isRunning() && paused) {
                paused = false;
                synchronized (waitObject) {
                    waitObject.notify();
                }
            }
        }

        /**
         * Interrupting cuts short the wait or sleep, so the thread sees running as false without
         * waiting out a full interval. On a watchdog that was never started, getAndSet returns
         * false and nothing happens.
         */
        public void stop() {
            if (running.getAndSet(false) && thread != null) {
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            // The first state is always reported, NotRunning included, so the listener gets a
            // starting value before any changes.
            state = isAppInForeground(packageName);
            listener.onAppStateChange(state);
            while (isRunning()) {
                if (paused) {
                    try {
                        synchronized (waitObject) {
                            // Checked again under the lock, so a resume since the check above
                            // is not missed.
                            if (paused) {
                                waitObject.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // Checked again after waking, so a watchdog stopped during the wait makes no
                // further process query.
                if (isRunning()) {
                    AppState currentState = isAppInForeground(packageName);
                    // Only changes are reported; InBackground followed by InBackground makes no
                    // call.
                    if (currentState != state) {
                        listener.onAppStateChange(currentState);
                        state = currentState;
                    }
                    try {
                        // The sleep length follows the state just stored, so a move into the
                        // foreground switches to the longer interval right away.
                        Thread.sleep((state == AppState.InForeground) ? checkForegroundInterval : checkBackgroundInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Once the loop ends, the listener is no longer referenced and gets no more calls from
            // this thread.
            listener = null;
        }
    }

    public enum AppState {
        NotRunning,
        InBackground,
        InForeground;
    }

    public static boolean openApp(AppManager.AppInfo app, String url) {
        // Uses firstFlow false: no FirstTimeFlowDoneEvent is posted, and the overlay receives
        // show(true).
        return openApp(app, url, false);
    }

    /**
     * Returns false only when startActivity throws ActivityNotFoundException, after a
     * share_app_not_found event with the package name has been reported.
     */
    public static boolean openApp(AppManager.AppInfo app, String url, boolean firstFlow) {
        boolean success = true;
        Intent intent = InviteManager.createShareIntent(url, app);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (firstFlow) {
                BooyahApplication.bus().post(new UIEvents.FirstTimeFlowDoneEvent());
            }
            BooyahApplication.context().startActivity(intent);
            if (app.isOverlaySupported()) {
                // The argument is the inverse of firstFlow.
                app.getAppOverlay().show(!firstFlow);
            }
        } catch (ActivityNotFoundException ex) {
            TechInfoEvent event = new TechInfoEvent("share_app_not_found");
            event.put("package_name", app.getPackageName());
            Dispatcher.report(event);

            success = false;
        }
        return success;
    }

    public static AppWatchdog createAppWatchdog(String packageName, WatchdogListener listener) {
        // The overloads fill in defaults: createAppWatchdog(pkg, l) gives intervals of 2000 and
        // 250. The returned watchdog does not run until start is called.
        return createAppWatchdog(packageName, listener, AppWatchdog.DEFAULT_CHECK_FOREGROUND_INTERVAL);
    }

    public static AppWatchdog createAppWatchdog(String packageName, WatchdogListener listener, long checkForegroundInterval) {
        return createAppWatchdog(packageName, listener, checkForegroundInterval, AppWatchdog.DEFAULT_CHECK_BACKGROUND_INTERVAL);
    }

    public static AppWatchdog createAppWatchdog(String packageName, WatchdogListener listener, long checkForegroundInterval, long checkBackgroundInterval) {
        return new AppWatchdog(packageName, listener, checkForegroundInterval, checkBackgroundInterval);
    }
}
