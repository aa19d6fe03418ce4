/*
 * Declares the Retrofit POST that sends a gzipped events batch, with fixed version and encoding
 * headers.
 */
package com.elrorel.skeleton.dispatcher;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IEventCollectorApi {
    @Headers({
            "x-rounds-version: 2.0",
            "Content-Encoding: gzip"
    })
    @POST("/mobile/v2")
    Call<ReportResponse> sendReport(@Body RequestBody jsonBody);
}
