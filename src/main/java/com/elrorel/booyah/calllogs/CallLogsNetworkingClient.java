/*
 * Uploads a zipped call log file through a synchronous Retrofit call. The constructor builds an
 * OkHttp client with a timeout interceptor and a Retrofit instance on the given base URL. It also
 * caches the device id, the app name and the manifest version name. sendCallLog then combines
 * these with the file's meta data as request headers. Because execute blocks, sendCallLog must run
 * off the Android main thread.
 */
package com.elrorel.booyah.calllogs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elrorel.booyah.network.TimeoutInterceptor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CallLogsNetworkingClient {

    private CallLogsApi mCallLogsApi;
    private final String mDeviceId;
    private final String mAppName;
    private final String mAppVersion;

    public CallLogsNetworkingClient(Context context, URL callLogEndPoint, String deviceId, String appName) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new TimeoutInterceptor());
        final OkHttpClient client = builder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(client);
        final Retrofit retrofit = retrofitBuilder
                .baseUrl(callLogEndPoint.toString())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mCallLogsApi = retrofit.create(CallLogsApi.class);
        mDeviceId = deviceId;
        mAppName = appName;
        mAppVersion = getManifestAppVersion(context);
    }

    private String getManifestAppVersion(Context context) {
        // If the package lookup fails, the version stays empty, so the version header is sent
        // empty.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public void sendCallLog(CallLogMeta meta, File file) throws IOException {
        // A null argument or a missing file makes the call do nothing, with no exception.
        if (mCallLogsApi != null && meta != null && file != null && file.exists()) {
            final RequestBody body = RequestBody.create(MediaType.parse("application/zip"), file);
            final Call<Void> callLogsCall = mCallLogsApi.sendLogs(mAppName,
                                                                    mDeviceId,
                                                                    meta.getConferenceId(),
                                                                    meta.getMediaServer(),
                                                                    mAppVersion,
                                                                    meta.getTag(),
                                                                    body);

            Response<Void> response = callLogsCall.execute();
            // On a status outside 200-299, the error body is closed to free the connection, then
            // an IOException carrying the status code is thrown.
            if (!response.raw().isSuccessful()) {
                if (response.errorBody() != null) {
                    response.errorBody().close();
                }
                throw new IOException("sending logs to server failsed: " + response.raw().code());
            }
        }
    }
}
