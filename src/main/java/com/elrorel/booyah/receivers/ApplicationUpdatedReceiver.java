package com.elrorel.booyah.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;

/**
 * Detect when an attempt update the app has finished to report a completed update attempt.
 *
 */
public class ApplicationUpdatedReceiver extends BroadcastReceiver {

    /**
     * Reports one update_finished event for every broadcast received. The intent's action and
     * extras are never read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Dispatcher.report(new AnalyticEvent("update_finished"));
    }
}
