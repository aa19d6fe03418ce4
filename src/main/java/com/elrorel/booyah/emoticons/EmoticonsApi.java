/*
 * Retrofit endpoint that fetches meta.json, relative to the emoticons base URL, as an
 * EmoticonsConfig.
 */
package com.elrorel.booyah.emoticons;

import retrofit2.Call;
import retrofit2.http.GET;

public interface EmoticonsApi {

    @GET("meta.json")
    Call<EmoticonsManager.EmoticonsConfig> getConfig();

}
