/*
 * The user's own bubble, which drives an ICloseInteractions target while it is dragged. A drag
 * still moving at least 500 ms after touch-down shows the target. Later moves whose bubble rect
 * meets the target's rect trigger onIntersect. On release, the bubble hangs up if it is over the
 * target and hides the target otherwise. Nothing happens when no listener is set or when
 * closeDisabled is true.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.graphics.Rect;

public class MyBubbleWindow extends BubbleWindow {
	private ICloseInteractions closeInteractionsListener;
    private long touchTime;
    private boolean moveLongTime;
    private static final long LONG_MOVE_DURATION = 500;
    private boolean closeDisabled;
    public MyBubbleWindow(Context context, String id, Rect rect, ClickWindow.IClickable clickListener) {
        super(context, id, rect, clickListener);
    }

    @Override
	public boolean isMe() {
        return true;
    }

    public void setICloseInteractionsListener(ICloseInteractions listener) {
        closeInteractionsListener = listener;
    }

    /**
     * Overridden without calling super, so the base onDown never runs for this bubble. The touch
     * time starts the wait before the close target shows.
     */
    @Override
    protected void onDown() {
        touchTime = System.currentTimeMillis();
    }


    @Override
    protected void onUp(int eventX, int eventY) {
        if (closeInteractionsListener != null && !closeDisabled) {
            if (moveLongTime){
                if (getRect(eventX, eventY).intersect(closeInteractionsListener.getCloseRect())) {
                    closeInteractionsListener.onHangUp();
                } else {
                    closeInteractionsListener.onHide();
                }
            }
            moveLongTime = false;
        }
    }

    private Rect getRect(int x, int y) {
        // Gives the bubble's bounds if its top-left corner sat at (x, y); for an 80 by 80 bubble,
        // (100, 200) gives (100, 200, 180, 280).
        return new Rect(x, y, super.getWidth() + x, super.getHeight() + y);
    }

    @Override
    protected void onMove(int x, int y) {
        if(closeInteractionsListener !=null && !closeDisabled){
            if(moveLongTime) {
                if(getRect(x,y).intersect(closeInteractionsListener.getCloseRect())){
                    closeInteractionsListener.onIntersect();
                }
            } else {
                // With touch-down at 1000 ms, a move at 1520 ms gives 520 ≥ 500 and shows the
                // target; a move at 1400 ms only keeps waiting.
                if (System.currentTimeMillis() - touchTime >= LONG_MOVE_DURATION) {
                    moveLongTime = true;
                    closeInteractionsListener.onShow();
                }
            }
        }

    }
}
