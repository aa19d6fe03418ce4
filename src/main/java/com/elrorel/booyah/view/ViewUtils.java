package com.elrorel.booyah.view;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

/**
 * View helpers. The animator factories return animators that have not been started: callers
 * start them, combine them in an AnimatorSet or change them first.
 */
public class ViewUtils {

    /**
     * Animates the view's alpha from one value to the other.
     */
    public static ObjectAnimator animatorFadeInOrOut(View view, float from, float to, long startDelay,
                                                     long duration, TimeInterpolator interpolator) {
        ObjectAnimator animator = createAnimation(view, "alpha", from, to, startDelay, duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Moves the view vertically, in pixels relative to its laid-out position.
     */
    public static ObjectAnimator animatorSlideY(View view, float from, float to, long startDelay, long duration) {
        return createAnimation(view, "translationY", from, to, startDelay, duration);
    }

    /**
     * Animates any float property of the view, such as "translationX" or "translationY".
     */
    public static ObjectAnimator createAnimation(View view, String property, float from, float to,
                                                 long startDelay, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Loads a drawable with the call the running Android version offers.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableByBuild(Context context, int drawableRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(drawableRes);
        }
        return context.getResources().getDrawable(drawableRes);
    }

    /**
     * Draws the drawable at its own size into a bitmap and returns that bitmap rotated by the
     * given degrees.
     */
    public static Bitmap rotateBitmap(Drawable drawable, int degrees) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    public static void underlineTextView(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Fills a shape background (a shape drawable from XML or a ShapeDrawable) with a colour
     * resource.
     */
    @SuppressWarnings("deprecation")
    public static void setShapeBackground(Context context, Drawable background, int colorRes) {
        int color = context.getResources().getColor(colorRes);
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(color);
            background.invalidateSelf();
        }
    }

    /**
     * Returns a copy of the thumbnail with the logo drawn over its bottom-right corner, the logo
     * scaled to a third of the thumbnail's width.
     */
    public static Bitmap addLogo(Bitmap thumbnail, Bitmap logo) {
        Bitmap result = thumbnail.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        int logoWidth = result.getWidth() / 3;
        int logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
        Rect destination = new Rect(result.getWidth() - logoWidth, result.getHeight() - logoHeight,
                result.getWidth(), result.getHeight());
        canvas.drawBitmap(logo, null, destination, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
