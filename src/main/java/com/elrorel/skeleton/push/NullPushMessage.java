/*
 * Null-object push message whose getters all return an empty string, an empty map or zero, and
 * whose isValid returns false, so callers can test validity instead of checking for null.
 */
package com.elrorel.skeleton.push;

import java.util.Collections;
import java.util.Map;

public class NullPushMessage implements IPushMessage {
    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String getCollapseKey() {
        return "";
    }

    @Override
    public Map<String, String> getData() {
        // The returned map is immutable, so callers cannot add entries to it.
        return Collections.emptyMap();
    }

    @Override
    public String getFrom() {
        return "";
    }

    @Override
    public String getMessageId() {
        return "";
    }

    @Override
    public String getMessageType() {
        return "";
    }

    @Override
    public long getSentTime() {
        return 0;
    }

    @Override
    public String getTo() {
        return "";
    }

    @Override
    public int getTtl() {
        return 0;
    }
}
