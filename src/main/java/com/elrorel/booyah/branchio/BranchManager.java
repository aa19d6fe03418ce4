package com.elrorel.booyah.branchio;

import android.app.Activity;
import android.net.Uri;

import com.elrorel.booyah.analytics.AppLaunchedEvent;
import com.elrorel.booyah.analytics.AppStartedEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.balancingserver.MibevoServerPoolManager;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.conference.ConferenceIdEvents;
import com.elrorel.booyah.utils.Logging;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Initiates the branch.io SDK.
 */
public class BranchManager implements Branch.BranchReferralInitListener {
    private static final String TAG = BranchManager.class.getName();
    static final String DEEPLINK_PATH_PARAM = "$deeplink_path";
    static final String DEVICE_ID_PARAM = "$device_id";

    /**
     * Both maps are keyed by the last path segment of a branch.io link, as returned by
     * extractHashFromBranchUrl.
     */
    private Map<String, ConferenceId> branchLinkHashToConferenceId = new HashMap<>();
    private Map<String, Integer> branchLinkHashToNumFailures = new HashMap<>();
    private String currentDataUriHash = null;

    /**
     * Generates parameters from branch.io initSession params.
     * @param params The params passed in the initSession callback.
     * @return An object which contains information generated from the params.
     */
    public static BranchParameters createParameters(JSONObject params) {
        return new BranchParameters(params);
    }

    /**
     * Generates a universal branch.io link for the given conference ID.
     * @param conferenceId The conference ID for which a link should be generated.
     * @param callback A callback which will receive the generated link.
     */
    public static void generateUrl(ConferenceId conferenceId, Branch.BranchLinkCreateListener callback) {
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();
        LinkProperties linkProperties = new LinkProperties()
                .addControlParameter(DEEPLINK_PATH_PARAM,
                        "conference/" + conferenceId.getAsString())
                .addControlParameter(DEVICE_ID_PARAM,
                        BooyahApplication.deviceId());

        branchUniversalObject.getLinkBuilder(BooyahApplication.context(), linkProperties)
                .generateShortUrl(callback);
    }

    /**
     * Initiates the branch.io instance.
     */
    public void initBranch() {
        Branch.getAutoInstance(BooyahApplication.context());
    }

    /**
     * Initiates a branch.io session.
     * @param data The data passed to the app from the link which was clicked by the user.
     * @param activity The main activity.
     */
    public void initBranchSession(Uri data, Activity activity) {
        if (data != null) {
            // The server lookup starts here, in parallel with the branch.io session; whichever
            // answers first with a valid conference posts it.
            currentDataUriHash = extractHashFromBranchUrl(data.toString());
            fetchConferenceIdFromServer(currentDataUriHash);
            // The count starts at 0 for a clicked link, so the error event needs two failures,
            // e.g. a bad server reply and a failed branch.io callback.
            branchLinkHashToNumFailures.put(currentDataUriHash, 0);
        }

        Branch branch = Branch.getInstance(BooyahApplication.context());
        Branch.readAndStripParam(data, activity);
        branch.initSession(this, activity);
    }

    /**
     * Determines whether the user came from a branch link, and whether the first time the app was
     * launched or not. If we get a valid conference ID from the branch.io callback, it will be
     * broadcast on the application event bus.
     */
    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {
        BranchParameters params = createParameters(referringParams);
        // A first session is reported as AppStartedEvent, any later one as AppLaunchedEvent.
        Dispatcher.report(params.isFirstUse() ? new AppStartedEvent(params) : new AppLaunchedEvent(params));

        // Listeners always get an answer: without a link they receive noConference.
        if (!didComeFromLink(params)) {
            BooyahApplication.bus().post(
                    new ConferenceIdEvents.ConferenceIdReturnedEvent(ConferenceId.noConference()));
            return;
        }

        // Skipped when the server lookup already resolved this hash, so the conference is not
        // posted twice.
        if (currentDataUriHash == null || branchLinkHashToConferenceId.get(currentDataUriHash) == null) {
            if (error == null && !params.isEmpty()) {
                // A callback without the clicked-link flag posts nothing and counts no failure.
                if (params.isFromLink()) {
                    ConferenceId conferenceId = params.getConferenceId();
                    // With no hash in memory (a link from install), the entry is stored under the
                    // string "null".
                    branchLinkHashToConferenceId.put(String.valueOf(currentDataUriHash), conferenceId);
                    BooyahApplication.bus().post(
                            new ConferenceIdEvents.ConferenceIdReturnedEvent(conferenceId));
                }
            } else {
                String msg = error == null ?
                        "branch.io initSession callback finished unsuccessfully, params are empty" :
                        "branch.io initSession callback finished unsuccessfully: " + error.errorMessage_;
                Logging.error(getClass(), msg);
                incrementNumFailures(currentDataUriHash);
            }
        }

        // Cleared so a later callback without new link data is not treated as coming from a link.
        currentDataUriHash = null;
    }

