/*
 * Plays a wobble on a button: a rotation and a top-margin bounce run together for 600 ms. Each is
 * shaped by its own interpolator, so both start and end at rest. A flag set and cleared by the
 * set's callbacks makes any call during a running wobble do nothing. The button must sit in a
 * FrameLayout, because the bounce casts its layout params to FrameLayout.LayoutParams.
 */
package com.elrorel.booyah.view.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class ShareAnimatedButton extends BooyahAnimatedButton {

    /**
     * True between the set's start and end callbacks; checked before starting so overlapping calls
     * are dropped.
     */
    private boolean isShareButtonAnimationStarted = false;

    public ShareAnimatedButton(Context context) {
        super(context);
    }

    public ShareAnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareAnimatedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Animates share more button
     */
    @Override
    public void animateButton() {
        ValueAnimator valueAnimator = inviteBounceAnimation(600);
        ObjectAnimator shareAnimator = inviteRotateAnimation(600);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(valueAnimator,shareAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isShareButtonAnimationStarted = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isShareButtonAnimationStarted = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // New animators are built on every call, but they start only when no wobble is running.
        if(!isShareButtonAnimationStarted) {
            animatorSet.start();
        }
    }
    /**
     * Two humps: 0.8 at input 0.25 and 0.25 at input 0.75. It is 0 at inputs 0, 0.5 and 1, and any
     * input of 1 or more gives 0.
     */
    public class InviteRotateInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            if (input < 0.5) return -12.8f * input * input + 6.4f * input;
            if (input < 1) return -4f*input*input + 6f*input - 2f;
            return 0;

        }

    }
    /**
     * Rises to 0.125 at input 0.125, rests from 0.25 to 0.5, rises to 0.125 again at 0.625, and is
     * 0 from 0.75 on.
     */
    public class InviteBounceInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            float result = 0;
            if(input < 0.25f) {
                result = (-8f * input * input + 2f* input);
            } else if (input < 0.5) {
                // Stays at rest between the two swings
            } else if (input < 0.75) {
                result = (-8f * input * input + 10f * input - 3f);
            }
            return result;
        }

    }
    private ObjectAnimator inviteRotateAnimation(int animationDuration) {
        // With the rotate curve, the 0 to 30 range gives peaks of 24 degrees and then 7.5 degrees
        // before returning to 0.
        ObjectAnimator shareAnimator = ObjectAnimator.ofFloat(this,"rotation", 0, 30);
        InviteRotateInterpolator invInterpolator = new InviteRotateInterpolator();
        shareAnimator.setInterpolator(invInterpolator);
        shareAnimator.setDuration(animationDuration);
        return shareAnimator;
    }

    private ValueAnimator inviteBounceAnimation(int animationDuration) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ShareAnimatedButton.this.getLayoutParams();
        // Animates from the current margin toward 0, so a fraction f gives margin*(1-f). With a 40
        // px margin the button goes to 35 px and back twice, ending at 40 because the curve ends
        // at 0.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.topMargin, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The same params object is changed and reapplied each frame, so the layout is
                // redone with the new margin.
                params.topMargin = (Integer) animation.getAnimatedValue();
                setLayoutParams(params);
            }
        });
        InviteBounceInterpolator invInterpolator = new InviteBounceInterpolator();
        valueAnimator.setInterpolator(invInterpolator);
        valueAnimator.setDuration(animationDuration);
        return valueAnimator;
    }
}
