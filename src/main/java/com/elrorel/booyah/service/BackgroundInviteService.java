/*
 * Runs a background service that shows a floating invite window over a supported messaging app
 * while this app is in the background, no chat is running, the screen is on, and the feature is
 * enabled both remotely and by the user. Static helpers send action intents through startService,
 * and onStartCommand turns each one into flag changes followed by updateCheckTask, which either
 * shows a touch window and checks apps or removes every window. Touches outside the touch window
 * trigger a throttled check for a foreground sharing app. When one is found, the invite window
 * (and the intro hint once) is shown and an app watchdog is started; when that app leaves the
 * foreground, the watchdog callback tears the windows down and the cycle restarts. Checks do
 * nothing until start() has set mStarted, and persisted flags live in DataCache.
 */
package com.elrorel.booyah.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.analytics.widget.WidgetEvent;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.share.AppManager;
import com.elrorel.booyah.share.AppManager.AppInfo;
import com.elrorel.booyah.share.AppManager.SharingApp;
import com.elrorel.booyah.share.ShareUtils;
import com.elrorel.booyah.share.ShareUtils.AppState;
import com.elrorel.booyah.share.ShareUtils.AppWatchdog;
import com.elrorel.booyah.utils.DeviceStatusDetector;
import com.elrorel.booyah.view.windows.InviteIntroWindow;
import com.elrorel.booyah.view.windows.InviteWindow;
import com.elrorel.booyah.view.windows.TouchWindow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BackgroundInviteService extends Service implements ShareUtils.WatchdogListener, TouchWindow.ITouchEvents {
    private static final String TAG = BackgroundInviteService.class.getSimpleName();
    /**
     * Intent actions sent by the static helpers and dispatched in onStartCommand.
     */
    private static final String ACTION_START = "action:start";
    private static final String ACTION_STOP = "action:stop";
    private static final String ACTION_APP_ON_BACKGROUND = "action:bg";
    private static final String ACTION_APP_ON_FOREGROUND = "action:fg";
    private static final String ACTION_CHAT_START = "action:chat.start";
    private static final String ACTION_CHAT_STOP = "action:chat.stop";
    private static final String ACTION_INTRO_INVITE_CLOSE = "action:intro.invite.close";
    /**
     * Keys for the boolean flags kept in DataCache.
     */
    private static final String BACKGROUND_INVITE_WINDOW_ENABLED = "BACKGROUND_INVITE_WINDOW_ENABLED";
    private static final String BACKGROUND_INVITE_INTRO_HINT_SEEN = "BACKGROUND_INVITE_INTRO_HINT_SEEN";
    private static final String BACKGROUND_INVITE_CHECKBOX_SHOW = "BACKGROUND_INVITE_CHECKBOX_SHOW";
    private static final String BACKGROUND_INVITE_GENERATE_LINK_SEEN = "BACKGROUND_INVITE_GENERATE_LINK_SEEN";

    /**
     * Milliseconds, used both as the delay before a touch-triggered check and as the window in
     * which further touches are ignored.
     */
    private static final long CHECK_DELAY = 250;

    /**
     * The first entry must stay DefaultMessaging, because initAppsInvite reads index 0 to set the
     * device's default messaging package on it.
     */
    private static final List<SharingApp> SUPPORTED_APPS = Arrays
            .asList(SharingApp.DefaultMessaging, SharingApp.FacebookMessenger, SharingApp.Hike,
                    SharingApp.Kakao, SharingApp.Line, SharingApp.Skype, SharingApp.Twitter,
                    SharingApp.Viber, SharingApp.Vkontakte, SharingApp.Whatsapp,
                    SharingApp.Telegram, SharingApp.Gmail);

    /**
     * Static and defaulting to true, so a failed config fetch still lets the service start; only a
     * successful response can set it false.
     */
    private static boolean sIsWindowInviteEnabled = true;
    /**
     * Maps package name to app and is filled by initAppsInvite; if two entries share a package
     * name, the later put replaces the earlier one.
     */
    private static HashMap<String, SharingApp> sInviteApps = new HashMap<>();
    /**
     * Static so closeInviteIntro can skip starting the service when no intro is showing.
     */
    private static boolean sIsIntroInviteVisible = false;

    private AppWatchdog mAppInviteWatchdog;
    private boolean mStarted;
    private ScreenBroadcastReceiver mScreenBroadcastReceiver;
    private volatile boolean mAppInForeground = false;
    private volatile boolean mScreenOff;
    private TouchWindow mTouchWindow;
    private InviteWindow mInviteWindow;
    private InviteIntroWindow mInviteIntroWindow;
    private volatile boolean mChatOn;
    /**
     * Wall-clock time in milliseconds before which onTouchOutside ignores touches.
     */
    private long mCheckTime;

    /**
     * Becomes true only after onSeenIntroInvite has run.
     */
    public static boolean needToShowEnableCheckBox(Context context) {
        return DataCache.getBoolean(context, BACKGROUND_INVITE_CHECKBOX_SHOW, false);
    }

    /**
     * Does not start the service directly; it fetches the remote config first, and the start
     * intent is sent from its callback.
     */
    public static void start(Context context) {
        checkConfigOnStart(context);
    }

    private static void checkConfigOnStart(final Context context) {
        BooyahRemoteConfigApi configApi = new Retrofit.Builder()
                .baseUrl(BooyahApplication.environment().remoteConfigEndpoint())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BooyahRemoteConfigApi.class);

        // Runs asynchronously. Success and failure both reach onConfigCheckComplete; a
        // non-successful HTTP response leaves the flag at its previous value.
        configApi.getConfig().enqueue(new Callback<BooyahRemoteConfigApi.BooyahRemoteConfig>() {
            @Override
            public void onResponse(Call<BooyahRemoteConfigApi.BooyahRemoteConfig> call, Response<BooyahRemoteConfigApi.BooyahRemoteConfig> response) {
                if (response != null && response.isSuccessful()) {
                    sIsWindowInviteEnabled = response.body().windowInviteEnabled;
                }

                onConfigCheckComplete(context);
            }

            @Override
            public void onFailure(Call<BooyahRemoteConfigApi.BooyahRemoteConfig> call, Throwable t) {
                onConfigCheckComplete(context);
            }
        });
    }

    /**
     * When the remote flag is false, no intent is sent at all.
     */
    private static void onConfigCheckComplete(Context context) {
        if (sIsWindowInviteEnabled) {
            Intent intent = new Intent(context, BackgroundInviteService.class);
            intent.setAction(ACTION_START);
            context.startService(intent);
        }
    }

    public static void chatStarted(Context context) {
        Intent intent = new Intent(context, BackgroundInviteService.class);
        intent.setAction(ACTION_CHAT_START);
        context.startService(intent);
    }

    public static void chatStopped(Context context) {
        Intent intent = new Intent(context, BackgroundInviteService.class);
        intent.setAction(ACTION_CHAT_STOP);
        context.startService(intent);
    }

    public static void appOnBackground(Context context) {
        Intent intent = new Intent(context, BackgroundInviteService.class);
        intent.setAction(ACTION_APP_ON_BACKGROUND);
        context.startService(intent);
    }

    public static void appOnForeground(Context context) {
        Intent intent = new Intent(context, BackgroundInviteService.class);
        intent.setAction(ACTION_APP_ON_FOREGROUND);
        context.startService(intent);
    }

    /**
     * Checks the static flag first so the service is not started just to close a window that isn't
     * there.
     */
    public static void closeInviteIntro(Context context) {
        if (sIsIntroInviteVisible) {
            Intent intent = new Intent(context, BackgroundInviteService.class);
            intent.setAction(ACTION_INTRO_INVITE_CLOSE);
            context.startService(intent);
        }
    }

    public static boolean isEnabled(Context context) {
        // Defaults to true, so the feature is on until the user turns it off.
        return DataCache.getBoolean(context, BACKGROUND_INVITE_WINDOW_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean isEnabled) {
        DataCache.putBoolean(context, BACKGROUND_INVITE_WINDOW_ENABLED, isEnabled);
    }

    public static boolean needToShowIntroInvite(Context context) {
        return !DataCache.getBoolean(context, BACKGROUND_INVITE_INTRO_HINT_SEEN, false);
    }

    public static boolean needToShowGenerateLinkHint(Context context) {
        return !DataCache.getBoolean(context, BACKGROUND_INVITE_GENERATE_LINK_SEEN, false);
    }

    /**
     * Also sets the checkbox flag, so needToShowEnableCheckBox turns true once the first intro has
     * been shown.
     */
    public static void onSeenIntroInvite(Context context) {
        DataCache.putBoolean(context, BACKGROUND_INVITE_INTRO_HINT_SEEN, true);
        DataCache.putBoolean(context, BACKGROUND_INVITE_CHECKBOX_SHOW, true);
    }

    public static void onSeenGenerateLinkHint(Context context) {
        DataCache.putBoolean(context, BACKGROUND_INVITE_GENERATE_LINK_SEEN, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean res = true;

        // A null intent arrives when the system restarts a sticky service; treating it as a start
        // re-registers the screen receiver and resumes checks.
        String action = intent != null ? intent.getAction() :  ACTION_START;

        if (action.equals(ACTION_START)){
            this.start();
        } else if (action.equals(ACTION_STOP)) {
            this.stop();
            // Stop and unknown actions return START_NOT_STICKY, so the system won't recreate the
            // service for them.
            res = false;
        } else if (action.equals(ACTION_CHAT_START)) {
            mChatOn = true;
            removeWindows();
        } else if (action.equals(ACTION_CHAT_STOP)) {
            mChatOn = false;
            updateCheckTask();
        } else if (action.equals(ACTION_APP_ON_BACKGROUND)) {
            mAppInForeground = false;
            updateCheckTask();
        } else if (action.equals(ACTION_APP_ON_FOREGROUND)) {
            mAppInForeground = true;
            removeWindows();
        } else if (action.equals(ACTION_INTRO_INVITE_CLOSE)) {
            removeInviteIntroWindow();
        } else {
            res = false;
        }

        return res ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * removeWindows here leaves any running watchdog alone; only onInviteAppInBackground and stop
     * stop it.
     */
    private void updateCheckTask() {
        if (shouldRun()) {
            addTouchWindow();
            startCheckApps();
        } else {
            removeWindows();
        }
    }

    private void addTouchWindow() {
        // Keeps at most one touch window; a second call while one exists does nothing.
        if (mTouchWindow == null) {
            mTouchWindow = new TouchWindow(this, this);
            mTouchWindow.show();
        }
    }

    private void onInviteAppInForeground(SharingApp app) {
        // Rechecks the foreground before showing. The intro, when still needed, is created first,
        // and the invite window is then shown with a watchdog on the same package. If the app has
        // already left the foreground, the touch window is set up again instead.
        if (ShareUtils.isInForeground(app.getPackageName())) {
            if (needToShowIntroInvite(this)) {
                showInviteIntroWindow(app);
            }

            showInviteWindow(app);
            startAppWatchDog(app);
        } else {
            updateCheckTask();
        }
    }

    /**
     * The windows must be gone before updateCheckTask, because shouldRun returns false while
     * isWindowOn is true.
     */
    private void onInviteAppInBackground() {
        stopAppWatchDog();
        removeWindows();
        updateCheckTask();
    }

    /**
     * Used by shouldRun so that app checks pause while an invite or intro window is visible.
     */
    private boolean isWindowOn() {
        return mInviteIntroWindow != null || mInviteWindow != null;
    }

    private void showInviteWindow(SharingApp inApp) {
        if (mInviteWindow != null) {
            removeInviteWindow();
        }

        // Each show fetches a conference URL from getUnusedConferenceUrl and reports a widget_show
        // event.
        mInviteWindow = new InviteWindow(this, ConferenceId.getUnusedConferenceUrl(), inApp);
        mInviteWindow.show();

        Dispatcher.report(new WidgetEvent("widget_show", inApp));
    }

    private void showInviteIntroWindow(SharingApp inApp) {
        // Marks the intro as seen before it is shown, so later needToShowIntroInvite calls return
        // false and it appears only once per stored flag.
        onSeenIntroInvite(this);

        if (mInviteIntroWindow != null) {
            removeInviteIntroWindow();
        }

        mInviteIntroWindow = new InviteIntroWindow(this, inApp);
        mInviteIntroWindow.show();
        sIsIntroInviteVisible = true;

        Dispatcher.report(new WidgetEvent("widget_hint_show", inApp));
    }

    private void removeInviteIntroWindow() {
        if (mInviteIntroWindow != null) {
            mInviteIntroWindow.hide();
            // The static flag is cleared together with the window so closeInviteIntro stops
            // sending intents.
            sIsIntroInviteVisible = false;
            mInviteIntroWindow = null;
        }
    }

    private void startAppWatchDog(SharingApp inApp) {
        // Stops any earlier watchdog first, so at most one app is watched.
        stopAppWatchDog();
        mAppInviteWatchdog = ShareUtils.createAppWatchdog(inApp.getPackageName(), this);
        mAppInviteWatchdog.start();
    }

    private void stopAppWatchDog() {
        if (mAppInviteWatchdog != null) {
            mAppInviteWatchdog.stop();
            mAppInviteWatchdog = null;
        }
    }

    private void removeWindows() {
        removeTouchWindow();
        removeInviteWindow();
        removeInviteIntroWindow();
    }

    private void removeInviteWindow() {
        if (mInviteWindow != null) {
            mInviteWindow.hide();
            mInviteWindow = null;
        }
    }

    private void removeTouchWindow() {
        // The reference is cleared only when the window reports it is showing.
        if (mTouchWindow != null && mTouchWindow.isShowing()) {
            mTouchWindow.hide();
            mTouchWindow = null;
        }
    }

    private boolean shouldRun() {
        new StringBuilder("#### BackgroundInviteSerice started ").append(mStarted).append(" is feature enabled ")
                .append(sIsWindowInviteEnabled).append(" is user enable ").append(isEnabled(this))
                .append(" hasinviteurl ").append(ConferenceId.hasValidSelfConferenceUrl()).append(" screen on ")
                .append(!mScreenOff).append("chat off ").append(!mChatOn).append(" boyha in forground ")
                .append(mAppInForeground).append(" is window on  ").append(isWindowOn());
        // Every condition must hold. For example, after ACTION_CHAT_START sets mChatOn, this
        // returns false and both updateCheckTask and startCheckApps stand down until chat stops.
        return mStarted && sIsWindowInviteEnabled && isEnabled(this) && ConferenceId.hasValidSelfConferenceUrl() && !mScreenOff && !mAppInForeground && !mChatOn && !isWindowOn();
    }

    private void start() {
        // Guarded by mStarted, so repeated start intents don't register the receiver twice.
        if (mStarted == false) {
            mStarted = true;
            mChatOn = false;
            initAppsInvite();
            // Set from the current screen state, because the receiver only reports later changes.
            mScreenOff = !DeviceStatusDetector.isDeviceScreenOn(this);
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
            registerReceiver(mScreenBroadcastReceiver, intentFilter);
            updateCheckTask();
        }
    }

    private void initAppsInvite() {
        SharingApp defaultMessageApp = SUPPORTED_APPS.get(0);
        AppInfo defaultMessagingApp = AppManager.getDefaultMessagingApp(getApplicationContext());
        // The shared DefaultMessaging constant is given the package of the device's default
        // messaging app, so it can be keyed by that package below.
        defaultMessageApp.setPackageName(defaultMessagingApp.getPackageName());

        for (SharingApp sharingApp : SUPPORTED_APPS) {
            sInviteApps.put(sharingApp.getPackageName(), sharingApp);
        }
    }

    private void stop() {
        mStarted = false;
        // Unregisters first so screen events can no longer re-add windows while teardown runs.
        unregisterReceiver();
        stopAppWatchDog();
        removeWindows();
    }

    private void unregisterReceiver() {
        // The null guard means a second stop, such as onDestroy after ACTION_STOP, does not
        // unregister again; Android throws IllegalArgumentException for a receiver that isn't
        // registered.
        if (mScreenBroadcastReceiver != null) {
            unregisterReceiver(mScreenBroadcastReceiver);
            mScreenBroadcastReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Also reached when the system stops the service without the stop action.
        stop();
        super.onDestroy();
    }

    @Override
    public void onAppStateChange(final AppState state) {
        // Reacts only to states other than InForeground, and posts the teardown to the main thread
        // so window and field changes happen there.
        if (!state.equals(AppState.InForeground)) {
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onInviteAppInBackground();
                }
            });
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If the app's task is swiped away mid-chat, a chat-stop intent is sent so checks can
        // resume.
        if (mChatOn) {
            chatStopped(this);
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTouchOutside() {
        long currentTime = System.currentTimeMillis();
        // Throttles checks. For example, a touch at t=1000 sets mCheckTime to 1250 and schedules a
        // check 250 ms later, and touches up to t=1250 are ignored.
        if (currentTime > mCheckTime) {
            mCheckTime = currentTime + CHECK_DELAY;
            BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    startCheckApps();
                }
            }, CHECK_DELAY);
        }
    }

    private void startCheckApps() {
        if (shouldRun()) {
            // Returns null when no mapped app is in the foreground, in which case nothing changes
            // and the touch window stays.
            SharingApp latestApp = ShareUtils.getAnyAppInForeground(sInviteApps);
            if (latestApp != null) {
                removeTouchWindow();
                onInviteAppInForeground(latestApp);
            }
        }
    }

    private final class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off removes all windows; screen on re-evaluates and may restore the touch
            // window.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenOff = true;
                removeWindows();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mScreenOff = false;
                updateCheckTask();
            }
        }
    }

}
