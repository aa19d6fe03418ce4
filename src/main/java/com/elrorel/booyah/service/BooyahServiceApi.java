/*
 * Binder returned by BooyahService.onBind; each method forwards to the matching package-private
 * service method, so bound clients can toggle foreground and show or remove bubbles.
 */
package com.elrorel.booyah.service;

import android.os.Binder;

public class BooyahServiceApi extends Binder{

    private final BooyahService service;
    BooyahServiceApi(BooyahService service) {
        this.service = service;
    }

    public void stopForeground() {
        service.stopForeground();
    }

    public void startForeground() {
        service.startForeground();
    }

    public void showChatBubbles() {
        service.showChatBubbles();
    }

    public void removeChatBubbles(boolean isImmediate) {
        service.removeChatBubbles(isImmediate);
    }

}
