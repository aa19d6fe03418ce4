/*
 * Wraps a Retrofit client for the pool manager's REST endpoints and exposes each call as an
 * asynchronous method. Results reach a MibevoServerCallback, the application bus, or only the log.
 * The single instance is created lazily by getInstance, which builds the client once from the
 * environment's endpoint. In each branch, server lookup and forced disconnect end in one callback
 * invocation on failure as well as success, so callers need no separate error path. A failed
 * lookup substitutes the conference manager's fallback address and is reported as an analytics
 * event.
 */
package com.elrorel.booyah.balancingserver;

import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceId;

import org.slf4j.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * takes care of the talking with the mibevo server pool manager (ViPO).
 * We get here the host and port of the mibevo server (mibevo - node) that we should connect to.
 * We talk with REST interface with ViPO, asynchronously, and get the response via the callback.
 * {@link #getMibevoServerFor} will call the function in the callback with the server we should connect to.
 * Also REST commands to check version status, disconnect a user and map branch links to conferences.
 */
public class MibevoServerPoolManager {

    /**
     * Assigned only by getInstance and never cleared by this class.
     */
    private static MibevoServerPoolManager instance;

    private final Logger logger = BooyahApplication.logger(MibevoServerPoolManager.class);
    private final MibevoServerPoolManagerHttpApi httpApi;

    /**
     * Every method is an empty no-op, so a caller subclasses it and overrides only the
     * notification its request produces.
     */
    public static class MibevoServerCallback {
        public void onServerAssigned(MibevoServerAddress address) {
        }

        public void onForceDisconnect() {
        }

        public void onGetConferenceByLink(ConferenceId conferenceId){}
    }

    private MibevoServerPoolManager() {
        String proxyUri = BooyahApplication.environment().mibevoServerPoolManagerEndpoint().toString();
        // Retrofit rejects a base URL without a trailing slash, so one is appended; an endpoint
        // ending in /api becomes /api/.
        if (!proxyUri.endsWith("/")) {
            proxyUri += "/";
        }
        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(proxyUri)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        httpApi = retrofit.create(MibevoServerPoolManagerHttpApi.class);
    }

    /**
     * Asks the pool for the server that hosts the given conference; onServerAssigned is invoked
     * once whichever way the request ends.
     */
    public void getMibevoServerFor(final ConferenceId conferenceIdToJoin, final MibevoServerCallback callback) {
        httpApi.getServerFor(conferenceIdToJoin.getAsString()).enqueue(new Callback<MibevoServerAddress>() {
            @Override
            public void onResponse(Call<MibevoServerAddress> call, Response<MibevoServerAddress> response) {
                if (response.isSuccessful()) {
                    MibevoServerAddress address = response.body();
                    // The callback runs before the success event is reported, and the assigned
                    // address is attached to that event.
                    callback.onServerAssigned(address);
                    Dispatcher.report(new MediaUriEvent("client_comm_join_multi_message_ok", conferenceIdToJoin, address));
                } else {
                    Dispatcher.report(new ConferenceEvent("client_comm_join_multi_message_error", conferenceIdToJoin));
                    logFailToCrashlytics(response, conferenceIdToJoin);
                    // An error status still yields an address, the conference manager's fallback,
                    // after the error event and the error report.
                    callback.onServerAssigned(BooyahApplication.conferenceManager().getFallbackMibevoServerAddress());
                }
            }

            @Override
            public void onFailure(Call<MibevoServerAddress> call, Throwable throwable) {
                logger.error("Failed getting a server for conference {}, using default", conferenceIdToJoin.getAsString(), throwable);
                // Network or conversion failures also fall back, but they are only logged locally
                // instead of being sent to Dispatcher.reportError.
                callback.onServerAssigned(BooyahApplication.conferenceManager().getFallbackMibevoServerAddress());
                Dispatcher.report(new ConferenceEvent("client_comm_join_multi_message_error", conferenceIdToJoin));
            }
        });
    }

    /**
     * Asks the server to drop the current user from the conference; onForceDisconnect fires in
     * every case, so the local disconnect goes ahead even when the server call fails.
     */
    public void forceDisconnect(final ConferenceId conferenceId,
                                final MibevoServerCallback callback){
        httpApi.forceDisconnect(conferenceId.getAsString(),
                                BooyahApplication.userId()).enqueue(new Callback<MibevoServerResponse>() {
            @Override
            public void onResponse(Call<MibevoServerResponse> call, Response<MibevoServerResponse> response) {
                if (!response.isSuccessful()) {
                    logFailToCrashlytics(response, conferenceId);
                }

                callback.onForceDisconnect();
            }

            @Override
            public void onFailure(Call<MibevoServerResponse> call, Throwable throwable) {
                logger.error("Failed to disconnect user: {} from conference: {}. Proceeding anyway",
                        BooyahApplication.userId(), conferenceId.getAsString(), throwable);
                callback.onForceDisconnect();
            }
        });
    }
    
    /**
     * Resolves a link hash to a conference id, delivering ConferenceId.noConference() on an error
     * status, on a transport failure, or when the reply has no conference field.
     */
    public void getConferenceIdByBranchLink(final String conferenceLinkHash, final MibevoServerCallback callback) {
        httpApi.getConferenceIdByBranchLink(conferenceLinkHash).enqueue(new Callback<VideoServerConference>() {
            @Override
            public void onResponse(Call<VideoServerConference> call, Response<VideoServerConference> response) {
                ConferenceId conferenceId = ConferenceId.noConference();
                if (response.isSuccessful()) {
                    VideoServerConference videoServerQuery = response.body();
                    // The field is filled from the "conference" JSON key of VideoServerConference.
                    if (videoServerQuery.conferenceId != null) {
                        conferenceId = ConferenceId.fromString(videoServerQuery.conferenceId);
                    }
                } else {
                    logger.error("Failed to retrieve conferenceId by branch link: {} ", conferenceLinkHash);
                }

                callback.onGetConferenceByLink(conferenceId);
            }

            @Override
            public void onFailure(Call<VideoServerConference> call, Throwable throwable) {
                logger.error("Failed to retrieve conferenceId by branch link: {} ", conferenceLinkHash, throwable);

                callback.onGetConferenceByLink(ConferenceId.noConference());
            }
        });
    }

    /**
     * Fire-and-forget: there is no callback, and a failed save is only logged or reported, never
     * retried.
     */
    public void saveConferenceIdForBranchLink(final ConferenceId conferenceId, final String conferenceLinkHash) {
        httpApi.saveConferenceIdForBranchLink(conferenceId.getAsString(), conferenceLinkHash).enqueue(new Callback<MibevoServerResponse>() {
            @Override
            public void onResponse(Call<MibevoServerResponse> call, Response<MibevoServerResponse> response) {
                if (!response.isSuccessful()) {
                    logLinkFailToCrashlytics(response, conferenceId, conferenceLinkHash);
                }
            }

            @Override
            public void onFailure(Call<MibevoServerResponse> call, Throwable throwable) {
                logger.error("Failed to save conference ({}) for link ({}). Proceeding anyway", conferenceId.getAsString(), conferenceLinkHash, throwable);
            }
        });

    }

    /**
     * The result goes to the application bus as a VersionStatusChangeEvent; an error status or a
     * failure posts Unknown, so subscribers get exactly one event per call.
     */
    public void checkVersionStatus() {
        httpApi.checkVersion(new VersionStatus.Request()).enqueue(new Callback<VersionStatus.Response>() {
            @Override
            public void onResponse(Call<VersionStatus.Response> call, Response<VersionStatus.Response> response) {
                final VersionStatus.VersionStatusChangeEvent event;
                if (response.isSuccessful()) {
                    VersionStatus.Response versionStatusResponse = response.body();
                    event = new VersionStatus.VersionStatusChangeEvent(versionStatusResponse.getUpgrade());
                } else {
                    event = new VersionStatus.VersionStatusChangeEvent(VersionStatus.ShouldUpgrade.Unknown);
                }

                BooyahApplication.bus().post(event);
            }

            @Override
            public void onFailure(Call<VersionStatus.Response> call, Throwable throwable) {
                BooyahApplication.bus().post(new VersionStatus.VersionStatusChangeEvent(VersionStatus.ShouldUpgrade.Unknown));
            }
        });
    }

    /**
     * Synchronized so that two threads calling it first cannot each build their own client.
     */
    public synchronized static MibevoServerPoolManager getInstance() {
        if (instance == null) {
            instance = new MibevoServerPoolManager();
        }

        return instance;
    }

    /**
     * Builds one message from the status, conference id and error body and sends it to both the
     * log and Dispatcher.reportError. The "Error body: " label is appended before the body is
     * read, so if reading throws, the message ends at the label and is still reported.
     */
    private void logFailToCrashlytics(Response<?> response, ConferenceId conferenceId) {
        StringBuilder message = new StringBuilder("Got bad response from the the server. ");
        message.append("Status: ").append(response.code());
        message.append("Conference Id: ").append(conferenceId.getAsString());
        try {
            message.append("Error body: ").append(response.errorBody().string());
        } catch (Exception ignored) {
        }

        Throwable error = new RuntimeException(message.toString());
        logger.error("Got bad response from the server", error);
        Dispatcher.reportError(error);
    }

    /**
     * Same as logFailToCrashlytics with the link hash added; used for failed link saves.
     */
    private void logLinkFailToCrashlytics(Response<?> response, ConferenceId conferenceId, String conferenceLinkHash) {
        StringBuilder message = new StringBuilder("Got bad response from the the server. ");
        message.append("Status: ").append(response.code());
        message.append("Link: ").append(conferenceLinkHash);
        message.append("Conference Id: ").append(conferenceId.getAsString());
        try {
            message.append("Error body: ").append(response.errorBody().string());
        } catch (Exception ignored) {
        }

        Throwable error = new RuntimeException(message.toString());
        logger.error("Got bad response from the server", error);
        Dispatcher.reportError(error);
    }

}
