/*
 * A FrameLayout added to the window manager as a floating overlay, with a touch handler that turns
 * raw events into hooks for subclasses: down, up, click, double click, long press, move and
 * outside touch. show() builds layout params from overridable getters and posts addView to the
 * main looper, hide() posts the removal, and kill() removes the view at once. When a subclass
 * enables x or y moves, dragging offsets params from the position saved on ACTION_DOWN, clamps it
 * to maxX and maxY, notifies the location listener and pushes the update to the window manager.
 * The isShowing flag is checked by the add, by removal and by every layout update.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.activities.ChatActivity;

import org.slf4j.Logger;

/**
 * This window can be moved on the window manager surface, and has onTouch
 * implementation.
 * Every window that implement moving on the surface should extend this, and
 * add his functionality
 *
 */
public abstract class BackgroundWindow extends FrameLayout implements View.OnTouchListener {
	private static final String TAG = BackgroundWindow.class.getSimpleName();

	/**
	 * Milliseconds within which a second ACTION_DOWN counts as a double click.
	 */
	private static final int DOUBLE_CLICK_INTERVAL = 250;

	/**
	 * Static, so shared by all windows: after one failure is reported, further failures stay
	 * silent until some window is added successfully.
	 */
	private static boolean sFailedToShowWindowReported = false;

	protected final int chatHeadSize;

	private final Logger logger = BooyahApplication.logger(BackgroundWindow.class);

	/**
	 * Volatile because show() reads it on the caller's thread while the posted task writes it on
	 * the main thread.
	 */
	private volatile boolean isShowing;

	/**
	 * Window position captured on ACTION_DOWN; drags are applied as offsets from it.
	 */
	private int initialX;
	private int initialY;

	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN.
	 */
	private float initialTouchX;
	private float initialTouchY;

	/**
	 * Time of the last ACTION_DOWN, used both for double-click detection and to tell a tap from a
	 * long press on ACTION_UP.
	 */
	private long touchTimestamp;

	protected WindowManager windowManager;

	protected WindowManager.LayoutParams params;

	private boolean isDoubleClicked;

	/**
	 * Largest allowed params.y. It starts as screen height minus chatHeadSize, for example 1920 -
	 * 150 = 1770, and updateTouchLimit replaces it using the view's measured size.
	 */
	private int maxY;

	private int maxX;

	/**
	 * Set once a drag passes MIN_MOVE pixels on either axis; it suppresses click and long-press
	 * handling on ACTION_UP.
	 */
	private boolean hasMoved;

	protected OnLocationChange locationChangeListener;

	protected OnScaleChange scaleChangeListener;

	/**
	 * Bound to the main looper, so show and hide are posted there whatever thread calls them.
	 */
	private Handler handler;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Pixels a drag must cover on one axis before it counts as a move.
	 */
	private static final long MIN_MOVE = 20;

	public BackgroundWindow(Context context) {
		super(context);

		this.handler = new Handler(Looper.getMainLooper());

		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		// Screen size is read once here; the drag limits change only through updateTouchLimit.
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		chatHeadSize = (int)context.getResources().getDimension(R.dimen.window_participant_size);

		maxX = screenWidth - chatHeadSize;
		maxY = screenHeight - chatHeadSize;

		setOnTouchListener(this);

	}

	public void setLocationChangeListener(OnLocationChange locationChangeListener) {
		this.locationChangeListener = locationChangeListener;
	}

	public void setScaleChangeListener(OnScaleChange scaleChangeListener) {
		this.scaleChangeListener = scaleChangeListener;
	}

