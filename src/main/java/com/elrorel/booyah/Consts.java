/*
 * Holds string constants shared across the app. Most are key names that a writer and a reader must
 * both use to pass or store the same value, so changing a value breaks the match between them.
 */
package com.elrorel.booyah;

/**
 * Class with Unique Consts
 */
public class Consts {

    /**
     * Escaped UTF-16 surrogate pairs keep the source ASCII while the string holds characters
     * outside the Basic Multilingual Plane.
     */
    public static final String BOOYAH_MESSAGE_ICONS = "\uD83C\uDF89\uD83C\uDFA5";

    /* Commonly used extra key constants */
    public static final String EXTRA_CONFERENCE_HOST = "CONFERENCE_HOST";
    public static final String EXTRA_CONFERENCE_PORT = "CONFERENCE_PORT";
    public static final String EXTRA_CONFERENCE_ID = "CONFERENCE_ID";

    public static final String EXTRA_MEDIA_TYPE_ID = "MEDIA_TYPE_ID";


    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_OPEN_FRONT_CAMERA = "EXTRA_OPEN_FRONT_CAMERA";

    public static final String EXTRA_REMOTE_PARTICIPANT_ID = "REMOTE_PARTICIPANT_ID";
    public static final String EXTRA_REMOTE_SOURCE_ON = "REMOTE_SOURCE_ON";

    public static final String EXTRA_USING_BACK_CAMERA = "USING_BACK_CAMERA";
    public static final String STANDARD_VOLUME = "STANDARD_VOLUME";

    /**
     * The stored or passed data is matched by this string, not by the field name.
     */
    public static final String HAS_SEEN_FIRST_TIME_LINK_CREATION = "has_seen_first_time_link_creation";

    /**
     * Indicates last conference is being recreated
     */
    public static final String RECREATING_LAST_CONFERENCE = "recreating_last_conference";
}
