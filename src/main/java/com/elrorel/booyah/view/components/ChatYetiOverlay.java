/*
 * Shows a tappable hint overlay whose hand image bobs up and down in an endless loop. Each leg
 * moves the hand 60 pixels over 800 ms. Every time a leg ends, the direction flips, and while
 * animationRunning is true the next leg starts. Pausing or hiding only clears that flag, so the
 * leg in progress finishes and the loop then stops. show and resumeAnimation start a leg only when
 * the flag is false, which keeps two leg chains from running at once. Taps are routed to onClick,
 * which tells the Listener to dismiss the overlay.
 */
package com.elrorel.booyah.view.components;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.booyah.R;

public class ChatYetiOverlay extends RelativeLayout implements Animator.AnimatorListener, View.OnClickListener {

    private static final long ANIMATION_DURATION = 800;
    private static final float ANIMATION_Y_TRANSLATION_DELTA = 60;

    private RelativeLayout rootElement;
    private ImageView hand;
    /**
     * Starts true, so the first leg moves the hand down. onAnimationEnd flips it after every leg.
     */
    private boolean animateDirectionIsDown;
    private ViewPropertyAnimator animator;
    private Listener listener;
    /**
     * This flag only decides whether another leg follows. Clearing it never cancels the leg
     * already in progress.
     */
    private boolean animationRunning;

    public interface Listener {

        public void dismissYeti();
    }

    public ChatYetiOverlay(Context context) {
        super(context);
        setupView(context);
    }

    public ChatYetiOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public ChatYetiOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
           setVisibility(View.VISIBLE);
        }
        if (!animationRunning) {
            animationRunning = true;
            startHandAnimation();
        }
    }

    public void hide() {
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
        }
        // The running leg is not cancelled here; onAnimationEnd sees the cleared flag and ends the
        // loop after it.
        if (animationRunning) {
            animationRunning = false;
        }
    }

    public void resumeAnimation() {
        if (!animationRunning) {
            animationRunning = true;
            startHandAnimation();
        }
    }

    public void pauseAnimation() {
        if (animationRunning) {
            animationRunning = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatYetiOverlay(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setupView(context);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning early avoids a redundant super call when the visibility is already the
        // requested value.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The direction flips even when the loop stops. For example, a pause after a down leg
        // leaves the hand 60 pixels low, and the next resume moves it up by 60, back to its start.
        animateDirectionIsDown = !animateDirectionIsDown;
        if (animationRunning) {
            startHandAnimation();
        } else {
            hand.clearAnimation();
            animator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onClick(View view) {
        // Only a tap on the root layout passes this check. Taps on the hand or the message also
        // arrive here, but they do not dismiss the overlay.
        if (view.equals(rootElement)) {
            if (listener != null) {
                listener.dismissYeti();
            }
        }
    }

    private void setupView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_yeti_overlay_view, this);
        rootElement = (RelativeLayout) findViewById(R.id.chat_yeti_layout);
        // The hand and message views are looked up inside the inflated root layout, not in this
        // view directly.
        hand = (ImageView) rootElement.findViewById(R.id.yeti_overlay_hand);
        TextView yetiMessage = (TextView) rootElement.findViewById(R.id.yeti_overlay_message);
        rootElement.setOnClickListener(this);

        hand.setOnClickListener(this);
        yetiMessage.setOnClickListener(this);

        animateDirectionIsDown = true;
    }

    private void startHandAnimation() {
        // hand.animate() returns the hand's animator. The listener is set again on every leg so
        // that each leg's end reaches onAnimationEnd.
        animator = hand.animate();
        animator.setDuration(ANIMATION_DURATION);
        animator.setListener(this);
        if (animateDirectionIsDown) {
            // translationYBy is relative to the current translation. Alternating +60 and -60
            // therefore keeps the hand moving between two positions instead of drifting.
            animator.translationYBy(ANIMATION_Y_TRANSLATION_DELTA);
        } else {
            animator.translationYBy(-1 * ANIMATION_Y_TRANSLATION_DELTA);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