	public void show() {
		if (!isShowing) {
			// params is rebuilt on the calling thread before posting. The posted task checks
			// isShowing again, because several show calls can be queued before the first one runs.
			params = getStartLayoutParams();

			// Add the view on the main thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					Exception exceptionToReport = null;
					try {
						if (!isShowing()) {
							windowManager.addView(BackgroundWindow.this, params);
							isShowing = true;
						}
					} catch (WindowManager.BadTokenException exception) {
						exceptionToReport = exception;
					} catch (SecurityException exception) {
						exceptionToReport = exception;
					} catch (IllegalStateException exception) {
						exceptionToReport = exception;
					} catch (RuntimeException exception) {
						exceptionToReport = exception;
					}

					// A successful add re-arms the one-time failure report for all windows; any
					// failure clears isShowing.
					if (exceptionToReport == null) {
						sFailedToShowWindowReported = false;
					} else {
						isShowing = false;
						if (!sFailedToShowWindowReported) {
							sFailedToShowWindowReported = true;
							logger.error(exceptionToReport.toString());
							Dispatcher.reportError(exceptionToReport);
						}
					}
				}
			});
		}
	}

	/**
	 * Hide this window on the window manager
	 */
	public void hide() {
		// Posted to the main looper so the removal runs after any show already queued there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isShowing) {
					kill();
				}
			}
		});
	}

	/**
	 * Kills this window
	 */
	public void kill() {
		// Removes the view synchronously on the calling thread; an IllegalArgumentException for a
		// view that is not attached is ignored.
		if (isShowing) {
			try {
				windowManager.removeViewImmediate(BackgroundWindow.this);
				isShowing = false;

			} catch (IllegalArgumentException e) {
				// The view is not attached to the window manager; ignored
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean isConsume = false;
		long now;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onDown();
				hasMoved = false;
				// Start positions are saved only for movable windows, since ACTION_MOVE reads them
				// only then.
				if (supportXMove() || supportYMove()) {
					// Save x,y values before window moves
					initialX = params.x;
					initialY = params.y;

					// Save the initial touch x,y values
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
				}

				now = System.currentTimeMillis();
				// Two downs less than 250 ms apart mark a double click; for example, downs at 1000
				// ms and 1200 ms differ by 200 ms, which is under 250.
				if (now - touchTimestamp < DOUBLE_CLICK_INTERVAL) {
					isDoubleClicked = true;
				} else {
					isDoubleClicked = false;
				}
				touchTimestamp = now;

				isConsume = true;
				break;
			case MotionEvent.ACTION_UP:
				// Drags never count as taps or long presses.
				if (!hasMoved) {
					now = System.currentTimeMillis();

					// If its a click
					long timeDiff = now - touchTimestamp;
					// Press time runs from the last ACTION_DOWN: under 150 ms is a tap, over 500
					// ms is a long press, and between 150 and 500 ms neither hook runs.
					if (timeDiff < 150) {
						if (isDoubleClicked) {
							onDoubleClick();
						} else {
							// A single tap is confirmed 340 ms later (250 + 90); if a second down
							// in that time set isDoubleClicked, onClick is skipped. new Handler()
							// binds to the looper of the thread delivering the touch.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isDoubleClicked) {
										onClick();
									}

									// After a double tap, the first tap's pending runnable skips
									// onClick and then clears the flag for the next gesture.
									isDoubleClicked = false;
								}

							}, DOUBLE_CLICK_INTERVAL + 90);
						}
					} else if (timeDiff > 500) {
						onLongPress();
					}
				}

				// onUp runs on every release, moved or not, with the final window position.
				onUp(params.x , params.y);
				isConsume = true;
				break;
			case MotionEvent.ACTION_OUTSIDE:
				// Outside touches are not consumed, so onTouch returns false for them.
				onTouchOutside();
				break;
			case MotionEvent.ACTION_MOVE:
				if (supportXMove()) {
					// The offset is taken from the finger's raw screen position at ACTION_DOWN, so
					// the window follows the finger even though the window itself moves.
					int xDiff = (int)(event.getRawX() - initialTouchX);

					if (!hasMoved && Math.abs(xDiff) > MIN_MOVE) {
						hasMoved = true;
					}

					params.x = initialX + xDiff;

					// Clamped to the surface; for example, with maxX 930, a start of 900 dragged
					// by +60 gives 960, which becomes 930.
					if (params.x < 0) {
						params.x = 0;
					}
					if (params.x > maxX) {
						params.x = maxX;
					}
				}

				if (supportYMove()) {
					int yDiff = (int) (event.getRawY() - initialTouchY);

					if (!hasMoved && Math.abs(yDiff) > MIN_MOVE) {
						hasMoved = true;
					}

					params.y = initialY + yDiff;

					if (params.y < 0) {
						params.y = 0;
					}

					if (params.y > maxY) {
						params.y = maxY;
					}
				}

				// The listener is told on every MOVE event, even before hasMoved is set, while
				// onMove waits for the threshold.
				if (null != locationChangeListener) {
					locationChangeListener.onLocationChange(params.x, params.y);
				}

				if (hasMoved) {
					onMove(params.x, params.y);
				}

				updateViewLayout();
				isConsume = true;
				break;
		}

		return isConsume;
	}


	/**
	 *
	 * @return indicate if this window need to be showns
	 */
	public abstract boolean needToShow();

	protected void onDown() {

	}

	protected void onClick() {

	}

	protected void onDoubleClick() {

	}

	protected void onUp(int x, int y) {

	}

	protected void onMove(int x, int y) {
	}

	protected void onLongPress() {

	}

	protected void onTouchOutside() {

	}

	/**
	 * Make the touch detect support moving on x axis location
	 * @return
	 */
	protected boolean supportXMove() {
		return false;
	}

	/**
	 * Make the touch detect support moving on y axis location
	 * @return
	 */
	protected boolean supportYMove() {
		return false;
	}

	public void updateTouchLimit(int surfaceWidth, int surfaceHeight) {
		// Uses the view's measured size, so a call before layout, when the size is 0, lets the
		// window reach the full surface edge.
		this.maxY = surfaceHeight - getHeight();
		this.maxX = surfaceWidth - getWidth();
	}

	public void updateLocation(int x, int y) {
		// Requires show() to have run first, since params is only assigned there.
		params.x = x;
		params.y = y;
		updateViewLayout();
	}

	private void updateViewLayout() {
		// Skipped when not attached, because the window manager rejects layout updates for views
		// it does not hold.
		if (isShowing()) {
			windowManager.updateViewLayout(BackgroundWindow.this, params);
		}
	}

	/**
	 * Update this window widget size
	 * @param width
	 * @param height
	 */
	public void updateSize(int width, int height) {
		params.width = width;
		params.height = height;

		updateViewLayout();
	}

	/**
	 * Return true if this window is added to the window manger
	 * @return
	 */
	public boolean isShowing() {
		return isShowing;
	}

	public void resumeToChat() {
		// FLAG_ACTIVITY_NEW_TASK is required when the window's context is not an Activity.
		Intent intent = new Intent(getContext(), ChatActivity.class);
		Utils.addSourceToIntent(this, intent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	protected WindowManager.LayoutParams getStartLayoutParams() {
		// Choose the window flags according to the touch behaviour
		int flags;

		// Outside-touch windows add FLAG_WATCH_OUTSIDE_TOUCH and NOT_TOUCH_MODAL, so touches
		// elsewhere reach other windows and ACTION_OUTSIDE reaches onTouch. Clickable windows only
		// avoid focus, and all other windows get FLAG_NOT_TOUCHABLE, so every touch passes
		// through. isWindowTouchOutside takes precedence over isWindowClickable.
		if (isWindowTouchOutside()) {
			flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		} else if (isWindowClickable()) {
			flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		} else {
			flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}

		// TYPE_PHONE is a system overlay type that needs the overlay permission; add failures are
		// handled in show().
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				getWindowLayoutParamWidth(),
				getWindowLayoutParamHeight(),
				WindowManager.LayoutParams.TYPE_PHONE,
				flags,
				PixelFormat.TRANSLUCENT);

		params.gravity = getGravity();
		params.x = getStartX();
		params.y = getStartY();

		return params;
	}

	protected boolean isWindowTouchOutside() {
		return false;
	}

	protected boolean isWindowClickable() {
		return true;
	}

	protected int getWindowLayoutParamWidth() {
		return LayoutParams.WRAP_CONTENT;
	}

	protected int getWindowLayoutParamHeight() {
		return LayoutParams.WRAP_CONTENT;
	}

	protected int getGravity() {
		return Gravity.LEFT | Gravity.TOP;
	}

	/**
	 *
	 * @return indicate the startX location of this window
	 */
	public int getStartX() {
		return 0;
	}

	/**
	 *
	 * @return indicate the startY location of this window
	 */
	public int getStartY() {
		return 0;
	}

	// =====================================================================
	// Inner types
	// =====================================================================

	public interface OnLocationChange {
		public void onLocationChange(int x, int y);
	}

	public interface OnScaleChange {
		public void onScaleChange(int width, int height);
	}

}
