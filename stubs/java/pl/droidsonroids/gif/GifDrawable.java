/*
 * Stand-in for android-gif-drawable's GifDrawable. The library is served, but its decoder is a
 * native Android library that cannot load on this JVM, and the code reads members the real one
 * keeps package-private (mNativeInfoHandle). This drawable shows the GIF through the platform's
 * own image decoding (BitmapFactory gives its first frame), and takes its size, frame count and
 * duration from the file (GifInfoHandle).
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable {

    public final GifInfoHandle mNativeInfoHandle;

    private final Bitmap mFrame;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private volatile boolean mIsRunning = true;

    public GifDrawable(byte[] bytes) throws IOException {
        mNativeInfoHandle = new GifInfoHandle(bytes);
        mFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public GifDrawable(String filePath) throws IOException {
        this(readFully(new FileInputStream(filePath)));
    }

    public GifDrawable(File file) throws IOException {
        this(readFully(new FileInputStream(file)));
    }

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        this(readFully(res.openRawResource(id)));
    }

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        this(readFully(resolver.openInputStream(uri)));
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No input stream");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * @return one loop's duration in milliseconds
     */
    public int getDuration() {
        return mNativeInfoHandle.getDuration();
    }

    @Override
    public void start() {
        mIsRunning = true;
    }

    @Override
    public void stop() {
        mIsRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public int getIntrinsicWidth() {
        return mNativeInfoHandle.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mNativeInfoHandle.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFrame != null) {
            canvas.drawBitmap(mFrame, null, getBounds(), mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
