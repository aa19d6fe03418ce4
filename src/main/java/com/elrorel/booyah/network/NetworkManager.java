/*
 * Static helpers that ask the platform ConnectivityManager whether a connected active network
 * exists, post a connection-error event on the application bus when none does, and show a
 * connectivity error toast.
 */
package com.elrorel.booyah.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;

public class NetworkManager {

    public static void checkNetworkConnectivity() {
        if (!isConnectedToTheInternet()) {
            BooyahApplication.bus().post(new NetworkEvents.ConnectionErrorEvent());
        }
    }

    public static boolean isConnectedToTheInternet() {
        NetworkInfo networkInfo = ((ConnectivityManager) BooyahApplication
                .context()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network info, as with no network at all, counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNetworkConnectionError(Context context) {
        // Two long toasts are queued back to back, so the message stays up for two toast
        // durations.
        for (int i = 0; i < 2; ++i)
            Toast.makeText(context, context.getString(R.string.b_error_connectivity), Toast.LENGTH_LONG).show();
    }
}
