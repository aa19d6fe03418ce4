/*
 * Retrofit interface for the report collector: one POST of the gzipped body to an absolute path,
 * which replaces any path in the base URL, returning a ReportResponse.
 */
package com.elrorel.booyah.analytics.dispatcher;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface IEventCollectorApi {

    @Headers({"x-rounds-version: 2.0", "Content-Encoding: gzip"})
    @POST("/mobile/v2")
    Call<SingleEventReport.ReportResponse> sendReport(@Body RequestBody body);

}
