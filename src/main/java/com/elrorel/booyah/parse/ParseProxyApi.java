/*
 * Retrofit description of the proxy's two POST endpoints, register and publish, with the request
 * and response shapes that Gson maps to and from JSON. Field names serve as the JSON keys, so
 * renaming a field changes what is sent or read.
 */
package com.elrorel.booyah.parse;

import com.parse.ParseInstallation;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface ParseProxyApi {

    @POST("register")
    Call<RegisterResponse> register(@Body RegisterRequest request);

    @POST("publish")
    Call<PushResponse> push(@Header("x-booyah-auth") String authToken, @Body PushRequest request);

    class RegisterRequest {
        private final String clientId;
        RegisterRequest(String clientId) {
            this.clientId = clientId;
        }
    }

    class PushRequest {
        private final String pushid;
        private final String type;
        private final String message;
        private final String[] channels;
        private final String conference;
        private final String senderInstallationId;
        PushRequest(String pushid, String conferenceId, String[] channels, String message) {
            this.pushid = pushid;
            // Every push request carries type "joinchat", whatever its message text.
            this.type = "joinchat";
            this.message = message;
            this.channels = channels;
            this.conference = conferenceId;
            // Read from the current Parse installation at the moment the request is built.
            this.senderInstallationId = ParseInstallation.getCurrentInstallation().getString("installationId");
        }
    }

    class PushResponse {
        private String status;
        PushResponse() {}
    }

    class RegisterResponse {
        /**
         * Gson fills this from the lowercase authtoken JSON key; authToken() exposes it.
         */
        private String authtoken;

        RegisterResponse() {}
        public String authToken() {return authtoken;}
    }
}
