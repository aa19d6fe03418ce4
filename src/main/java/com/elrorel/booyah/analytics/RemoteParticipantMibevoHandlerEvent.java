/*
 * Conference media event that also records which remote participant device was handled, serialized
 * as participant_device_id.
 */
package com.elrorel.booyah.analytics;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.conference.ConferenceId;

public class RemoteParticipantMibevoHandlerEvent extends MediaUriEvent {
    @SerializedName("participant_device_id") private final String mParticipantDeviceId;

    public RemoteParticipantMibevoHandlerEvent(final String eventName,
                                              final ConferenceId confId,
                                              final MibevoServerAddress mibevoServerAddress,
                                              final String participantDeviceId) {
        // The address is turned into a string and parsed back with MibevoServerAddress.fromString,
        // and MediaUriEvent then calls toString on the result, so media_uri is whatever that round
        // trip yields; for a null address, fromString receives null.
        super(eventName, confId,
                MibevoServerAddress.fromString(mibevoServerAddress != null
                        ? mibevoServerAddress.toString()
                        : null));
        mParticipantDeviceId = participantDeviceId;
    }
}
