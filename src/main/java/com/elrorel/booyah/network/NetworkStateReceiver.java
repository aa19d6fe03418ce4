/*
 * Turns connectivity broadcasts into NetworkChangedEvent posts on the application bus. Connected
 * states are skipped when they match the last reported network, compared by text form. Every
 * disconnected state is posted, and the static last-reported value links successive broadcasts.
 */
package com.elrorel.booyah.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrorel.booyah.application.BooyahApplication;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares it; null until the first post.
     */
    private static NetworkInfo lastNetworkInfoReported = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            if (!wasEventAlreadyReported(networkInfo))
                postNetworkChangedEvent(networkInfo, true);
        } else {
            // Disconnects are never deduplicated, and the stored value may become null, so the
            // next connection is reported.
            postNetworkChangedEvent(networkInfo, false);
        }
    }

    private void postNetworkChangedEvent(NetworkInfo networkInfo, boolean isConnected) {
        BooyahApplication.bus().post(new NetworkEvents.NetworkChangedEvent(isConnected));
        lastNetworkInfoReported = networkInfo;
    }

    /**
     * Compares toString() output, so two infos match only when their whole text forms are equal.
     */
    private boolean wasEventAlreadyReported(NetworkInfo currNetworkInfo) {
        return lastNetworkInfoReported != null
               && currNetworkInfo != null
               && lastNetworkInfoReported.toString().equals(currNetworkInfo.toString());
    }
}
