package com.elrorel.booyah.view.components;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Timer shown while the user waits alone in a call for friends to join: it counts the waiting time
 * up from 00:00, once a second, as minutes and seconds.
 */
public class ChatWaitingForFriends extends TextView {

    private static final long TICK_MILLIS = 1000;

    private long startTime;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                showElapsedTime();
                postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public ChatWaitingForFriends(Context context) {
        super(context);
    }

    public ChatWaitingForFriends(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatWaitingForFriends(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts counting again from 00:00.
     */
    public void start() {
        removeCallbacks(tick);
        startTime = SystemClock.elapsedRealtime();
        running = true;
        tick.run();
    }

    /**
     * Stops counting; the last time shown stays until the next start.
     */
    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    private void showElapsedTime() {
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
