/*
 * Sets up app-wide services once at process start and exposes them through static accessors backed
 * by the shared sInstance. onCreate initializes logging, a persistent user ID, the managers,
 * Crashlytics, push and the image loader. Setup that needs the network runs at once only when the
 * device is online; otherwise a connectivity event delivered over the bus finishes it later.
 * Activity lifecycle callbacks count started activities to tell the background invite service when
 * the app moves between foreground and background, and the Google Analytics tracker is built on
 * first request and then reused.
 */
package com.elrorel.booyah.application;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.TechInfoEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.branchio.BranchManager;
import com.elrorel.booyah.calllogs.LogsSendingService;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceManager;
import com.elrorel.booyah.emoticons.EmoticonsManager;
import com.elrorel.booyah.network.NetworkEvents;
import com.elrorel.booyah.network.NetworkManager;
import com.elrorel.booyah.parse.ParsePushManager;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.share.InviteManager;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.booyah.view.components.RateUsSnoozer;
import com.elrorel.skeleton.application.Environment;
import com.elrorel.skeleton.application.EventBus;
import com.elrorel.skeleton.application.SkeletonApplication;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

import org.slf4j.Logger;

/**
 * Booyah-specific part of the application
 */
public class BooyahApplication extends SkeletonApplication
		implements Application.ActivityLifecycleCallbacks, EventBus.Listener {

	private static final String TAG = BooyahApplication.class.getSimpleName();

	private String userId;
	private EmoticonsManager emoticonsManager;
	private InviteManager inviteManager;
	private ConferenceManager conferenceManager;
	private BranchManager branchManager;
	private Tracker tracker;
	private int activitiesOpenCount = 0;
	private Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Reports a tech-info event when sInstance is already set at this point of onCreate.
		if (sInstance != null) {
			Dispatcher.report(new TechInfoEvent("app_sInstance_not_null_on_create"));
		}
		Logging.init(this);

		// Registering itself lets the started and stopped callbacks below keep the count of open
		// activities.
		registerActivityLifecycleCallbacks(this);

		// The ID is generated once and stored, so it stays the same across launches while the
		// stored value remains, and deviceId returns this same value.
		userId = DataCache.getString(this, "CURRENT_USER_ID");
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			DataCache.putString(this, "CURRENT_USER_ID", userId);
		}

		conferenceManager = new ConferenceManager();
		emoticonsManager = EmoticonsManager.getInstance(this);

		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		RateUsSnoozer.initSnoozer();
		branchManager = new BranchManager();
		inviteManager = new InviteManager();
		ParsePushManager.initialize();

		if (NetworkManager.isConnectedToTheInternet()) {
			completeInitWithNetwork();
		}

		// Registering on the bus lets onNetworkChangedEvent complete the network setup that was
		// skipped above when the device was offline at launch.
		bus().register(this, EventBus.Strategy.Main);

		initUniversalImageLoader();

		StatisticsManager.getInstance().onAppLaunched();

		new StringBuilder("Application started, files dir: ").append(context().getFilesDir());

		// start the invite background service on every launch of the application
		BackgroundInviteService.start(this);

		// send any "call" logs that were left unsent
		LogsSendingService.askToSendDanglingLogs(this);
	}

	@Override
	public Class<? extends Environment> getEnvironmentClass() {
		return BooyahEnvironment.class;
	}

	private void completeInitWithNetwork() {
		branchManager.initBranch();
		ConferenceId.generateUnusedConferenceIdIfNeeded();
		ParsePushManager.subscribeToGoToUrlChannel();
		emoticonsManager.checkUpdate();
		// The flag is set only after every step returns, so a step that throws leaves it false and
		// the whole sequence runs again on the next connect event.
		initCompleted = true;
	}

	private boolean initCompleted = false;

	private void initUniversalImageLoader() {
		// UNIVERSAL IMAGE LOADER SETUP
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).cacheInMemory(true)
				.build();

		// Disk and memory caching become the default for display calls that pass no options, and
		// init must run before the loader is used.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// END - UNIVERSAL IMAGE LOADER SETUP

		// Initialize UIL with this configuration
		ImageLoader.getInstance().init(config);
	}

	@Override
	public String getApplicationName() {
		return getAppName();
	}

	public String getAppName() {
		return getResources().getString(R.string.b_app_name);
	}

	/**
	 * Every static accessor below goes through this cast and throws NullPointerException if it is
	 * called before sInstance is set.
	 */
	private static BooyahApplication instance() {
		return (BooyahApplication) sInstance;
	}

	/**
	 * The cast holds only when the environment is a BooyahEnvironment, the class returned by
	 * getEnvironmentClass.
	 */
	public static BooyahEnvironment environment() {
		return (BooyahEnvironment) SkeletonApplication.environment();
	}

	/**
	 * The lifecycle callbacks here never update this field, so it holds whatever
	 * setCurrentActivity last stored.
	 */
	public static Activity getCurrentActivity() {
		return instance().currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		instance().currentActivity = activity;
	}

	public static Logger logger() {
		return Logging.getDefaultLogger();
	}

	public static Logger logger(String name) {
		return Logging.getLogger(name);
	}

	public static Logger logger(Class<?> owner) {
		return Logging.getLogger(owner);
	}

	public static Resources resources() {
		return sInstance.getApplicationContext().getResources();
	}

	@Subscribe
	public void onNetworkChangedEvent(NetworkEvents.NetworkChangedEvent event) {
		if (event.isConnected()) {
			if (!initCompleted) {
				completeInitWithNetwork();
			}

			// we might have lost connectivity in the middle of a previous "call" log sending
			// attempt. Let's use this as an additional trigger to make sure every log gets sent in the end
			LogsSendingService.askToSendDanglingLogs(this);



		}
	}

	/**
	 * Returns user ID from local storage
	 */
	public static String userId() {
		return instance().userId;
	}

	/**
	 * Booyah uses user ID and device ID concepts as same
	 */
	public static String deviceId() {
		return userId();
	}

	public static ConferenceManager conferenceManager() {
		return instance().conferenceManager;
	}

	public static InviteManager inviteManager() {
		return instance().inviteManager;
	}

	public static BranchManager branchManager() {
		return instance().branchManager;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		++activitiesOpenCount;
		BackgroundInviteService.appOnForeground(this);
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Example: A starts (count 1), B starts (2), A stops (1), B stops (0), and only that last
		// stop reports background. Foreground, by contrast, is signalled on every start and not
		// just on the step from 0 to 1.
		--activitiesOpenCount;
		if (activitiesOpenCount == 0) {
			BackgroundInviteService.appOnBackground(this);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	public static Tracker tracker() {
		// The tracker is built on the first call, which may come from a Dispatcher pool thread,
		// and is then cached on the application for later calls.
		if (instance().tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(sInstance);
			instance().tracker = analytics.newTracker$3d0a47ee();
			instance().tracker.zzLN = true;
		}
		return instance().tracker;
	}
}
