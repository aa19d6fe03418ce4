/*
 * Shows an inflated layout as a system overlay window while one app package is in the foreground,
 * and removes it when that app leaves the foreground. show() records in DataCache that the overlay
 * was shown, unless forced, and reports an analytics event. On the main thread, showView() starts
 * an app watchdog that calls back onAppStateChange; the view is added only once appState is
 * InForeground. Moves into and out of the foreground reported by the watchdog add or remove the
 * view, and hideView() both stops the watchdog and removes the view. Subclasses supply the layout
 * id, the window parameters and the analytics name.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.analytics.widget.WidgetEvent;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.share.AppManager.SharingApp;
import com.elrorel.booyah.share.ShareUtils;
import com.elrorel.booyah.share.ShareUtils.AppState;
import com.elrorel.booyah.share.ShareUtils.AppWatchdog;
import com.elrorel.booyah.share.ShareUtils.WatchdogListener;

/**
 * Class used to track when a new app is being used and show overlay to
 * instruct user to start sharing.
 *
 */
public abstract class AppOverlay implements OnTouchListener, WatchdogListener {

	/**
	 * Joined with the package name in getCacheKey to form the DataCache key that marks this
	 * overlay as shown for that app.
	 */
	private static final String OVERLAY_FIRST_TIME_KEY_PREFIX = "SharingAppOverlayShownFor:";

	private final static String TAG = AppOverlay.class.getSimpleName();

	/**
	 * Overwritten by every constructor call, so it refers to the latest overlay even after that
	 * overlay has been hidden.
	 */
	private static AppOverlay instance;

	private SharingApp sharingApp;

	private AppWatchdog appWatchdog;

	private WindowManager windowManager;

	private View mainView;

	/**
	 * True while a watchdog is tracking the package; set in showView and cleared in hideView.
	 */
	private boolean running;

	/**
	 * True only while mainView is attached to the window manager.
	 */
	private boolean showing;

	/**
	 * Last state accepted from the watchdog; it starts as NotRunning, so the first showView only
	 * starts the watchdog and the view is added once a foreground state is reported.
	 */
	private AppState appState;

	/**
	 * @return the most recently created overlay, or null if none was created
	 */
	public static AppOverlay getInstance() {
		return instance;
	}

	protected AppOverlay(SharingApp sharingApp) {
		instance = this;
		this.sharingApp = sharingApp;

		Context context = BooyahApplication.context();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		// Inflated without a parent because it is attached directly to the window manager; touches
		// on it go to onTouch, and a click hides the overlay.
		mainView = inflater.inflate(getLayoutId(), null, false);
		mainView.setOnTouchListener(this);
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		running = false;
		showing = false;
		appState = AppState.NotRunning;
	}

	public SharingApp getSharingApp() {
		return sharingApp;
	}

	/**
	 * @return if overlay was triggered for this app before
	 */
	public boolean wasShown() {
		return DataCache.getBoolean(BooyahApplication.context(), getCacheKey());
	}

	/**
	 * Start watching the package that indicate when this overlay should shown.
	 * Also show the overlay if it hasn't shown before.
	 */
	public void show() {
		show(false);
	}

	/**
	 * Start watching the package that indicate when this overlay should shown.
	 * Also show the overlay if it hasn't shown before, or always if requested.
	 * @param always show even if it was shown before, without marking it as shown
	 */
	public void show(boolean always) {
	    // Does nothing while already showing. With always false, the shown flag is stored here, so
	    // the next call without always returns without doing anything.
	    if ((always || !wasShown()) && !showing) {
			Context context = BooyahApplication.context();
			if (!always) {
				DataCache.putBoolean(context, getCacheKey(), true);
			}

			// Runs showView inline when already on the main thread and posts it there otherwise,
			// so window changes happen on the main thread.
			if (BooyahApplication.concurrency().isOnMainThread()) {
				showView();
			} else {
				BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						showView();
					}
				});
			}

			// Reported each time the guard passes, forced shows included, as the subclass
			// analytics name followed by _show.
			Dispatcher.report(new WidgetEvent(getAnalyticsName() + "_show", sharingApp));
	    }
	}

	/**
	 * Stops app tracking as well as removing the view; when nothing is running or showing,
	 * hideView changes nothing.
	 */
	public void hide() {
		if (BooyahApplication.concurrency().isOnMainThread()) {
			hideView();
		} else {
			BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					hideView();
				}
			});
		}
	}

	@Override
	public void onAppStateChange(final AppState state) {
		// True only for a move into or out of InForeground; for example, InBackground to
		// NotRunning is ignored and leaves appState unchanged.
		boolean shouldChangeVisibility =
			(appState == AppState.InForeground &&
				(state == AppState.InBackground || state == AppState.NotRunning))
			||
			(state == AppState.InForeground &&
				(appState == AppState.InBackground || appState == AppState.NotRunning));

		// Events that arrive while not running are dropped without updating appState. The work is
		// always posted, even from the main thread, so it runs after the current callback returns.
		if (running && shouldChangeVisibility) {
			appState = state;

			BooyahApplication.concurrency().executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (state == AppState.InForeground) {
						showView();
					} else {
						hideView();
					}
				}
			});
		}
	}

	private void showView() {
		if (!running) {
			running = true;
			appWatchdog = ShareUtils.createAppWatchdog(sharingApp.getPackageName(), this);
			appWatchdog.start();
		}

		// The showing check keeps mainView from being added twice, which the window manager
		// rejects.
		if (!showing && appState == AppState.InForeground
		) {
			WindowManager.LayoutParams layoutParams = getLayoutParam();
			try {
				windowManager.addView(mainView, layoutParams);
				onViewAdded(mainView);
				showing = true;
			} catch (WindowManager.BadTokenException e) {
				// A failed add leaves showing false, so hideView will not try to remove a view
				// that was never attached.
				showing = false;
				Log.e(TAG, "Cant add view to window manager " + e.getMessage());
			} catch (SecurityException e) {
				showing = false;
				Log.e(TAG, "Cant have view on top - User didnt allow to perform SYSTEM_ALERT_WINDOW "
						+ e.getMessage());
			}
		}
	}

	protected void onViewAdded(View mainView) {

	}

	private void hideView() {
		// Stopping the watchdog here means a move to the background ends tracking, and a later
		// return to the foreground is ignored until show is called again.
		if (running) {
			appWatchdog.stop();
			appWatchdog = null;
			running = false;
		}

		if (showing) {
			// The subclass hook runs while the view is still attached.
			onViewAboutToRemove();

			windowManager.removeViewImmediate(mainView);
			showing = false;
		}
	}

	protected void onViewAboutToRemove() {

	}

	private String getCacheKey() {
		return OVERLAY_FIRST_TIME_KEY_PREFIX + sharingApp.getPackageName();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_OUTSIDE is only delivered when getLayoutParam includes FLAG_WATCH_OUTSIDE_TOUCH.
		switch (event.getAction()) {
		case MotionEvent.ACTION_OUTSIDE:
			hide();
			break;
		}

		// Returns false so the click listener still receives taps inside the view.
		return false;
	}

	protected abstract WindowManager.LayoutParams getLayoutParam();

	protected abstract int getLayoutId();

	public abstract String getAnalyticsName();
}
