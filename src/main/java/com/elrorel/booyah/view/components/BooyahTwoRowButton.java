/*
 * Builds a horizontal row in code: an image, then a vertical column holding the two text lines.
 * Every constructor runs the same init, so the setters work whichever constructor the inflater or
 * a caller used. The setters write straight into the child views, and setEnabled passes the
 * enabled state down to them.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button with an image at its start and two lines of text beside it: a main line and a smaller
 * secondary line under it. The whole button takes the click.
 */
public class BooyahTwoRowButton extends LinearLayout {

    private ImageView image;
    private TextView mainText;
    private TextView secondaryText;

    public BooyahTwoRowButton(Context context) {
        super(context);
        init(context);
    }

    public BooyahTwoRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BooyahTwoRowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs right after super in each constructor. The child fields stay null until it has run, and
     * the setters and setEnabled depend on them.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        mainText = new TextView(context);
        secondaryText = new TextView(context);
        // Derives the secondary size from the main line's default size before any text is set, so
        // a 14px main size gives 10.5px. Later changes to the main size do not carry over.
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainText.getTextSize() * 0.75f);
        rows.addView(mainText);
        rows.addView(secondaryText);
        addView(rows, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMainText(String text) {
        mainText.setText(text);
    }

    public void setSecondaryText(String text) {
        secondaryText.setText(text);
    }

    public void setImageSrc(int drawableRes) {
        image.setImageResource(drawableRes);
    }

    /**
     * The texts and image follow the button's enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A parent's enabled state does not reach its child views, so each child is set here to
        // let state-based drawables and colours follow.
        image.setEnabled(enabled);
        mainText.setEnabled(enabled);
        secondaryText.setEnabled(enabled);
    }
}