    private boolean didComeFromLink(BranchParameters params) {
        // if we have some branch link hash in memory, that means that the user clicked on the link
        // while the app was running
        boolean didComeFromIntraSessionLink = currentDataUriHash != null;
        // if not, we check whether this is the first install using the params we got from branch
        return didComeFromIntraSessionLink
                || isFromFirstInstall(params);
    }

    /**
     * Without a hash in memory, only a valid conference id in the deeplink path marks the session
     * as coming from a link.
     */
    private boolean isFromFirstInstall(BranchParameters params) {
        return params != null && !params.isEmpty() && params.getConferenceId().isValid();
    }

    /**
     * Saves a conference's ID to our servers, to later associate it to a branch.io link.
     */
    public void saveConferenceIdForBranchLink(ConferenceId conferenceId, String branchLink) {
        // A link that yields no hash is not saved.
        String branchLinkHash = extractHashFromBranchUrl(branchLink);
        if (branchLinkHash != null) {
            MibevoServerPoolManager.getInstance()
                    .saveConferenceIdForBranchLink(conferenceId, branchLinkHash);
        }
    }

    private void fetchConferenceIdFromServer(final String urlHash) {
        if (urlHash == null) {
            return;
        }
        // A hash already resolved is posted at once, with no server call.
        ConferenceId conferenceId = branchLinkHashToConferenceId.get(urlHash);

        if (conferenceId == null) {
            MibevoServerPoolManager.getInstance().getConferenceIdByBranchLink(urlHash, new MibevoServerPoolManager.MibevoServerCallback() {
                @Override
                public void onGetConferenceByLink(ConferenceId conference) {
                    // An invalid reply drops any entry for the hash and counts as one failure.
                    if (!conference.isValid()) {
                        branchLinkHashToConferenceId.remove(urlHash);
                        incrementNumFailures(urlHash);
                    } else {
                        // If the branch.io callback already stored this hash, the entry is removed
                        // instead of posting the conference a second time.
                        if (branchLinkHashToConferenceId.get(urlHash) == null) {
                            branchLinkHashToConferenceId.put(urlHash, conference);
                            BooyahApplication.bus().post(
                                    new ConferenceIdEvents.ConferenceIdReturnedEvent(conference));
                        } else {
                            branchLinkHashToConferenceId.remove(urlHash);
                        }
                    }
                }
            });
        } else {
            BooyahApplication.bus().post(
                    new ConferenceIdEvents.ConferenceIdReturnedEvent(conferenceId));
        }
    }

    /**
     * Increments the number of times we've tried to download a branch.io link.
     * If we've arrived to the conclusion that a link is not working, post an error event on the
     * application event bus.
     *
     * @param urlHash The hash part of the branch.io url.
     */
    private void incrementNumFailures(String urlHash) {
        // An untracked hash starts at 1; a tracked one posts the error event on reaching 2 and on
        // every failure after that.
        Integer numFailures = branchLinkHashToNumFailures.get(urlHash);
        if (numFailures != null) {
            numFailures++;
            branchLinkHashToNumFailures.put(urlHash, numFailures);
            if (numFailures >= 2) {
                BooyahApplication.bus().post(new ConferenceIdEvents.ConferenceIdRetrievalErrorEvent());
            }
        } else {
            branchLinkHashToNumFailures.put(urlHash, 1);
        }
    }

    /**
     * Returns the last path segment, e.g. path "/a/XyZ" gives "XyZ"; a trailing slash gives "",
     * and a path with no slash or an unparseable URL gives null.
     */
    private static String extractHashFromBranchUrl(String branchUrl) {
        String hashPart = null;
        try {
            URI uri = new URI(branchUrl);
            String path = uri.getPath();
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash == -1) {
                Logging.error(TAG, "Not a valid branch url: " + branchUrl);
            } else {
                hashPart = path.substring(lastSlash + 1);
            }
        } catch (URISyntaxException e) {
            Logging.error(TAG, "could not parse branch url: " + branchUrl, e);
        }
        return hashPart;
    }

}
