/*
 * Retrofit interface that fetches config.json relative to the caller's base URL, with Gson mapping
 * the windowInviteEnabled key onto a boolean field.
 */
package com.elrorel.booyah.service;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BooyahRemoteConfigApi {
    @GET("config.json")
    Call<BooyahRemoteConfig> getConfig();

    class BooyahRemoteConfig {
        @SerializedName("windowInviteEnabled")
        public boolean windowInviteEnabled;
    }
}
