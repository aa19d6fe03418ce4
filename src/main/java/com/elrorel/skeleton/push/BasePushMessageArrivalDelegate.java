/*
 * Decorator base for push message handling: each arrived message is forwarded to the delegate
 * given at construction.
 */
package com.elrorel.skeleton.push;

import java.text.MessageFormat;

public class BasePushMessageArrivalDelegate implements IPushMessageDelegate {
    @SuppressWarnings("unused")
    private static final String TAG = BasePushMessageArrivalDelegate.class.getSimpleName();

    /**
     * Set only in the constructor and may be null.
     */
    private IPushMessageDelegate mDecoratedPushMessageDelegate;

    public BasePushMessageArrivalDelegate(final IPushMessageDelegate toBeDecorated) {
        mDecoratedPushMessageDelegate = toBeDecorated;
    }

    @Override
    public void handleArrivedPushMessage(final IPushMessage pushMessage) {
        MessageFormat.format("From: {0} now calling decorated class", pushMessage.getFrom());
        // A null delegate is allowed, and in that case the message is simply not forwarded.
        if (mDecoratedPushMessageDelegate!= null){
            mDecoratedPushMessageDelegate.handleArrivedPushMessage(pushMessage);
        }
        MessageFormat.format("From: {0} after decorated class been called", pushMessage.getFrom());
    }
}
