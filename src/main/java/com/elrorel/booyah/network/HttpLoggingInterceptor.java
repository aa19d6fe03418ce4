/*
 * Sits in an OkHttp interceptor chain and renders each call as indented multi-line text: method,
 * URL, headers and body for the request, then success flag, code, headers and body for the
 * response. The request is rendered before the call proceeds and the response after it, and the
 * caller gets the original response back.
 */
package com.elrorel.booyah.network;

import com.elrorel.booyah.utils.Logging;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import org.slf4j.Logger;

public class HttpLoggingInterceptor implements Interceptor {
    private Logger logger = Logging.getLogger(getClass());

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request copiedRequest = originalRequest.newBuilder().build(); // TODO: implement deep copy.
        logRequest(copiedRequest);

        Response originalResponse = chain.proceed(originalRequest);

        Response copiedResponse = originalResponse.newBuilder().build(); // TODO: implement deep copy.
        logResponse(copiedResponse);
        return originalResponse;
    }

    private void logRequest(Request request) throws IOException {
        StringBuilder message = new StringBuilder("\nrequest:\n");
        message.append("\tmethod: ").append(request.method()).append('\n');
        message.append("\turl: ").append(request.url()).append('\n');

        message.append("\theaders:\n");
        // Each header name appears once, and request.header(name) gives only the last value of a
        // repeated header.
        for (String name : request.headers().names()) {
            message.append("\t\t").append(name).append(": ").append(request.header(name)).append('\n');
        }

        // A request without a body leaves the buffer empty, so it renders as an empty "body:"
        // line.
        Buffer buffer = new Buffer();
        // Requests such as GET carry no body.
        if (request.body() != null) {
            request.body().writeTo(buffer);
        }

        message.append("\tbody: ").append(buffer.readUtf8()).append('\n');
    }

    private void logResponse(Response response) throws IOException {
        StringBuilder message = new StringBuilder("\nresponse:\n");
        message.append("\tsuccessful: ").append(response.isSuccessful()).append('\n');
        message.append("\tcode: ").append(response.code()).append('\n');

        message.append("\theaders:\n");
        for (String name : response.headers().names()) {
            message.append("\t\t").append(name).append(": ").append(response.header(name)).append('\n');
        }

        // peekBody copies the body into a separate buffer, so the caller can still read the
        // returned response's body; Long.MAX_VALUE sets no size cap.
        message.append("\tbody: ").append(response.peekBody(Long.MAX_VALUE).string()).append('\n');
    }
}
