/*
 * Read-only view of a received push message, covering sender, recipient, id, type, payload,
 * timing, lifetime and validity.
 */
package com.elrorel.skeleton.push;

import java.util.Map;

public interface IPushMessage {
    String getCollapseKey();
    Map<String,String> getData();
    String getFrom();
    String getMessageId();
    String getMessageType();
    long getSentTime();
    String getTo();
    int getTtl();
    boolean isValid();
}
