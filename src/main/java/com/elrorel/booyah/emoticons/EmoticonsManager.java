/*
 * Keeps the emoticon set in step with a remote metadata file. checkUpdate fetches that file,
 * records the emoticon count and names, and compares its version with the one saved in shared
 * preferences. A newer version clears the image disk cache and starts EmoticonDownloadService,
 * whose completion calls onDownloadComplete to save the version, mark the set ready and post
 * EmoticonsInitCompleteEvent. The URL helpers build paths from the screen density folder, and the
 * list and cached-file lookups return nothing until the set is ready.
 */
package com.elrorel.booyah.emoticons;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.messages.EmoticonMessage;
import com.elrorel.booyah.view.components.EmoticonsRecyclerView;
import com.elrorel.skeleton.application.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EmoticonsManager {

    private static final String TAG = EmoticonsManager.class.getSimpleName();

    // We can disable emoticons module here
    public static final boolean EMOTICONS_ENABLED = true;

    private static final String EMOTICONS_PATH = BooyahApplication.environment().emoticonsEndpoint() + "emoticons/";
    private static final String EMOTICONS_THUMB_PATH = BooyahApplication.environment().emoticonsEndpoint() + "thumbs/";
    private static final String EMOTICON_PREFIX = "emoticon";

    private static final String DEFAULT_DIR_DP = "xhdpi/";
    /**
     * Replaced by the device's density folder when the singleton is first built; URLs made before
     * that use xhdpi/.
     */
    private static String DIR_DP = DEFAULT_DIR_DP;

    private static final String GIF_POSTFIX = ".gif";
    private static final String THUMBNAIL_POSTFIX = ".png";

    private static EmoticonsManager instance;
    private EmoticonsApi httpApi;

    /**
     * False until the current version is confirmed or downloaded; gates getEmoticons and
     * getEmoticonCachedUri.
     */
    private static boolean isReady;
    private int newVersion;
    private int lastIndex;
    private Context context;

    private static final String PREFS_NAME = "emoticonsPrefs";
    private static final String PREF_VERSION = "version";
    private static ArrayList<String> sEmoticonsEventNames;

    /**
     * Lazily created singleton; the context from the first call is the one kept for preferences
     * and for starting the download service.
     */
    public static EmoticonsManager getInstance(Context context) {
        if (instance == null) {
            instance = new EmoticonsManager(context);
        }
        return instance;
    }

    public static class EmoticonsInitCompleteEvent implements EventBus.Event {
    }

    public static List<EmoticonsRecyclerView.Emoticon> getEmoticons(Context context) {
        List<EmoticonsRecyclerView.Emoticon> list = new ArrayList<EmoticonsRecyclerView.Emoticon>();
        if (isReady) {
            // The first entry comes from the no-argument Emoticon constructor, ahead of the
            // downloaded ones, so with lastIndex 3 the list holds four items.
            list.add(new EmoticonsRecyclerView.Emoticon());
            int lastIndex = getInstance(context).lastIndex;
            String name;
            for (int i = 0; i < lastIndex; i++) {
                name = getEventEmoticonName(i);
                list.add(new EmoticonsRecyclerView.Emoticon(name, getEmoticonUrl(i), getEmoticonThumbUrl(i)));
            }
        }
        return list;
    }

    public static String getEventEmoticonName(int position) {
        String name = "";
        // Out-of-range positions, or names not yet received, give an empty name instead of an
        // exception.
        if ((sEmoticonsEventNames != null) && (position >= 0) && (position < sEmoticonsEventNames.size())) {
            name = sEmoticonsEventNames.get(position);
        }
        return name;
    }

    /**
     * Emoticon files are numbered from 1, so the position is shifted by one.
     */
    public static String getEmoticonUrl(int position) {
        return generateEmoticonUrl(position + 1);
    }

    private static String generateEmoticonUrl(int emoticonIndex) {
        return EMOTICONS_PATH + DIR_DP + EMOTICON_PREFIX + emoticonIndex + GIF_POSTFIX;
    }

    public static String getEmoticonThumbUrl(int position) {
        // Same one-based numbering as getEmoticonUrl, but from the thumbs folder as PNG: position
        // 0 on an xhdpi screen ends in thumbs/xhdpi/emoticon1.png.
        return EMOTICONS_THUMB_PATH + DIR_DP + EMOTICON_PREFIX + (position + 1) + THUMBNAIL_POSTFIX;
    }

    public static String getEmoticonUrl(EmoticonMessage msg) {
        // The message's index is used as it is, without the one-position shift that
        // getEmoticonUrl(int) applies.
        int emoticonIndex = msg.getEmoticonIndex();
        return generateEmoticonUrl(emoticonIndex);
    }

    public static Uri getEmoticonCachedUri(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        DiskCache discCache = loader.getDiskCache();
        if (discCache != null) {
            File file = discCache.get(url);
            // A file is returned only when the set is ready and the disk cache still holds it;
            // otherwise callers get null.
            if (isReady && (file != null) && file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    private EmoticonsManager(Context context) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BooyahApplication.environment().emoticonsEndpoint())
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        this.context = context;

        httpApi = retrofit.create(EmoticonsApi.class);

        DIR_DP = getDpiDir(context);
    }

    public void checkUpdate() {
        httpApi.getConfig().enqueue(new Callback<EmoticonsConfig>() {
            @Override
            public void onResponse(Call<EmoticonsConfig> call, Response<EmoticonsConfig> response) {
                // A response without a body changes nothing, just like onFailure, so readiness
                // stays as it was.
                if (response != null && response.body() != null) {
                    newVersion = response.body().version;
                    lastIndex = response.body().lastIndex;
                    // Count and names are taken from every response, before the version check, so
                    // they are current even when no download is needed.
                    sEmoticonsEventNames = response.body().emoticonsEventNames;
                    if (needToUpdate(newVersion)) {
                        // Cleared before the cache is wiped, so no caller is handed files from the
                        // old set while the new one downloads.
                        isReady = false;
                        clearCache();
                        startDownload();
                    } else {
                        isReady = true;
                    }
                }
            }

            @Override
            public void onFailure(Call<EmoticonsConfig> call, Throwable t) {
            }
        });
    }

    private void startDownload() {
        EmoticonDownloadService.startDownloadAllEmoticons(context, lastIndex);
    }

    public static boolean isReady() {
        return isReady;
    }

    public static void onDownloadComplete(Context context) {
        isReady = true;
        updateNewVersion(context);
        BooyahApplication.bus().post(new EmoticonsInitCompleteEvent());
    }

    private static void updateNewVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        EmoticonsManager emoticonsManager = EmoticonsManager.getInstance(context);
        // The version is saved only after the downloads finish, so a download that never completes
        // is repeated on the next checkUpdate.
        sp.edit().putInt(PREF_VERSION, emoticonsManager.newVersion).apply();
    }

    private void clearCache() {
        ImageLoader loader = ImageLoader.getInstance();
        loader.getDiskCache().clear();
    }

    private boolean needToUpdate(int newVersion) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing preference reads as 0, so on a first run any positive remote version, such as
        // 1, triggers a full download, while an equal version skips it.
        int lastVersion = sp.getInt(PREF_VERSION, 0);
        return (newVersion > lastVersion);
    }

    private static String getDpiDir(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;

        // Standard Android densities: 320 gives xhdpi/, 480 or more gives xxhdpi/, 240 gives hdpi/
        // and 160 or less gives mdpi/. Values in between, such as 213 or 400, fall through to the
        // default xhdpi/.
        if (density == DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi/";
        }
        if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi/";
        }
        if (density == DisplayMetrics.DENSITY_HIGH) {
            return "hdpi/";
        }
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi/";
        }
        return DEFAULT_DIR_DP;
    }

    public static class EmoticonsConfig {
        @SerializedName("version")
        public int version;
        @SerializedName("lastIndex")
        public int lastIndex;
        @SerializedName("emoticonsEventNames")
        public ArrayList<String> emoticonsEventNames;
    }

}
