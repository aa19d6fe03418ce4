/*
 * Immutable Gson-mapped result of pool manager calls, holding the JSON success flag and error
 * message.
 */
package com.elrorel.booyah.balancingserver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MibevoServerResponse {

    @SerializedName("success")
    @Expose
    public final Boolean success;
    @SerializedName("error")
    @Expose
    public final String error;

    public MibevoServerResponse(Boolean success, String error) {
        this.success = success;
        this.error = error;
    }
}
