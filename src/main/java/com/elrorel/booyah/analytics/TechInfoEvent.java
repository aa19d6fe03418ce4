/*
 * Free-form technical event whose name gets the "techinfo_" prefix, so "call_drop" becomes
 * "techinfo_call_drop". Its payload is a mutable map filled through chainable put methods, plus an
 * optional conference id.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.ConferenceId;

import java.util.HashMap;
import java.util.Map;

public class TechInfoEvent extends Event {

    private static final String EVENT_NAME_PREFIX = "techinfo_";

    @SerializedName("conference_id")
    private String conferenceId;
    /**
     * Its JSON key comes from the field name through Gson's naming, and values are written by
     * their runtime type. A later put with the same tag overwrites the earlier value.
     */
    private Map<String, Object> data = new HashMap<>();

    public TechInfoEvent(String eventName) {
        super(EVENT_NAME_PREFIX + eventName);
    }

    public TechInfoEvent(String eventName, Map<String, Object> info) {
        this(eventName);
        put(info);
    }

    public TechInfoEvent put(ConferenceId conferenceId) {
        // The id must not be null, because it is dereferenced here. Calling this again replaces
        // the earlier id.
        this.conferenceId = conferenceId.getAsString();

        return this;
    }

    public TechInfoEvent put(Map<String,Object> info) {
        // A null map throws NullPointerException from HashMap.putAll.
        this.data.putAll(info);

        return this;
    }

    public TechInfoEvent put(String tag, Object data) {
        this.data.put(tag, data);

        return this;
    }

}
