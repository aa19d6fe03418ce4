/*
 * Animates a placeholder view into place: updateY() shows it and, just before its next draw, jumps
 * it to a given Y and starts an enter animation. The enter step runs the background's transition
 * and slides the view to a margin-sized translation with an overshoot. When the slide ends it
 * notifies the listener, then fades out and becomes GONE.
 */
package com.elrorel.booyah.view.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;

import com.elrorel.booyah.R;

public class DummyInviteBtn extends View {
    public static final long ANIM_VISIBLE_DURATION = 250;
    private static final int ENTER_TRANSITION_ANIM_DURATION = 500;
    /**
     * Slide length is the transition length plus 100, so 500 + 100 = 600 ms.
     */
    private static final long ENTER_ANIM_DURATION = ENTER_TRANSITION_ANIM_DURATION + 100;

    private IAnimationListener mAnimationListener;

    public DummyInviteBtn(Context context) {
        super(context);
    }

    public DummyInviteBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DummyInviteBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DummyInviteBtn(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The listener is kept until the slide ends; a later call replaces it.
     */
    public void updateY(final int y, final IAnimationListener animationListener) {
        mAnimationListener = animationListener;
        setVisibility(VISIBLE);
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the jump and animation run once per
                // updateY() call, on the first draw after it.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // setY sets translationY to y minus the view's top, which is where the slide then
                // starts from.
                setY(y);
                requestLayout();
                startAnimateDummyInviteBtn();
                return true;
            }
        });
    }

    /**
     * The background must be a TransitionDrawable or the cast fails.
     */
    private void startAnimateDummyInviteBtn() {
        ((TransitionDrawable) (getBackground())).startTransition(ENTER_TRANSITION_ANIM_DURATION); //Transition action
        Resources res = getResources();
        float targetY = res.getDimension(R.dimen.chat_btns_margin);

        // After a 200 ms delay, slides over 600 ms to a translationY equal to the chat_btns_margin
        // dimension, with an interpolator that pulls back first and overshoots at the end.
        animate().setStartDelay(200).translationY(targetY).withLayer().setDuration(ENTER_ANIM_DURATION).setInterpolator(new AnticipateOvershootInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                onDummyBtnTransitionEnd();
            }
        });
    }

    private void onDummyBtnTransitionEnd() {
        if (mAnimationListener != null) {
            // The listener hears of the end before the fade begins, not after the view is gone.
            mAnimationListener.onAnimationEnd();
        }

        // Fades over 250 ms at once and evenly (the slide's delay and interpolator are reset), then
        // leaves layout as GONE.
        animate()
                .setStartDelay(0)
                .setInterpolator(null)
                .alpha(0)
                .setDuration(ANIM_VISIBLE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                });
    }

    public interface IAnimationListener {
        void onAnimationEnd();
    }
}
