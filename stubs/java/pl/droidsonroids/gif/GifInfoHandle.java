/*
 * Stand-in for android-gif-drawable's GifInfoHandle. The library is served, but its decoder is a
 * native Android library that cannot load on this JVM, and the code calls members the real one
 * keeps package-private. This handle reads what the code needs from the GIF file itself: the
 * logical screen size, the frame count and one loop's duration (the sum of the frame delays given
 * by the Graphic Control Extensions), and it keeps the loop count set on it.
 */
package pl.droidsonroids.gif;

import java.io.IOException;

public final class GifInfoHandle {

    /**
     * Frames with a delay of 10 ms or less are shown for 100 ms, as browsers and the library do.
     */
    private static final int DEFAULT_FRAME_DURATION_MS = 100;

    private final int mWidth;
    private final int mHeight;
    private final int mNumberOfFrames;
    private final int mDuration;
    private int mLoopCount;

    GifInfoHandle(byte[] data) throws IOException {
        int length = data.length;
        if (length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF file");
        }
        mWidth = readUnsignedShort(data, 6);
        mHeight = readUnsignedShort(data, 8);
        int pos = 13;
        int screenFlags = data[10] & 0xff;
        if ((screenFlags & 0x80) != 0) {
            pos += 3 * (1 << ((screenFlags & 7) + 1));
        }
        int frames = 0;
        int duration = 0;
        int delay = 0;
        while (pos < length) {
            int blockType = data[pos++] & 0xff;
            if (blockType == 0x21 && pos < length) {
                int label = data[pos++] & 0xff;
                if (label == 0xF9 && pos + 3 < length) {
                    // block size, flags, delay (1/100 s, little endian), transparent index
                    delay = readUnsignedShort(data, pos + 2) * 10;
                }
                pos = skipSubBlocks(data, pos);
            } else if (blockType == 0x2C && pos + 9 <= length) {
                int imageFlags = data[pos + 8] & 0xff;
                pos += 9;
                if ((imageFlags & 0x80) != 0) {
                    pos += 3 * (1 << ((imageFlags & 7) + 1));
                }
                pos++; // LZW minimum code size
                pos = skipSubBlocks(data, pos);
                frames++;
                duration += delay > 10 ? delay : DEFAULT_FRAME_DURATION_MS;
                delay = 0;
            } else {
                break; // trailer (0x3B) or a truncated file
            }
        }
        if (frames == 0) {
            throw new IOException("GIF file has no frames");
        }
        mNumberOfFrames = frames;
        mDuration = duration;
    }

    private static int readUnsignedShort(byte[] data, int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }

    private static int skipSubBlocks(byte[] data, int pos) {
        while (pos < data.length) {
            int size = data[pos++] & 0xff;
            if (size == 0) {
                break;
            }
            pos += size;
        }
        return pos;
    }

    public synchronized void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
    }

    public synchronized int getLoopCount() {
        return mLoopCount;
    }

    /**
     * @return one loop's duration in milliseconds
     */
    public int getDuration() {
        return mDuration;
    }

    public int getNumberOfFrames() {
        return mNumberOfFrames;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
