/*
 * Singleton Retrofit client for a push proxy, with its base URL taken from the application
 * environment. init must run before register or push, because both reach the instance through the
 * static field. A successful register stores the auth token that each push then sends in a header.
 * push reports an error at once while no token is stored. Results reach callers only through
 * ProxyCallback, from Retrofit's asynchronous enqueue.
 */
package com.elrorel.booyah.parse;

import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceId;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ParseProxy {

    private static ParseProxy instance = null;

    /**
     * Read once when the class loads, so the application environment must be ready before the
     * first use.
     */
    private static final String PROXY_ENDPOINT = BooyahApplication.environment().parseProxyEndpoint().toString();

    private final ParseProxyApi proxyApi;
    private String authToken;

    private ParseProxy() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PROXY_ENDPOINT)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        proxyApi = retrofit.create(ParseProxyApi.class);
    }

    static void init() {
        instance = new ParseProxy();
    }

    static void register(final String uuid, final ProxyCallback callback) {
        ParseProxyApi.RegisterRequest request = new ParseProxyApi.RegisterRequest(uuid);
        instance.proxyApi.register(request).enqueue(new Callback<ParseProxyApi.RegisterResponse>() {
            @Override
            public final void onResponse(Call<ParseProxyApi.RegisterResponse> call, Response<ParseProxyApi.RegisterResponse> response) {
                // Any 2xx status counts as success, and the token is then read from the parsed
                // body.
                if (response.raw().isSuccessful()) {
                    instance.authToken = response.body().authToken();
                    callback.onSuccess();
                } else {
                    // This fallback text stays if reading the error body throws.
                    String body = "unknown";
                    try {
                        body = response.errorBody().string();
                    } catch (IOException e) {}
                    callback.onError(new Exception("Fail to register. Status code: " + response.raw().code() + ", Body: " + body));
                }
            }

            @Override
            public final void onFailure(Call<ParseProxyApi.RegisterResponse> call, Throwable error) {
                callback.onError(error);
            }
        });
    }

    static void push(String pushId,
                     ConferenceId conferenceId,
                     String channel,
                     String message,
                     ProxyCallback callback) {

        // Convenience overload that wraps the single channel in a one-element array and passes the
        // conference id as a string.
        push(pushId, conferenceId.getAsString(), new String[]{channel}, message, callback);
    }

    static void push(String pushId,
                     String conferenceId,
                     String[] channels,
                     String message,
                     final ProxyCallback callback) {

        // No request is sent without a token, for example before register succeeds or after it
        // failed.
        if (instance.authToken == null) {
            callback.onError(new Exception("no auth token for the proxy"));
        } else {
            ParseProxyApi.PushRequest request = new ParseProxyApi.PushRequest(pushId, conferenceId, channels, message);
            instance.proxyApi.push(instance.authToken, request).enqueue(new Callback<ParseProxyApi.PushResponse>() {
                @Override
                public final void onResponse(Call<ParseProxyApi.PushResponse> call, Response<ParseProxyApi.PushResponse> response) {
                    if (response.raw().isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        String body = "unknown";
                        try {
                            body = response.errorBody().string();
                        } catch (IOException e) {}
                        callback.onError(new Exception("Fail to register. Status code: " + response.raw().code() + ", Body: " + body));
                    }
                }

                @Override
                public final void onFailure(Call<ParseProxyApi.PushResponse> call, Throwable error) {
                    // Transport failures such as no connection or a timeout arrive here rather
                    // than in onResponse, and are passed through unchanged.
                    callback.onError(error);
                }
            });
        }
    }

    interface ProxyCallback {
        void onSuccess();
        void onError(Throwable error);
    }
}
