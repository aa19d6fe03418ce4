/*
 * A window that forwards outside touches to an ITouchEvents listener until the window is hidden.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;

public class TouchWindow extends BackgroundWindow {
    private static final String TAG = TouchWindow.class.getSimpleName();

    private ITouchEvents mTouchEvents;

    public TouchWindow(Context context, ITouchEvents touchEvents) {
        super(context);
        mTouchEvents = touchEvents;
    }

    @Override
    protected boolean isWindowTouchOutside() {
        return true;
    }

    @Override
    public boolean needToShow() {
        return true;
    }

    @Override
    protected void onTouchOutside() {
        if (mTouchEvents != null) {
            mTouchEvents.onTouchOutside();
        }
    }

    @Override
    public void hide() {
        // Drops the listener before the base hide, so no outside touch is forwarded once hiding
        // has begun.
        mTouchEvents = null;
        super.hide();
    }

    public interface ITouchEvents {
        void onTouchOutside();
    }

}
