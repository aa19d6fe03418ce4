/*
 * Configures the base hint view for vertical movement. It supplies the animated property, the
 * distance dimension resource, and the layout and view ids for the tap-for-emojis layout. It also
 * supplies an image rotation value.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.util.AttributeSet;

import com.elrorel.booyah.R;

public class TapForEmojis extends HintsForOngoingCall {

    /**
     * translationY moves the view up or down, unlike the sideways translationX in SwipeForEffects.
     */
    private static final String Y_TRANSLATION_ANIMATION = "translationY";

    public TapForEmojis(Context context) {
        super(context);
    }

    public TapForEmojis(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TapForEmojis(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getAnimationType() {
        return Y_TRANSLATION_ANIMATION;
    }

    @Override
    protected int getAnimationVector() {
        // A dimension resource id, not a pixel value.
        return R.dimen.tap_for_emojis_animation_y_destination;
    }

    @Override
    protected int getRootId() {
        return R.layout.tap_for_emojis;
    }

    @Override
    protected int getLayoutId() {
        return R.id.tap_for_emojis_layout;
    }

    @Override
    protected int getPointerId() {
        return R.id.tap_for_emojis_pointer;
    }

    @Override
    protected int getTitleId() {
        return R.id.tap_for_emojis_title;
    }

    @Override
    protected int getImageRotation() {
        // 200 here, against 0 in SwipeForEffects.
        return 200;
    }
}
