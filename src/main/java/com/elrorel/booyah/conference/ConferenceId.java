package com.elrorel.booyah.conference;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.parse.ParsePushManager;
import com.elrorel.booyah.utils.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Each and every conference has a unique ID. This class represents it.
 */
public abstract class ConferenceId {

    /**
     * Prefix of a per-id flag that cacheConferenceUrl sets to true. While the flag is false,
     * generateUrlIfNeeded fetches again even if a cached URL exists.
     */
    private static final String URL_RENEWED_KEY_PREFIX = "URL_RENEWED_KEY_";

    /**
     * DataCache key for the single stored unused conference id. The same id is reused across
     * launches until setUnusedConferenceId overwrites it.
     */
    private static final String UNUSED_CONFERENCE_ID_CACHE_KEY = "UNUSED_CONFERENCE_ID_CACHE_KEY";

    /**
     * NullConferenceId writes this string out, and fromString maps it back to a NullConferenceId.
     * This lets "no conference" survive a trip through an Intent or Bundle.
     */
    private static final String NO_CONFERENCE_VALUE = "null";

    /**
     * The same key is used by the add* writers and the from* readers, so they must stay in step.
     */
    private static final String EXTRA_KEY = "CONFERENCE_ID";
    /**
     * Whether or not this is a valid and usable conference ID.
     *
     * @return true if this is a valid conference ID, or false if its not.
     */
    public abstract boolean isValid();

    protected abstract ConferenceShareUrl getUrlFromCache();

    public abstract void cacheConferenceUrl(String url);

    /**
     * Get the string way of this conference id.
     *
     * @return the string representation of this conference id.
     */
    public abstract String getAsString();

    public abstract ConferenceShareUrl getUrl();

    public abstract void fetchUrl();

    public abstract void blockOnUrl();

    /**
     * Check if this conference ID is equal to some other conference ID.
     *
     * @param other
     *            another conference ID to be compared with this one.
     * @return true if this conference ID is equal to another, false otherwise.
     */
    public abstract boolean equals(ConferenceId other);

    public abstract boolean equals(String other);

    public void addToIntent(Intent intent) {
        intent.putExtra(EXTRA_KEY, getAsString());
    }

    public void addToBundle(Bundle bundle) {
        bundle.putString(EXTRA_KEY, getAsString());
    }

    @Override
    public String toString() {
        return "[Conference " + getAsString() + "]";
    }

    /**
     * A null conference is never equal, even when this is a NullConferenceId.
     */
    public boolean equals(Conference conference) {
        return conference != null && equals(conference.getId());
    }

    /**
     * Holds one ConcreteConferenceId per id string, so repeated lookups return the same instance.
     * Entries are never removed, and access goes through the synchronized getCachedConferenceId.
     */
    private static Map<String, ConferenceId> conferenceIdObjects = new HashMap<String, ConferenceId>();

    /**
     * Instantiate a new NullConferenceId instance. This instance represents an ID that is not valid.
     *
     * @return the new NullConferenceId instance.
     */
    public static ConferenceId noConference() {
        // Every call returns a new instance, so compare results with equals, not ==.
        return new NullConferenceId();
    }

    /**
     * Instantiate a new conference id from a string way of representing it. If the ID instance already exists then its returned
     * otherwise the ID is instantiated and then saved and returned.
     *
     * If null or an invalid conference ID string is passed.. a NullConferenceId instance is returned that represents an invalid
     * ID
     *
     * @param id
     *            the id string that represents the conference id.
     * @return the conference id instance that represents the requested id.
     */
    public static ConferenceId fromString(String id) {
        // This is the result for null input, for "null", and for any string that UUID.fromString
        // rejects.
        ConferenceId conferenceId = new NullConferenceId();
        if (id != null && !NO_CONFERENCE_VALUE.equals(id) && verifyValidUUID(id)) {
            // The active conference's own instance takes priority over the cache for the same id
            // string.
            ConferenceManager conferenceManager = BooyahApplication.conferenceManager();
            //use existing ConferenceID instead of creating a new one when it is allowed
            if (conferenceManager.hasActiveConference() && conferenceManager.getActiveConference().getId().equals(id)) {
                conferenceId = conferenceManager.getActiveConference().getId();
            } else {
                conferenceId = getCachedConferenceId(id);
            }
        }
        return conferenceId;
    }

