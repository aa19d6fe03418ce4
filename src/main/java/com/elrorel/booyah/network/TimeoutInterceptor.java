/*
 * Retries an OkHttp call while it throws IOException or returns a non-2xx response, up to a fixed
 * number of attempts, and pauses after each received response. With the defaults of 3 and 200 ms,
 * three 500 responses give three calls and about 600 ms of sleep, and the third response is
 * returned.
 */
package com.elrorel.booyah.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TimeoutInterceptor implements Interceptor {

    private static final int DEFAULT_SLEEP_TIME_MILLIS = 200;
    private static final int DEFAULT_MAX_RETRIES = 3;

    private final int MAX_RETRIES;
    private final int SLEEP_TIME_MILLIS;

    public TimeoutInterceptor(int maxRetries, int sleepTimeInMillis) {
        MAX_RETRIES = maxRetries;
        SLEEP_TIME_MILLIS = sleepTimeInMillis;
    }

    public TimeoutInterceptor() {
        this(DEFAULT_MAX_RETRIES, DEFAULT_SLEEP_TIME_MILLIS);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        boolean doRetry = true;
        int attempts = 0;

        IOException finalException = null;
        Response lastResponse = null;

        // attempts grows only when doRetry stays true, so a success ends the loop without being
        // counted.
        while (doRetry && attempts < MAX_RETRIES) {
            try {
                if (lastResponse != null) {
                    // The earlier unsuccessful response is closed before the next call so its
                    // connection is released.
                    lastResponse.close();
                }
                lastResponse = chain.proceed(request);
                doRetry = !lastResponse.isSuccessful();
                try {
                    // This pause also runs after a successful response.
                    Thread.sleep(SLEEP_TIME_MILLIS);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } catch (IOException e) {
                finalException = e;
                // retry
            } finally {
                if (doRetry)
                    attempts++;
            }
        }

        // The latest IOException is thrown only when attempts ran out and some attempt threw.
        // Otherwise the last response is returned, which is null when MAX_RETRIES is zero or less.
        if (attempts >= MAX_RETRIES && finalException != null) {
            throw finalException;
        }
        return lastResponse;
    }
}
