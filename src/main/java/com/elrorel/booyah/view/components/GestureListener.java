package com.elrorel.booyah.view.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns the touches on a view into swipes (left, right, up, down), a click and
 * a double tap. Subclasses override the callbacks they need; the others do nothing.
 * A click is reported only once it cannot become a double tap.
 */
public class GestureListener implements View.OnTouchListener {

    /**
     * How far (and how fast) a fling must go to count as a swipe. Low needs the longest and
     * fastest swipe, so casual touches are not taken for swipes.
     */
    public enum Sensitivity {
        Low(120, 400),
        Medium(80, 200),
        High(40, 100);

        /**
         * Distance in dp.
         */
        final int minDistanceDp;
        /**
         * Speed in dp per second.
         */
        final int minVelocityDp;

        Sensitivity(int minDistanceDp, int minVelocityDp) {
            this.minDistanceDp = minDistanceDp;
            this.minVelocityDp = minVelocityDp;
        }
    }

    private final GestureDetector gestureDetector;
    private final float minSwipeDistance;
    private final float minSwipeVelocity;

    public GestureListener(Context context) {
        this(context, Sensitivity.Medium);
    }

    public GestureListener(Context context, Sensitivity sensitivity) {
        minSwipeDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sensitivity.minDistanceDp, context.getResources().getDisplayMetrics());
        minSwipeVelocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sensitivity.minVelocityDp, context.getResources().getDisplayMetrics());
        gestureDetector = new GestureDetector(context, new Detector());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onDoubleTapped() {
    }

    /**
     * A single tap, with the event that ended it. By default it calls onClicked().
     */
    public void onClicked(MotionEvent event) {
        onClicked();
    }

    public void onClicked() {
    }

    private final class Detector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the gesture, so the rest of its events arrive.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClicked(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // The longer axis decides the direction.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) >= minSwipeDistance && Math.abs(velocityX) >= minSwipeVelocity) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else {
                if (Math.abs(dy) >= minSwipeDistance && Math.abs(velocityY) >= minSwipeVelocity) {
                    if (dy > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
