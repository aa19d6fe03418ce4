/*
 * Background service that fills the image loader's cache with every emoticon and its thumbnail,
 * then reports completion. startDownloadAllEmoticons sends it an intent carrying the emoticon
 * count. onHandleIntent sets needToLoad to two loads per emoticon and queues them, and the shared
 * listener counts finished loads down, calling EmoticonsManager.onDownloadComplete when the count
 * reaches zero.
 */
package com.elrorel.booyah.emoticons;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class EmoticonDownloadService extends IntentService {

    private static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    private static final String EXTRA_LAST_INDEX = "lastIndex";

    private static final String TAG = EmoticonDownloadService.class.getSimpleName();

    /**
     * Loads still outstanding; set in onHandleIntent before the first load is queued, so no
     * callback sees it unset.
     */
    private Integer needToLoad;

    public static void startDownloadAllEmoticons(Context context, int lastIndex) {
        // A null context is ignored and no download starts.
        if (context != null) {
            Intent emoticonService = new Intent(context, EmoticonDownloadService.class);
            emoticonService.setAction(ACTION_DOWNLOAD);
            emoticonService.putExtra(EXTRA_LAST_INDEX, lastIndex);
            context.startService(emoticonService);
        }
    }

    public EmoticonDownloadService() {
        super(TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding interface; work arrives only as start intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                // The extra is the number of emoticons. With 5, positions 0 to 4 are fetched, ten
                // loads in all, since getEmoticonUrl and getEmoticonThumbUrl shift them to files 1
                // to 5.
                int emoticonsCount = intent.getExtras().getInt(EXTRA_LAST_INDEX);
                needToLoad = emoticonsCount * 2;
                for (int i = 0; i < emoticonsCount; i++) {
                    startDownload(EmoticonsManager.getEmoticonUrl(i), loadingListener);
                    startDownload(EmoticonsManager.getEmoticonThumbUrl(i), loadingListener);
                }
            }
        }
    }

    private void startDownload(final String url, ImageLoadingListener loadingListener) {
        // without image view
        ImageLoader imageLoader = ImageLoader.getInstance();

        // loadImage wraps the url in a NonViewAware, so the loader fetches and caches without a
        // view, sized to the configured maximum with the default options.
        imageLoader.loadImage(url, null, null, loadingListener);
    }

    /**
     * One listener shared by every load, so all of them feed the same counter.
     */
    private final ImageLoadingListener loadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            synchronized (EmoticonDownloadService.this) {
                // The completion that takes the count from 1 to 0 is the one that reports; with
                // ten loads, that is the tenth.
                if (--needToLoad == 0) {
                    // After all emoticons are loaded,
                    // we can notify the system, that the module is ready for work
                    EmoticonsManager.onDownloadComplete(EmoticonDownloadService.this);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

}
