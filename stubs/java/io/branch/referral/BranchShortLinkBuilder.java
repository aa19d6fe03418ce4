/*
 * Stand-in for the Branch deep-link SDK's short-link builder (the SDK's servers can't be had
 * here). generateShortUrl makes a link Branch.LINK_BASE_URL + <id>, with a random <id> not used by
 * any earlier link, keeps the link's params on this device (see Branch), and answers the listener
 * on the main thread.
 */
package io.branch.referral;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class BranchShortLinkBuilder {

    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int ID_LENGTH = 11;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final JSONObject mParams = new JSONObject();

    public BranchShortLinkBuilder(Context context) {
        mContext = context.getApplicationContext();
    }

    public BranchShortLinkBuilder addParameters(String key, String value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void generateShortUrl(final Branch.BranchLinkCreateListener callback) {
        final String url;
        synchronized (BranchShortLinkBuilder.class) {
            String id;
            do {
                StringBuilder builder = new StringBuilder(ID_LENGTH);
                for (int i = 0; i < ID_LENGTH; i++) {
                    builder.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
                }
                id = builder.toString();
            } while (Branch.findLink(mContext, id) != null);
            Branch.prefs(mContext).edit().putString(Branch.KEY_LINK_PREFIX + id, mParams.toString()).commit();
            url = Branch.LINK_BASE_URL + id;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLinkCreate(url, null);
                }
            });
        }
    }
}
