/*
 * Immutable host and port pair for a media server that converts to and from a Bundle and a
 * "host:port" string. toString and fromString share that format, so a printed address parses back
 * to an equal one.
 */
package com.elrorel.booyah.balancingserver;

import android.os.Bundle;

/**
 * handles with the mibevo server address (host and port)
 **/
public class MibevoServerAddress {

    private static final String BUNDLE_KEY_PORT = "MIBEVO_SERVER_ADDRESS_PORT";
    private static final String BUNDLE_KEY_HOST = "MIBEVO_SERVER_ADDRESS_HOST";

    /**
     * Placeholder values returned by noMibevoServerAddress; the host is the four-letter text, not
     * a null reference.
     */
    private static final String NO_HOST = "null";
    private static final int NO_PORT = -1;

    public final String host;
    public final int port;

    public MibevoServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public MibevoServerAddress(String host, String port) {
        this.host = host;
        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
        this.port = Integer.parseInt(port);
    }


    public static MibevoServerAddress noMibevoServerAddress() {
        return new MibevoServerAddress(NO_HOST, NO_PORT);
    }

    public String portAsString() {
        return Integer.toString(port, 10);
    }

    public void addToBundle(Bundle bundle) {
        bundle.putString(BUNDLE_KEY_HOST, this.host);
        bundle.putInt(BUNDLE_KEY_PORT, this.port);
    }

    public boolean equals(MibevoServerAddress other) {
        return other != null && other.host.equals(this.host) && other.port == this.port;
    }

    @Override
    public String toString() {
        return this.host + ":" + this.portAsString();
    }

    public static MibevoServerAddress fromBundle(Bundle bundle) {
        String host = bundle.getString(BUNDLE_KEY_HOST, null);
        int port = bundle.getInt(BUNDLE_KEY_PORT, 0);
        // A missing key yields null or the default 0, so a missing host or a missing or zero port
        // returns null rather than a partial address.
        if (host == null || port == 0) {
            return null;
        }

        return new MibevoServerAddress(host, port);
    }

    public static MibevoServerAddress fromString(String hostAndPortString) {
        if (hostAndPortString != null) {
            String[] split = hostAndPortString.split(":");
            if (split != null && split.length == 2) {
                return new MibevoServerAddress(split[0], Integer.parseInt(split[1]));
            }
        }
        return null;
    }
}
