/*
 * Stand-in for the Fabric SDK's Kit base class (the Fabric/Crashlytics crash-report SDK can't be
 * had here). A Kit is one service handed to Fabric.with; this one only has a name for the log.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();
}
