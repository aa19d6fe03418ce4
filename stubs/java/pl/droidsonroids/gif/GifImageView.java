/*
 * Stand-in for android-gif-drawable's GifImageView. The library is served, but its decoder is a
 * native Android library that cannot load on this JVM. An ImageView that shows GIF images
 * (android:src, setImageResource, setImageURI) as a GifDrawable, and anything else as a plain
 * ImageView does.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySrc(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applySrc(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        applySrc(attrs);
    }

    /**
     * ImageView has already set android:src; a GIF there is replaced by a GifDrawable.
     */
    private void applySrc(AttributeSet attrs) {
        if (attrs == null || isInEditMode()) {
            return;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (resId != 0) {
            try {
                setImageDrawable(new GifDrawable(getResources(), resId));
            } catch (IOException | Resources.NotFoundException e) {
                // not a GIF: keep what ImageView set
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        try {
            setImageDrawable(new GifDrawable(getResources(), resId));
        } catch (IOException | Resources.NotFoundException e) {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri != null) {
            try {
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    setImageDrawable(new GifDrawable(uri.getPath()));
                } else {
                    setImageDrawable(new GifDrawable(getContext().getContentResolver(), uri));
                }
                return;
            } catch (IOException e) {
                // not a GIF: shown as ImageView does
            }
        }
        super.setImageURI(uri);
    }
}
