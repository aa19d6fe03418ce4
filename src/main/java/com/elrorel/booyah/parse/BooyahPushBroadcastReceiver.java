/*
 * Handles incoming Parse pushes by parsing the raw push data into a PushMessage.
 * Join-your-conference pushes that carry an id are reported as received, and only valid messages
 * go on to the base receiver. When the base class asks for a notification, the data is swapped for
 * its localized JSON. This class then styles the notification, posts it under one fixed id and
 * returns null.
 */
package com.elrorel.booyah.parse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.parse.ParsePushBroadcastReceiver;
import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.comm.PushEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceId;

public class BooyahPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * With one fixed id, each new notification replaces the previous one, and clearNotifications
     * cancels whichever is showing.
     */
    private static final int NOTIFICATIONS_ID = 1123580666;

    private NotificationManager notificationManager;

    public static void clearNotifications() {
        ((NotificationManager) BooyahApplication.context().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATIONS_ID);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Set lazily here; getNotification uses it, so it depends on this method having run first.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) BooyahApplication
                    .context()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        PushMessage pushMessage = PushMessage.create(intent.getStringExtra(KEY_PUSH_DATA));

        if (pushMessage != null && pushMessage instanceof PushMessage.JoinYourConference) {
            String id = pushMessage.getId();
            if (id != null) {
                PushMessage.JoinYourConference joinYourConference = (PushMessage.JoinYourConference)pushMessage;
                ConferenceId conferenceId = joinYourConference.getConferenceId();
                Dispatcher.report(new PushEvent.Received(id, conferenceId));
            }
        }

        // Unparseable or invalid pushes stop here, and the base class gets nothing to build a
        // notification from.
        if (pushMessage != null && pushMessage.isValid()) {
            pushMessage.addToIntent(intent);
            super.onPushReceive(context, intent);
        }
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        replaceParsePushWithLocalizedPush(intent);

        Notification notification = super.getNotification(context, intent);

        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.priority = Notification.PRIORITY_HIGH;
        notification.sound = uriForSound(context);
        // Parsed again from the intent, which now holds the localized data and whatever
        // addToIntent added.
        PushMessage pushMessage = PushMessage.create(intent);

        if (pushMessage != null && pushMessage.isValid()) {
            pushMessage.updateNotification(notification, context);
            notificationManager.notify(NOTIFICATIONS_ID, notification);
        }

        // The notification was already posted above, so returning null keeps the base class from
        // showing a second copy.
        return null;
    }

    private void replaceParsePushWithLocalizedPush(Intent intent) {
        String parseData = intent.getStringExtra(KEY_PUSH_DATA);

        PushMessage pushMessage = PushMessage.create(parseData);
        parseData = pushMessage.toJson();

        intent.putExtra(KEY_PUSH_DATA, parseData);
    }

    private Uri uriForSound(Context context) {
        // Builds an android.resource URI that points at the bundled raw sound by its resource id.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.woohoo);
    }
}