    /**
     * Synchronized so that two threads asking for the same new id share one instance.
     */
    private static synchronized ConferenceId getCachedConferenceId(String id) {
        ConferenceId conferenceId = conferenceIdObjects.get(id);
        if (conferenceId == null) {
            conferenceId = new ConcreteConferenceId(id);
            conferenceIdObjects.put(id, conferenceId);
        }
        return conferenceId;
    }

    /**
     * Only the UUID format is checked. A rejected id is logged, not thrown.
     */
    private static boolean verifyValidUUID(String id) {
        try {
            UUID.fromString(id);
            return true;
        }
        catch (IllegalArgumentException ex) {
            Logging.error(ConferenceId.class,"conferenceID was not a valid UUID");
            return false;
        }
    }

    /**
     * A missing intent, a missing extra, or a null extra all give a NullConferenceId.
     */
    public static ConferenceId fromIntent(Intent intent) {
        String id = null;
        if (intent != null && intent.hasExtra(EXTRA_KEY)) {
            id = intent.getStringExtra(EXTRA_KEY);
        }
        return id == null ? new NullConferenceId() : fromString(id);
    }

    public static ConferenceId fromBundle(Bundle bundle) {
        String id = null;
        if (bundle != null) {
            id = bundle.getString(EXTRA_KEY, null);
        }
        return id == null ? new NullConferenceId() : fromString(id);
    }

    /**
     * Either path runs setupConferenceId, which fetches the URL if needed and subscribes to the
     * push channel.
     */
    public static void generateUnusedConferenceIdIfNeeded() {
        String unusedConferenceId = DataCache.getString(BooyahApplication.context(), UNUSED_CONFERENCE_ID_CACHE_KEY);
        if (unusedConferenceId == null) {
            setUnusedConferenceId();
        }
        else {
            setupConferenceId(unusedConferenceId);
        }
    }

    /**
     * Starts a non-blocking fetch when there is no cached URL or the cached one was never marked
     * renewed. blockOnUrl waits for that fetch.
     */
    private static void generateUrlIfNeeded(ConferenceId conferenceId) {
        ConferenceShareUrl url = conferenceId.getUrlFromCache();
        Boolean isRenewed = DataCache.getBoolean(BooyahApplication.context(), URL_RENEWED_KEY_PREFIX + conferenceId.getAsString());
        if (url == null || !isRenewed){
            conferenceId.fetchUrl();
        }
    }

    /**
     * Always replaces any stored unused id with a new random UUID.
     */
    public static ConferenceId setUnusedConferenceId() {
        String newUDID = UUID.randomUUID().toString();
        DataCache.putString(BooyahApplication.context(), UNUSED_CONFERENCE_ID_CACHE_KEY, newUDID);
        return setupConferenceId(newUDID);
    }

    private static ConferenceId setupConferenceId(String newUDID) {
        ConferenceId conferenceId = fromString(newUDID);
        generateUrlIfNeeded(conferenceId);
        ParsePushManager.subscribeToChannel(conferenceId);
        return conferenceId;
    }

    /**
     * Unlike generateUnusedConferenceIdIfNeeded, the stored-id path here does not subscribe to the
     * push channel.
     */
    public static ConferenceId getUnusedConferenceId() {
        String unusedConferenceId = DataCache.getString(BooyahApplication.context(), UNUSED_CONFERENCE_ID_CACHE_KEY);
        ConferenceId conferenceId;
        if (unusedConferenceId != null) {
            conferenceId = fromString(unusedConferenceId);
            generateUrlIfNeeded(conferenceId);
        }
        else {
            conferenceId = setUnusedConferenceId();
        }
        return conferenceId;
    }

