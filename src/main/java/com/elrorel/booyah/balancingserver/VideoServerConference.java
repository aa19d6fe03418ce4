package com.elrorel.booyah.balancingserver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * handles the conference id serialization to json for mibevo server
 **/
public class VideoServerConference {

    /**
     * Gson key "conference". The caller treats a null value as no conference.
     */
    @Expose
    @SerializedName("conference")
    public final String conferenceId;

    public VideoServerConference(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
