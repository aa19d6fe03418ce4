/*
 * Declares the Retrofit endpoints of the server pool manager: look up a server address for a
 * conference, map conference ids to and from link hashes, check the app version, and remove a
 * participant from a conference. Each method returns an unexecuted Retrofit Call, which the caller
 * must enqueue or execute.
 */
package com.elrorel.booyah.balancingserver;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Performs API calls to the Mibevo Server Pool Manager.
 */
public interface MibevoServerPoolManagerHttpApi {
    @GET("conferences/{conferenceId}")
    Call<MibevoServerAddress> getServerFor(@Path("conferenceId") String conferenceId);

    /**
     * Uses the same path as getServerFor and adds the given server id as the manual_server_id
     * query parameter.
     */
    @GET("conferences/{conferenceId}")
    Call<MibevoServerAddress> getDebugServerFor(@Path("conferenceId") String conferenceId,
                                             @Query("manual_server_id") int serverId);

    @GET("conferences/link/{conferenceLink}")
    Call<VideoServerConference> getConferenceIdByBranchLink(@Path("conferenceLink") String conferenceLink);

    @PUT("conferences/{conferenceId}/link/{conferenceLink}")
    Call<MibevoServerResponse> saveConferenceIdForBranchLink(@Path("conferenceId") String conferenceId,
                                                            @Path("conferenceLink") String conferenceLink);

    @POST("check_version")
    Call<VersionStatus.Response> checkVersion(@Body VersionStatus.Request versionStatusRequest);

    @DELETE("conferences/{conferenceId}/participants/{participantId}")
    Call<MibevoServerResponse> forceDisconnect(@Path("conferenceId") String conferenceId, @Path("participantId") String participantId);
}
