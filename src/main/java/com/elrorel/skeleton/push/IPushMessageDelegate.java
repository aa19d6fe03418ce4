/*
 * Callback contract for code that handles a push message once it arrives.
 */
package com.elrorel.skeleton.push;

public interface IPushMessageDelegate {
    void handleArrivedPushMessage(final IPushMessage pushMessage) ;
}
