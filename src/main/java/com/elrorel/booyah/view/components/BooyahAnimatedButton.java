package com.elrorel.booyah.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that can play an attention animation. Subclasses define the animation.
 */
public abstract class BooyahAnimatedButton extends ImageButton {

    public BooyahAnimatedButton(Context context) {
        super(context);
    }

    public BooyahAnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BooyahAnimatedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Plays the button's animation once.
     */
    public abstract void animateButton();
}
