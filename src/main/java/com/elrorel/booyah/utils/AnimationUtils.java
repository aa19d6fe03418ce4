/*
 * Hides a view with a short exit animation and then sets it to GONE. exitBtnAnim picks the effect
 * by platform version: a circle that shrinks to the view's center on Lollipop and later, and a
 * scale down to zero before that. Both effects last EXIT_BTN_ANIM_DURATION. The circular path
 * waits with postDelayed and builds its animator only when the delay ends, so the radius comes
 * from the view's size at that moment. The scale path hands the delay to the property animator
 * instead.
 */
package com.elrorel.booyah.utils;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimationUtils {

    /**
     * Duration in milliseconds, used by both the circular and the scale exit.
     */
    private static final long EXIT_BTN_ANIM_DURATION = 250;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void exitRevealAnim(final View view, long startDelay) {
        // A delay of zero or less starts the circular exit at once, on the calling thread.
        if (startDelay > 0) {
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitRevealAnim(view);
                }
            }, startDelay);
        } else {
            exitRevealAnim(view);
        }
    }

    public static void exitScaleAnim(final View view, long startDelay) {
        // Shrinks both axes to zero about the view's pivot, slowing toward the end. The view is
        // set to GONE only in onAnimationEnd, so its layout space is kept until then.
        view.animate().scaleX(0).scaleY(0).setStartDelay(startDelay).setDuration(EXIT_BTN_ANIM_DURATION)
            .setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
    }
    
    public static void exitBtnAnim(View view, long startDelay) {
        // The circular reveal animator needs Lollipop, so older devices get the scale exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            exitRevealAnim(view, startDelay);
        } else {
            exitScaleAnim(view, startDelay);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void exitRevealAnim(final View view) {
        // get the center for the clipping circle
        int cx = view.getMeasuredWidth() / 2;
        int cy = view.getMeasuredHeight() / 2;
        // The start radius is half the larger laid-out side. For the 120x80 view that is 60, and
        // the circle shrinks from 60 to 0 over the duration, speeding up as it goes.
        int initialRadius = Math.max(view.getWidth(), view.getHeight()) / 2;
        int finalRadius = 0;

        // create the animator for this view (the end radius is zero)
        Animator anim =
                ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, finalRadius);
        anim.setDuration(EXIT_BTN_ANIM_DURATION);
        anim.setInterpolator(new AccelerateInterpolator());

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the view once the circle has closed, so it no longer takes layout space or
                // touches.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        
        // Makes the view fully opaque before the clip starts, so the shrinking circle shows even
        // if alpha was lowered earlier.
        view.setAlpha(1f);
        anim.start();
    }
}
