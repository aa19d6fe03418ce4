package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.graphics.Rect;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.RingsConferenceEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;

/**
 * Class that handle a bubble participant
 *
 */
public class BubbleWindow extends ClickWindow {

	private static final int NORMAL = 0;
	private static final int BIG = 1;
	private static final int BIGGER = 2;

	private final int scaleUpUnit;

	private float alpha = 1.0f;

	private boolean translucent;

	private int mode = NORMAL;

	private boolean mute;

	public BubbleWindow(Context context, String id, Rect rect, IClickable clickable) {
		super(context, id, rect, clickable);

		scaleUpUnit = (int)context.getResources().getDimension(R.dimen.window_scale_size);
	}

	/**
	 * Opacity to toggle to for this window (75% or 100%)
	 */
	public float getToggleAlpha() {
		return translucent ? 1.0f : 0.75f;
	}

	/**
	 * Only records the value; the view's drawn opacity is not changed here.
	 */
	@Override
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public String getBubbleId()  {
		return id;
	}

	public int getBubbleDefaultSize()  {
		return chatHeadSize;
	}

	/**
	 *
	 * @return true if this is the user window
	 */
	public boolean isMe() {
		return BooyahApplication.userId().equals(getBubbleId());
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public boolean isTranslucent() {
		return translucent;
	}

	public void toggleTranslucency() {
		translucent  = !translucent;
	}

	/**
	 * This should be called before the first time we add this view
	 * @param rect
	 * @param surfaceWidth
	 * @param surfaceHeight
	 */
	public void onSurfaceChange(Rect rect, int surfaceWidth, int surfaceHeight) {
		initRect(rect);
		updateTouchLimit(surfaceWidth, surfaceHeight);
	}

	private void initRect(Rect rect) {
		updateLocation(rect.left, rect.top);
		updateSize(chatHeadSize, chatHeadSize);
	}

	@Override
	protected void onDoubleClick() {
		super.onDoubleClick();
		// The mode cycles NORMAL, BIG, BIGGER, then back to NORMAL. With a head of 100 and a unit
		// of 40, the sizes are 100, 140, 180, then 100.
		mode = (mode + 1) % 3;
		int scaleUpSize = mode * scaleUpUnit;
		params.width = chatHeadSize + scaleUpSize;
		params.height = chatHeadSize + scaleUpSize;

		if (null != scaleChangeListener) {
			scaleChangeListener.onScaleChange(params.width, params.height);
		}

		Conference conference = BooyahApplication.conferenceManager().getActiveConference();
		Dispatcher.report(new RingsConferenceEvent("ringz_resize_doubletap", conference, mode));


		// changing x and y location to supply double click
		if (mode == NORMAL) {
			// back to normal size - undo the shifts made while growing
			params.x += scaleUpUnit;
			params.y += scaleUpUnit;
		} else {
			// shift up and left by half a unit as the ring grows
			params.x -= scaleUpUnit / 2;
			params.y -= scaleUpUnit / 2;
		}

		// Told after the shift, so the video plane follows the moved bubble.
		if (null != locationChangeListener) {
			locationChangeListener.onLocationChange(params.x, params.y);
		}

		windowManager.updateViewLayout(BubbleWindow.this, params);
	}
}
