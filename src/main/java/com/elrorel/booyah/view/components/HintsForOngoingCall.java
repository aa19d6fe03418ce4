/*
 * Base for an animated in-call hint: subclasses supply the layout ids, pointer rotation, animation
 * property and slide distance, and this class inflates them and plays one sequence. In it the hint
 * fades in, the hand pointer slides out and back, the pointer and title fade, and the layout is
 * removed. Each constructor calls setupView, which calls show only when shouldShowEffects returns
 * true; the base version returns false, so nothing is inflated unless a subclass overrides it.
 * Because this runs inside the constructor, the override runs before the subclass's fields are
 * initialized and must not rely on them.
 */
package com.elrorel.booyah.view.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.view.ViewUtils;

/**
 * Animated hint shown during an ongoing call.
 */
public abstract class HintsForOngoingCall extends LinearLayout {

    private static final int ANIMATION_DURATION = 500;
    private static final String ALPHA_ANIMATION = "alpha";
    /**
     * Used as the delay argument both for the fade-in of the root and for the pointer slide-in.
     */
    private static final int DELAY_BETWEEN_ENTRIES = 500;
    private Listener mListener;
    private boolean mShouldShowHint;

    public HintsForOngoingCall(Context context) {
        super(context);
        setupView(context);
    }

    public HintsForOngoingCall(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public HintsForOngoingCall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public void setupView(Context context) {
        if (shouldShowEffects()) {
            show(context);
        }
    }

    public void show(Context context) {
        // The slide distance is a pixel dimension read through the application context, not the
        // context that was passed in.
        final int vector = BooyahApplication.context().getResources()
                .getDimensionPixelSize(getAnimationVector());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this attaches the subclass's root layout as a child, and the layout,
        // pointer and title views are then looked up in it by the subclass's ids.
        View rootView = inflater.inflate(getRootId(), this);
        final LinearLayout rootLayout = (LinearLayout) rootView.findViewById(getLayoutId());
        ImageView hintPointer = (ImageView) rootView.findViewById(getPointerId());
        TextView hintTitle = (TextView) rootView.findViewById(getTitleId());
        Drawable drawable = ViewUtils.getDrawableByBuild(context, R.drawable.hint_hand);
        // The same hint_hand drawable serves every subclass and is rotated by getImageRotation
        // before being set as the pointer bitmap.
        hintPointer.setImageBitmap(ViewUtils.rotateBitmap(drawable, getImageRotation()));
        setVisibility(VISIBLE);
        // Alpha is set to 0 before the layout becomes visible so it stays transparent until its
        // fade-in starts.
        rootLayout.setAlpha(0);
        rootLayout.setVisibility(VISIBLE);
        ObjectAnimator rootShowAnimator = ViewUtils.animatorFadeInOrOut(rootLayout, 0, 1, DELAY_BETWEEN_ENTRIES, 750, new LinearInterpolator());
        // The start delay is then set to 1000 ms (ANIMATION_DURATION * 2), which replaces any
        // start delay the helper gave it.
        rootShowAnimator.setStartDelay(ANIMATION_DURATION * 2);

        ObjectAnimator slideInAnimator = ViewUtils.createAnimation(hintPointer, getAnimationType(), 0, vector, DELAY_BETWEEN_ENTRIES, ANIMATION_DURATION);
        // Slide-out animates the same property back from vector to 0, which returns the pointer to
        // its starting position.
        ObjectAnimator slideOutAnimator = ViewUtils.createAnimation(hintPointer, getAnimationType(), vector, 0, 0, ANIMATION_DURATION);
        ObjectAnimator pointerFadeAnimator = ViewUtils.animatorFadeInOrOut(hintPointer, 1, 0, 0, ANIMATION_DURATION, new LinearInterpolator());
        ObjectAnimator titleFadeAnimation = ViewUtils.animatorFadeInOrOut(hintTitle, 1, 0, 0, ANIMATION_DURATION, new LinearInterpolator());
        titleFadeAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removing the layout when the last animator ends clears the hint from the screen;
                // this container itself stays VISIBLE until hide is called.
                rootLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Each play(...).before(...) starts the next animator only when the previous one ends,
        // which gives the strict order fade-in, slide-in, slide-out, pointer fade, then title
        // fade.
        animatorSet.play(rootShowAnimator).before(slideInAnimator);
        animatorSet.play(slideInAnimator).before(slideOutAnimator);
        animatorSet.play(slideOutAnimator).before(pointerFadeAnimator);
        animatorSet.play(pointerFadeAnimator).before(titleFadeAnimation);

        animatorSet.start();
    }

    public void hide() {
        // Only this container is hidden; the animator set started in show is not cancelled here.
        this.setVisibility(GONE);
    }

    /**
     * Property name passed to ViewUtils.createAnimation for both the slide-in and the slide-out of
     * the pointer.
     */
    protected abstract String getAnimationType();

    /**
     * Dimension resource id whose pixel size is the slide distance of the pointer.
     */
    protected abstract int getAnimationVector();

    protected abstract int getRootId();

    protected abstract int getLayoutId();

    protected abstract int getPointerId();

    /**
     * Rotation applied to the hint_hand bitmap before it is set on the pointer view.
     */
    protected abstract int getImageRotation();

    protected abstract int getTitleId();

    public void showEffects(boolean shouldShowHint) {
        mShouldShowHint = shouldShowHint;
    }

    public boolean shouldShowEffects() {
        return false; //subclasses override this to show the hint
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {

        /**
         * Single callback of the listener that setListener stores in mListener.
         */
        void showHints();
    }
}
