package com.elrorel.booyah.network;

import com.elrorel.skeleton.application.EventBus;

/**
 * EventBus events about the device's network. NetworkChangedEvent is posted by
 * NetworkStateReceiver on every connectivity change; ConnectionErrorEvent is posted by
 * NetworkManager.checkNetworkConnectivity when there is no connection.
 */
public class NetworkEvents {

    public static class NetworkChangedEvent implements EventBus.Event {

        private final boolean isConnected;

        public NetworkChangedEvent(boolean isConnected) {
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }

    public static class ConnectionErrorEvent implements EventBus.Event {

        public ConnectionErrorEvent() {
        }
    }
}
