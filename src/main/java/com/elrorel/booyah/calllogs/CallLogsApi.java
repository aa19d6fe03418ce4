/*
 * Declares the Retrofit call-log upload: the zip body is posted, and the conference, server,
 * device and app details travel in headers.
 */
package com.elrorel.booyah.calllogs;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface CallLogsApi {

    /**
     * The leading slash resolves the path from the host root, dropping any path in the base URL.
     */
    @POST("/v2/upload/debug")
    @Headers("x-rounds-version: 2.0")
    Call<Void> sendLogs(@Header("X-rounds-app-name") String appName,
                  @Header("x-rounds-device-id") String deviceId,
                  @Header("x-rounds-conference-id") String conferenceId,
                  @Header("X-rounds-media-server-name") String mediaServerName,
                  @Header("x-rounds-app-version") String appVersion,
                  @Header("x-rounds-tag-string") String tagString,
                  @Body RequestBody body);
}
