/*
 * Configures the base hint view for sideways movement. It supplies the animated property name, the
 * dimension resource for the distance, and the layout and view ids the base class works with. It
 * also supplies an image rotation value.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.util.AttributeSet;

import com.elrorel.booyah.R;

public class SwipeForEffects extends HintsForOngoingCall {


    /**
     * Property name for the base class's animator; translationX moves the view sideways.
     */
    private static final String X_TRANSLATION_ANIMATION = "translationX";

    public SwipeForEffects(Context context) {
        super(context);
    }

    public SwipeForEffects(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeForEffects(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getAnimationType() {
        return  X_TRANSLATION_ANIMATION;
    }

    @Override
    protected int getAnimationVector() {
        // A dimension resource id, not a pixel value.
        return R.dimen.swipe_for_effects_animation_x_destination;
    }

    @Override
    protected int getRootId() {
        return R.layout.swipe_for_effects;
    }

    @Override
    protected int getLayoutId() {
        return R.id.swipe_for_effects_layout;
    }

    @Override
    protected int getPointerId() {
        return R.id.swipe_for_effects_pointer;
    }

    @Override
    protected int getTitleId() {
        return R.id.swipe_for_effects_title;
    }

    @Override
    protected int getImageRotation() {
        // 0 here, against 200 in TapForEmojis.
        return 0;
    }
}