    /**
     * Returns null when no URL is available. It may start URL fetches as a side effect of
     * getUnusedConferenceId.
     */
    public static String getUnusedConferenceUrl(){
        return (getUnusedConferenceId() == null || getUnusedConferenceId().getUrl() == null) ? null : getUnusedConferenceId().getUrl().getUrl();
    }

    /**
     *
     * @return true if a valid Branch URL was found on the local device and false otherwise. Note, it's not a guarantee that it's
     *         correct for all cases but simply indicates that we found something.
     */
    public static boolean hasValidSelfConferenceUrl() {
        return !TextUtils.isEmpty(getUnusedConferenceUrl());
    }

    /**
     * Represents a conference ID that is not valid for usage since its either null or some non valid string and hence isn't
     * legitimate ID
     */
    private static final class NullConferenceId extends ConferenceId {
        @Override
        public final boolean isValid() {
            return false;
        }

        @Override
        public final String getAsString() {
            return NO_CONFERENCE_VALUE;
        }

        @Override
        public final ConferenceShareUrl getUrl() {
            return null;
        }

        @Override
        public final void fetchUrl() {}

        @Override
        public final void blockOnUrl() {}

        @Override
        protected final ConferenceShareUrl getUrlFromCache() {
            return null;
        }

        @Override
        public final void cacheConferenceUrl(String url) {}

        @Override
        public final boolean equals(ConferenceId other) {
            // A null argument counts as equal, so a missing id matches "no conference".
            return other == null || other instanceof NullConferenceId;
        }

        @Override
        public final boolean equals(String other) {
            return NO_CONFERENCE_VALUE.equals(other);
        }
    }

    private static final class ConcreteConferenceId extends ConferenceId {

        private String id;
        /**
         * Set by fetchUrl. blockOnUrl needs an earlier fetchUrl on the same instance.
         */
        private ConferenceShareUrlFuture fetchUrlFuture;
        private ConferenceShareUrl url;

        private ConcreteConferenceId(String id) {
            this.id = id;
        }

        @Override
        protected final ConferenceShareUrl getUrlFromCache() {
            // This key prefix must match the one in cacheConferenceUrl.
            String url = DataCache.getString(BooyahApplication.context(), "BRANCH_URL_KEY_PREFIX_" + id);
            return url == null ? null : ConferenceShareUrl.buildWithUrl(url);
        }

        @Override
        public final void cacheConferenceUrl(String url) {
            DataCache.putString(BooyahApplication.context(), "BRANCH_URL_KEY_PREFIX_" + id, url);
            // Marks the id as renewed, so generateUrlIfNeeded stops fetching it again.
            DataCache.putBoolean(BooyahApplication.context(), URL_RENEWED_KEY_PREFIX + id, true);
        }

        @Override
        public final void fetchUrl() {
            fetchUrlFuture = new ConferenceShareUrlFuture(this);
        }

        @Override
        public final void blockOnUrl() {
            try {
                // Blocks the calling thread. An interruption or a failed fetch is rethrown
                // unchecked.
                url = fetchUrlFuture.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("This should never happen!", e);
            }
        }

        @Override
        public final boolean isValid() {
            return true;
        }

        @Override
        public final String getAsString() {
            return id;
        }

        @Override
        public final ConferenceShareUrl getUrl() {
            //if no url was fetched return the url from the cache
            if (url != null) {
                return url;
            }
            return getUrlFromCache();
        }

        @Override
        public final boolean equals(ConferenceId other) {
            // Only another ConcreteConferenceId with the same string is equal. A NullConferenceId
            // never is.
            return other != null && other instanceof ConcreteConferenceId && equals(((ConcreteConferenceId) other).id);
        }

        @Override
        public final boolean equals(String other) {
            // The comparison is exact and case-sensitive, so the same UUID written in different
            // letter case does not match.
            return id.equals(other);
        }
    }
}
