/*
 * Plays a cached emoticon GIF once in this view and hides the view when it finishes.
 * showEmoticon() does nothing for an uncached URL; otherwise, on the UI thread, it stops any
 * earlier animation and its hide timer, loads the file, sets one loop, and starts a timer that
 * sets the view GONE after the GIF's duration.
 */
package com.elrorel.booyah.view.components;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.elrorel.booyah.emoticons.EmoticonsManager;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifInfoHandle;

public class EmoticonsView extends GifImageView {

    private Timer emoticonAnimationTimer;

    public EmoticonsView(Context context) {
        super(context);
    }

    public EmoticonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmoticonsView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Shows an emoticon inside the activity
     * @param activityContext activity context which is displaying the emoticion
     * @param url url the emoticon is located at
     */
    public void showEmoticon(final Activity activityContext, final String url) {
        // Only an emoticon with a cached URI is shown; otherwise the call is a no-op.
        final Uri cachedGIFUri = EmoticonsManager.getEmoticonCachedUri(url);

        if(cachedGIFUri != null) {
            activityContext.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Cancelling the previous timer first keeps an earlier emoticon's hide task
                    // from hiding this one early.
                    cleanOldAnimation();

                    EmoticonsView.this.setImageURI(cachedGIFUri);
                    EmoticonsView.this.setVisibility(VISIBLE);
                    // The drawable set from the URI is assumed to be a GifDrawable.
                    final GifDrawable newDrawable = (GifDrawable) EmoticonsView.this.getDrawable();
                    final GifInfoHandle infoHandle = newDrawable.mNativeInfoHandle;
                    // Locks the native info handle while setting the loop count to 1, so the GIF
                    // plays once.
                    synchronized (infoHandle) {
                        infoHandle.setLoopCount(1);
                    }
                    scheduleFinishAnimation(newDrawable, activityContext);
                }//End method run
            });
        }
    }

    private void scheduleFinishAnimation(GifDrawable newDrawable, final Activity activityContext){
        // A new Timer each time, because a cancelled Timer cannot schedule again; the delay is the
        // GIF's duration in milliseconds.
        emoticonAnimationTimer = new Timer();
        emoticonAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the hide is posted back to the UI thread.
                activityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EmoticonsView.this.setVisibility(GONE);
                    }
                });
            }
        }, newDrawable.getDuration());
    }

    private void cleanOldAnimation(){
        if(emoticonAnimationTimer != null) {
            emoticonAnimationTimer.cancel();
        }

        // Stops the drawable still shown from an earlier emoticon, if any.
        GifDrawable oldDrawable = (GifDrawable) this.getDrawable();
        if(oldDrawable != null) {
            oldDrawable.stop();
        }
    }
}
