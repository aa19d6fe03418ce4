/*
 * Handles a received broadcast by only reading the stored invite-enabled flag; no service is
 * started here.
 */
package com.elrorel.booyah.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundInviteService.isEnabled(context);
    }
}
