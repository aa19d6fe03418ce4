/*
 * Runs every native conference-media call on one looper thread. Public methods pack their
 * arguments into a Bundle and post a message whose id is a MibevoMsgID ordinal; handleMessage
 * decodes the id, creates and initializes the native client on first use, and drives the client.
 * The handler is also the client's callback target, forwarding conference, participant and error
 * events to the event bus, the analytics Dispatcher and MediaBroker. It shares three pieces of
 * state with those callbacks: the client reference, the list of requested remote video sources,
 * and sticky per-stage flags that END_CALL reads to choose which analytics event to report. A few
 * methods (stream accept/ignore, coordinate lookups, messaging listeners) call the client directly
 * on the caller's thread instead of queueing.
 */
package com.elrorel.booyah;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.analytics.CallScoreEvent;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.RemoteParticipantMibevoHandlerEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceEvents;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.utils.Logging;
import com.elrorel.skeleton.application.EventBus;

import java.util.LinkedList;
import java.util.UUID;

public class MibevoHandler extends Handler implements
		NativeRoundsMibevoClient.OnConferenceEventsHandler,
		NativeRoundsMibevoClient.OnMibevoErrorHandler {
	private static final String TAG = MibevoHandler.class.getSimpleName();

	/**
	 * Null until the first handled message creates the client, and set back to null by
	 * closeNativeClient or a failed initialization. Volatile because the direct-call methods read
	 * it from threads other than the looper's.
	 */
	private volatile NativeRoundsMibevoClient mNativeRoundsMibevoClient = null;
	/**
	 * Set through setApplicationContext. START_CALL uses it for the app uid and skips the uid if
	 * it is still null; TOGGLE_CAMERA uses it to send the broadcast.
	 */
	private Context mApplicationContext = null;
	/**
	 * Replaced at every START_CALL. END_CALL fills and reports it only when the remote-media flag
	 * was set during the call.
	 */
	private CallScoreEvent mScoreEvent = null;



	/**
	 * The looper chosen here decides which thread runs handleMessage, and so every queued native
	 * call.
	 */
	public MibevoHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Conference stages, in the order a call moves through them. mConferenceMedia holds the latest
	 * stage; mConferenceMediaFlags records every stage reached since the last NO_CONFERENCE.
	 */
	public static enum Conference_Media_Status {
		NO_CONFERENCE, CONFERENCE_CREATED, LOCAL_CLIENT_JOINED, REMOTE_CLIENT_JOINED, REMOTE_MEDIA_RECIEVED;
	}

	/**
	 * UUIDs of remote participants whose video has been requested, kept free of duplicates by a
	 * contains check. Its size drives refreshSizes, and END_CALL hides and clears every entry.
	 */
	private LinkedList<UUID> mRemoteSourceRequested = new LinkedList<UUID>();
	/**
	 * One flag per stage, indexed by ordinal and sized from values(), so adding a constant grows
	 * the array with it.
	 */
	private boolean[] mConferenceMediaFlags = new boolean[Conference_Media_Status
			.values().length];
	private Conference_Media_Status mConferenceMedia = Conference_Media_Status.NO_CONFERENCE;

	/**
	 * Flags are sticky: moving to CONFERENCE_CREATED and then LOCAL_CLIENT_JOINED leaves both
	 * true. Only NO_CONFERENCE clears them, including the NO_CONFERENCE flag that was just set.
	 */
	public void changeMediaStatus(Conference_Media_Status nStatus) {
		mConferenceMedia = nStatus;
		mConferenceMediaFlags[nStatus.ordinal()] = true;
		// reset the flags if no conference
		if (nStatus == Conference_Media_Status.NO_CONFERENCE) {
			for (Conference_Media_Status nMedia : Conference_Media_Status.values()) {
				mConferenceMediaFlags[nMedia.ordinal()] = false;
			}
		}
	}

	/**
	 * Returns true when a client already exists or was just created, and false only when
	 * initialization fails. strEvent is used only in the log line.
	 */
	private boolean createNativeMibevoClient(final String strEvent) {
		boolean bRes = true;
		if (mNativeRoundsMibevoClient == null) {
			if (!initializeNativeClient()) {
				Logging.error(TAG,
						"Failed to initializeNativeClient on event: "
								+ strEvent);
				bRes = false;
			}
		}

		return bRes;
	}

	/**
	 * Each constant's position is its message id, so senders and handleMessage must use the same
	 * enum order.
	 */
	private enum MibevoMsgID {
		STOP_CLIENT, START_CALL, END_CALL, REMOTE_VIDEO_SHOW, REMOTE_VIDEO_HIDE, REMOTE_VIDEO_RESTORE, START_CAMERA, STOP_CAMERA, TOGGLE_CAMERA, RESET_CAMERA, START_MIC, STOP_MIC, SET_STANDARD_VOLUME, SET_EXTRA_VOLUME, REMOTE_AUDIO_SHOW, REMOTE_AUDIO_HIDE, MUTE_REMOTE_PARTICIPANT, UNMUTE_REMOTE_PARTICIPANT, SEND_PUBLIC_MESSAGE, SEND_PRIVATE_MESSAGE;
	}

	@Override
	public void handleMessage(Message nMsg) {
		// The message id is the MibevoMsgID ordinal; every sender below builds it with ordinal(),
		// so reordering the enum keeps both sides in step. Ids past the last constant are logged
		// and dropped.
		if (nMsg.what >= MibevoMsgID.values().length) {
			Logging.error(TAG, "wrong task id received: " + nMsg.what);
			return;
		}

		final MibevoMsgID nIDTask = MibevoMsgID.values()[nMsg.what];
		try {

			// Runs before the switch for every id, so even END_CALL or STOP_CLIENT creates a
			// client when none exists. A failed creation drops the message.
			if (!createNativeMibevoClient(nIDTask.name())) {
				Logging.error(TAG,
						"MibevoHandler: cannot create native video client");
				return;
			}

			Bundle data = nMsg.getData();

			// Messages that carry no conference or participant id yield null here.
			String conferenceId = (data == null) ? null : data
					.getString(Consts.EXTRA_CONFERENCE_ID);
			final String strRemoteParticipantID = (data == null) ? null : data
					.getString(Consts.EXTRA_REMOTE_PARTICIPANT_ID);

			// UUID.fromString throws on a participant id that is not a UUID; the outer catch logs
			// it and the whole message is dropped.
			final UUID remoteID = strRemoteParticipantID == null ? null : UUID
					.fromString(strRemoteParticipantID);

			switch (nIDTask) {
			case START_CALL: {
				// Host, port, conference id and media type come from the Bundle built by
				// connectConference.
				String conferenceHost = data
						.getString(Consts.EXTRA_CONFERENCE_HOST);
				String conferencePort = data
						.getString(Consts.EXTRA_CONFERENCE_PORT);
				String mediaTypeString = data
						.getString(Consts.EXTRA_MEDIA_TYPE_ID);
				MediaTypeId mediaType = MediaTypeId
						.getMediaType(mediaTypeString);

				// Get orientation of front camera
				int nFrontID = MediaBroker.INSTANCE.getCameraId(true);
				int nOrientation = MediaBroker.INSTANCE
						.getOrientation(nFrontID);

				// Adjust the orientation value passed to the native client
				if (LocalCameraManager.isFrontCameraFlipped()
						&& nOrientation == 3) {
					nOrientation = 0;
				}
				else if (nOrientation == 0) {
					nOrientation = 2;
				} else if (nOrientation == 2) {
					nOrientation = 0;
				}

				if (!LocalCameraManager.isFrontCameraRotated()) {
					nOrientation = 0;
				}

				mNativeRoundsMibevoClient.setOrientation(nOrientation);

				// The remote mic/camera listeners are registered again at every call start, before
				// the join.
				initMibevoHandlers();
				// The join result decides the stage, but speakers, mic and camera are started
				// either way.
				if (mNativeRoundsMibevoClient.joinConference(conferenceHost,
						conferencePort, conferenceId)) {
					changeMediaStatus(Conference_Media_Status.CONFERENCE_CREATED);
				} else {
					changeMediaStatus(Conference_Media_Status.NO_CONFERENCE);
				}

				mNativeRoundsMibevoClient.startSpeakers();
				mNativeRoundsMibevoClient.startMic();
				if (mediaType != MediaTypeId.AUDIO_ONLY) {
					mNativeRoundsMibevoClient.startCamera(true);
				}

				// create new stats event for this call
				mScoreEvent = new CallScoreEvent(conferenceId);
				if (null != mApplicationContext) {
					ApplicationInfo nAppInfo = mApplicationContext
							.getApplicationInfo();
					if (nAppInfo != null) {
						mScoreEvent.setApplicationUID(nAppInfo.uid);
					}
				}
				mScoreEvent.clear();
				mScoreEvent.addTrafficStat();
			}
			break;
			case END_CALL: {

				if (mNativeRoundsMibevoClient != null) {
					// Every requested remote video is hidden before leaving. A failure is logged
					// and the loop continues; clearing the list means the next call starts with no
					// requested sources.
					for (UUID uuidID : mRemoteSourceRequested) {
						if (!mNativeRoundsMibevoClient
								.remoteVideoHide(String.valueOf(uuidID))) {
							Logging.warning(
									TAG,
									new StringBuilder(
											"[END_CALL] Calling remoteVideoHide  FAILED, id: ")
											.append(uuidID).toString());
						}
					}
					mRemoteSourceRequested.clear();

					mNativeRoundsMibevoClient.leaveConference();
					mNativeRoundsMibevoClient.stopSpeakers();
					mNativeRoundsMibevoClient.stopMic();
					mNativeRoundsMibevoClient.stopCamera();
					// local client never joined
					if (!mConferenceMediaFlags[Conference_Media_Status.LOCAL_CLIENT_JOINED
							.ordinal()]) {
						Dispatcher
								.report(new MediaUriEvent(
										"client_comm_rvidyo_connection_error",
										ConferenceId.fromString(conferenceId),
										BooyahApplication.conferenceManager()
												.getActiveConferenceMediaUri()));
					} else if (mConferenceMediaFlags[Conference_Media_Status.REMOTE_MEDIA_RECIEVED
							.ordinal()]) {

						mScoreEvent.addTrafficStat();
						// Each score is fetched from the native side by the ordinal of its
						// native_events_order constant, so that enum's order must match the native
						// indices.
						for (CallScoreEvent.native_events_order nVal : CallScoreEvent.native_events_order
								.values()) {
							mScoreEvent
									.setValue(
											nVal,
											NativeRoundsMibevoClient
													.NativeClientGetCallMediaScore(nVal
															.ordinal()));
						}

						mScoreEvent.finalize();
						// dispatch score event
						Dispatcher.report(mScoreEvent);

					} else { // local joined but no remote media received
						Dispatcher
								.report(new MediaUriEvent(
										"connectivity_without_any_media",
										ConferenceId.fromString(conferenceId),
										BooyahApplication.conferenceManager()
												.getActiveConferenceMediaUri()));
					}
				} else {
					Logging.warning(TAG,
							"end call, mNativeRoundsMibevoClient == NULL");
				}
				// Runs after reporting. Resetting earlier would make the local-join flag read
				// false and always report a connection error.
				changeMediaStatus(Conference_Media_Status.NO_CONFERENCE);
			}
			break;
			case TOGGLE_CAMERA: {
				Intent nIntent = new Intent(RoundsEvent.CAMERA_CHANGED);

				// The camera in use is read back from the client after the toggle, and the result
				// is broadcast with CAMERA_CHANGED.
				mNativeRoundsMibevoClient.toggleCamera();
				boolean bBackCamera = mNativeRoundsMibevoClient
						.getUsingBackCamera();
				nIntent.putExtra(Consts.EXTRA_USING_BACK_CAMERA,
						bBackCamera);
				mApplicationContext.sendBroadcast(nIntent);
				break;
			}
			case START_CAMERA: {
				try {
					// START_CALL passes true here while this path passes false. Failures are only
					// printed, not rethrown.
					mNativeRoundsMibevoClient.startCamera(false);

				} catch (Throwable t) {
					t.printStackTrace();
				}
				break;
			}
			case STOP_CAMERA: {
				if (mNativeRoundsMibevoClient != null) {
					mNativeRoundsMibevoClient.stopCamera();
				}
				break;
			}
			case START_MIC: {
				if (mNativeRoundsMibevoClient != null) {
					mNativeRoundsMibevoClient.startMic();
				}
				break;
			}
			case STOP_MIC: {
				if (mNativeRoundsMibevoClient != null) {
					mNativeRoundsMibevoClient.stopMic();
				}
				break;
			}
			case RESET_CAMERA: {
				if (mNativeRoundsMibevoClient != null) {
					mNativeRoundsMibevoClient.resetCamera();
				}
				break;
			}
			case REMOTE_AUDIO_SHOW: {
				if (null != mNativeRoundsMibevoClient) {
					mNativeRoundsMibevoClient
							.remoteAudioShow(strRemoteParticipantID);
				}
				break;
			}
			case REMOTE_AUDIO_HIDE: {
				if (null != mNativeRoundsMibevoClient) {
					mNativeRoundsMibevoClient
							.remoteAudioHide(strRemoteParticipantID);
				}
				break;
			}
			// Show and restore share one path. The participant is requested at default size and
			// recorded once, then refreshSizes re-requests every source, this one included, at the
			// size that fits the new count.
			case REMOTE_VIDEO_SHOW:
			case REMOTE_VIDEO_RESTORE: {
				if (mNativeRoundsMibevoClient != null) {
					mNativeRoundsMibevoClient.remoteVideoShow(
							strRemoteParticipantID, MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_WIDTH,
							MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_HEIGHT, MediaBroker.DEFAULT_FPS);
				}

				if (!mRemoteSourceRequested.contains(remoteID)) {
					mRemoteSourceRequested.add(remoteID);
				}

				refreshSizes();
				break;
			}
			case REMOTE_VIDEO_HIDE: {
				mNativeRoundsMibevoClient
						.remoteVideoHide(strRemoteParticipantID);

				// A null remoteID is never in the list, so only the native hide and the resize
				// run.
				if (mRemoteSourceRequested.contains(remoteID)) {
					mRemoteSourceRequested.remove(remoteID);
				}

				refreshSizes();
				break;
			}
			case STOP_CLIENT: {
				// The next handled message creates a fresh client, because the field is now null.
				closeNativeClient();
				break;
			}
			case SET_EXTRA_VOLUME: {
				int nExtraVolume = data.getInt(Consts.EXTRA_VOLUME);
				mNativeRoundsMibevoClient.NativeClientSetExtraVolume(nExtraVolume);
				break;
			}
			case SEND_PUBLIC_MESSAGE: {
				String messageContent = data.getString(MESSAGING_MESSAGE_KEY);
				// Null or empty text is skipped without a native call.
				if (messageContent != null && messageContent.length() > 0) {
					mNativeRoundsMibevoClient.sendPublicMessage(messageContent);
				}
				break;
			}
			case SEND_PRIVATE_MESSAGE: {
				String privateMessageContent = data.getString(MESSAGING_MESSAGE_KEY);
				String to = data.getString(MESSAGING_TO_KEY);
				// Both the text and the recipient must be non-empty, or nothing is sent.
				if (!TextUtils.isEmpty(privateMessageContent)
						&& !TextUtils.isEmpty(to)) {
					mNativeRoundsMibevoClient.sendPrivateMessage(
							privateMessageContent, to);
				}
				break;
			}
			case MUTE_REMOTE_PARTICIPANT: {
				mNativeRoundsMibevoClient.NativeClientMuteRemoteParticipant(strRemoteParticipantID, true);
				break;
			}
			case UNMUTE_REMOTE_PARTICIPANT: {
				mNativeRoundsMibevoClient.NativeClientMuteRemoteParticipant(strRemoteParticipantID, false);
				break;
			}
			default: {

				break;
			}
			}
		} catch (Throwable t) {
			// Any Throwable from any case is logged as a warning and swallowed, so one bad message
			// never stops the looper. With a null message, the log reads like "MibevoHandler
			// handleMessage error: NullPointerException".
			String strErrorMsg = t.getMessage();
			if (strErrorMsg != null) {
				strErrorMsg = new StringBuilder(" ").append(strErrorMsg)
						.toString();
			} else {
				strErrorMsg = "";
			}
			Logging.warning(TAG, new StringBuilder(
					"MibevoHandler handleMessage error: ")
					.append(t.getClass().getSimpleName()).append(strErrorMsg)
					.toString());
		}
	}

	/**
	 * Runs on the caller's thread when called directly, and on the looper when reached through
	 * STOP_CLIENT.
	 */
	public void closeNativeClient() {
		if (mNativeRoundsMibevoClient != null) {
			mNativeRoundsMibevoClient.clientStop();
			mNativeRoundsMibevoClient = null;
		}
	}

	public void connectConference(final String strHost, final String strPort,
			final String strConferenceID) {
		Message nMessage = obtainMessage(MibevoMsgID.START_CALL.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_CONFERENCE_HOST, strHost);
		nData.putString(Consts.EXTRA_CONFERENCE_PORT, strPort);
		nData.putString(Consts.EXTRA_CONFERENCE_ID, strConferenceID);

		// The media type is looked up at send time and stored as the string of getMediaType();
		// START_CALL parses it back with MediaTypeId.getMediaType.
		MediaTypeId mediaTypeID = MediaBroker.INSTANCE
				.getMediaTypeID(strConferenceID);
		nData.putString(Consts.EXTRA_MEDIA_TYPE_ID,
				String.valueOf(mediaTypeID.getMediaType()));
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void disconnectConference(final Conference conference) {
		Message nMessage = obtainMessage(MibevoMsgID.END_CALL.ordinal());
		Bundle nData = new Bundle();
		// Only the conference id travels with END_CALL; the handler uses it in the analytics
		// events.
		conference.getId().addToBundle(nData);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	/**
	 * Only posts STOP_CLIENT, which closes the native client; the looper itself keeps running.
	 */
	public void stopMibevoNativeClientHandlerThread() {
		Message nMessage = obtainMessage(MibevoMsgID.STOP_CLIENT.ordinal());
		nMessage.sendToTarget();
	}

	public void toggleCamera() {
		Message nMessage = obtainMessage(MibevoMsgID.TOGGLE_CAMERA.ordinal());
		nMessage.sendToTarget();
	}

	public void mibevoThreadStartCamera() {
		Message nMessage = obtainMessage(MibevoMsgID.START_CAMERA.ordinal());
		nMessage.sendToTarget();
	}

	public void mibevoThreadStopCamera() {
		Message nMessage = obtainMessage(MibevoMsgID.STOP_CAMERA.ordinal());
		nMessage.sendToTarget();
	}

	public void mibevoThreadStartMic() {
		Message nMessage = obtainMessage(MibevoMsgID.START_MIC.ordinal());
		nMessage.sendToTarget();
	}

	public void mibevoThreadStopMic() {
		Message nMessage = obtainMessage(MibevoMsgID.STOP_MIC.ordinal());
		nMessage.sendToTarget();
	}

	public void remoteAudioShow(final String strRemoteParticipant) {
		// The participant id is sent as a string and parsed to a UUID in handleMessage.
		Message nMessage = obtainMessage(MibevoMsgID.REMOTE_AUDIO_SHOW
				.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_REMOTE_PARTICIPANT_ID,
				strRemoteParticipant);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void remoteAudioHide(final String strRemoteParticipant) {
		Message nMessage = obtainMessage(MibevoMsgID.REMOTE_AUDIO_HIDE
				.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_REMOTE_PARTICIPANT_ID,
				strRemoteParticipant);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void remoteVideoShow(final String strRemoteParticipant) {
		// Adds the participant to the requested list when handled, which shrinks the size of every
		// other requested stream.
		Message nMessage = obtainMessage(MibevoMsgID.REMOTE_VIDEO_SHOW.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_REMOTE_PARTICIPANT_ID,
				strRemoteParticipant);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void remoteVideoHide(final String strRemoteParticipant) {
		// Removes the participant from the requested list when handled, so the remaining streams
		// are re-requested larger.
		Message nMessage = obtainMessage(MibevoMsgID.REMOTE_VIDEO_HIDE.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_REMOTE_PARTICIPANT_ID,
				strRemoteParticipant);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void remoteVideoRestore(final String strRemoteParticipant) {
		// Handled exactly like REMOTE_VIDEO_SHOW.
		Message nMessage = obtainMessage(MibevoMsgID.REMOTE_VIDEO_RESTORE.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_REMOTE_PARTICIPANT_ID,
				strRemoteParticipant);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}
	
	public void setExtraVolume(final int nExtraVolume){
		Message nMessage = obtainMessage(MibevoMsgID.SET_EXTRA_VOLUME.ordinal());
		Bundle nData = new Bundle();
		// Read back with getInt under the same key and passed to the client unchanged.
		nData.putInt(Consts.EXTRA_VOLUME, nExtraVolume);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	/**
	 * Runs on the caller's thread without queueing, and sets the no-camera icon visibility to
	 * 1.0f; the accept path below sets it to 0.0f.
	 */
	public void ignoreRemoteVideoStream(String remotePeerId) {
		mNativeRoundsMibevoClient.ignoreRemoteVideoStream(remotePeerId);
		NativeRoundsMibevoClient.R3DSetNoCameraIconVisibility(remotePeerId, 1.0f);
	}

	public void acceptRemoteVideoStream(String remotePeerId) {
		mNativeRoundsMibevoClient.acceptRemoteVideoStream(remotePeerId);
		NativeRoundsMibevoClient.R3DSetNoCameraIconVisibility(remotePeerId, 0.0f);
	}
	
	public void setStandardVolume(final float nVolume) {
		Message nMessage = obtainMessage(MibevoMsgID.SET_STANDARD_VOLUME.ordinal());
		Bundle nData = new Bundle();
		nData.putFloat(Consts.STANDARD_VOLUME, nVolume);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void resetCamera() {
		Message nMessage = obtainMessage(MibevoMsgID.RESET_CAMERA.ordinal());
		nMessage.sendToTarget();
	}

	public void setApplicationContext(Context nContext) {
		// Keeps the application-wide context, which outlives any activity passed in.
		mApplicationContext = nContext.getApplicationContext();
	}

	public boolean isUsingBackCamera() {
		// Reports false when no client exists yet.
		return mNativeRoundsMibevoClient != null ? mNativeRoundsMibevoClient
				.getUsingBackCamera() : false;
	}
	
	public String getParticipantIdForCoordinates(PointF coordinates) {
		String res = null;
		if (mNativeRoundsMibevoClient != null) {
			res = mNativeRoundsMibevoClient.getParticipantForCoordinates(coordinates.x, coordinates.y);
			// The native side signals "no participant at this point" with an empty string, which
			// is mapped to null here.
			if (res.isEmpty())
				res = null;
		}
		return res;
	}
	
	public Rect getCoordinatesForParticipant(String participantId) {
		Rect coordinates = null;
		// Null when no client exists; otherwise whatever the native lookup returns.
		if (mNativeRoundsMibevoClient != null) {
			coordinates = mNativeRoundsMibevoClient.getCoordinatesForParticipant(participantId);
		}
		return coordinates;
	}

	public void muteParticipant(String remoteParticipantId, boolean doMute) {
		// One method covers both directions by choosing between the mute and unmute ids.
		Message nMessage = obtainMessage(doMute ? MibevoMsgID.MUTE_REMOTE_PARTICIPANT.ordinal() : MibevoMsgID.UNMUTE_REMOTE_PARTICIPANT.ordinal());
		Bundle nData = new Bundle();
		nData.putString(Consts.EXTRA_REMOTE_PARTICIPANT_ID, remoteParticipantId);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}
	
	/*
	 * Mibevo client handlers
	 */
	@Override
	public void handleMibevoError(int errorId) {
		// Every native error id is reported as a network error.
		onConferenceNetworkError(errorId);
	}

	@Override
	public void notifyPresenceUpdate(String userId) {
		if (null != userId) {
			BooyahApplication.bus().post(
					ConferenceEvents.presenceUpdate(userId));
		}
	}

	@Override
	public void onParticipantAdded(String strParticipantID) {

		// Reports the join to analytics, marks REMOTE_CLIENT_JOINED, asks MediaBroker to show the
		// participant's video and audio, posts participantAdded, and then adds that participant's
		// mute and no-camera icons with visibility 0.0f.
		Dispatcher.report(new RemoteParticipantMibevoHandlerEvent(
				"connectivity_remote_participant_joined_conference",
				BooyahApplication.conferenceManager().getActiveConference()
						.getId(), BooyahApplication.conferenceManager()
						.getActiveConferenceMediaUri(), strParticipantID));

		changeMediaStatus(Conference_Media_Status.REMOTE_CLIENT_JOINED);

		MediaBroker.INSTANCE.remoteVideoShow(strParticipantID);
		MediaBroker.INSTANCE.remoteAudioShow(strParticipantID);
		BooyahApplication.bus().post(
				ConferenceEvents.participantAdded(strParticipantID));
		
		// add mute and no-camera icons:
		NativeRoundsMibevoClient.R3DAddMuteIcon(strParticipantID, 0.0f);
		NativeRoundsMibevoClient.R3DAddNoCameraIcon(strParticipantID, 0.0f);
	}

	@Override
	public void onParticipantLeft(String strParticipantID) {
		// Reports the departure, hides the participant's video through MediaBroker, and posts
		// participantRemoved.
		Dispatcher.report(new RemoteParticipantMibevoHandlerEvent(
				"connectivity_remote_participant_left_conference",
				BooyahApplication.conferenceManager().getActiveConference()
						.getId(), BooyahApplication.conferenceManager()
						.getActiveConferenceMediaUri(), strParticipantID));

		MediaBroker.INSTANCE.remoteVideoHide(strParticipantID);
		
		BooyahApplication.bus().post(
				ConferenceEvents.participantRemoved(strParticipantID));
	}

	@Override
	public void onConferenceJoined(String strConferenceID) {
		// This flag is what END_CALL checks to tell a connection error apart from a call that
		// joined.
		changeMediaStatus(Conference_Media_Status.LOCAL_CLIENT_JOINED);
		BooyahApplication.bus().post(
				ConferenceEvents.conferenceJoined(ConferenceId
						.fromString(strConferenceID)));
		// The local user's own mute icon is added here, with the same 0.0f starting visibility as
		// remote participants' icons.
		NativeRoundsMibevoClient.R3DAddMuteIcon(BooyahApplication.userId(), 0.0f);
	}

	@Override
	public void onConferenceLeft(final boolean callFailed, final String strReason) {
		// Forwards the native flag and reason unchanged to the bus.
		BooyahApplication.bus().post(
				ConferenceEvents.conferenceLeft(callFailed, strReason));
	}

	public void onConferenceNetworkError(final int errorId) {

		// The id is embedded in the text; error 7 posts "network error: 7".
		BooyahApplication.bus().post(
				ConferenceEvents.conferenceError("network error: " + errorId));
	}

	/**
	 * Keys shared by the send methods and the matching handleMessage cases.
	 */
	private static final String MESSAGING_MESSAGE_KEY = "message";
	private static final String MESSAGING_TO_KEY = "MESSAGING_TO_KEY";

	public void sendPublicMessage(String message) {
		Message nMessage = obtainMessage(MibevoMsgID.SEND_PUBLIC_MESSAGE
				.ordinal());
		Bundle nData = new Bundle();
		nData.putString(MESSAGING_MESSAGE_KEY, message);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void sendPrivateMessage(String message, String to) {
		Message nMessage = obtainMessage(MibevoMsgID.SEND_PRIVATE_MESSAGE
				.ordinal());
		Bundle nData = new Bundle();
		nData.putString(MESSAGING_MESSAGE_KEY, message);
		nData.putString(MESSAGING_TO_KEY, to);
		nMessage.setData(nData);
		nMessage.sendToTarget();
	}

	public void registerMessagingListener(NativeRoundsMibevoClient.MessagingListener messagingListener) {
		// Called on the caller's thread; the client must already exist, which means a message has
		// already been handled.
		mNativeRoundsMibevoClient.registerMessagingListener(messagingListener);
	}

	public void unregisterMessagingListener(NativeRoundsMibevoClient.MessagingListener messagingListener) {
		mNativeRoundsMibevoClient.unregisterMessagingListener(messagingListener);
	}

	/**
	 * Scales each side by sqrt(1.5 / n) when more than one source is requested, so n streams
	 * together use about 1.5 times the pixels of one default stream. For example, 2 sources scale
	 * by about 0.866, 3 by 0.707 and 4 by 0.612. Math.rint rounds half to even, and a single
	 * source keeps the default size.
	 */
	private void refreshSizes() {
		// check how many videos to send and override video size
		int nImageWidth = MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_WIDTH;
		int nImageHeight = MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_HEIGHT;
		if (mRemoteSourceRequested.size() > 1) {
			double dFactor = Math.sqrt(1.5f / mRemoteSourceRequested.size());
			nImageWidth = (int) Math.rint(MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_WIDTH * dFactor);
			nImageHeight = (int) Math.rint(MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_HEIGHT * dFactor);
		}
		// re-request all remote videos with the new size:
		// Every requested source is re-requested, because each size depends on the total count.
		for (UUID uuidID : mRemoteSourceRequested) {
			mNativeRoundsMibevoClient.remoteVideoShow(String.valueOf(uuidID),
					nImageWidth, nImageHeight, MediaBroker.DEFAULT_FPS);
		}
	}

	private void initMibevoHandlers() {
		// Each callback posts a bus event carrying the remote id and the new on/off state of that
		// participant's mic or camera.
		NativeRoundsMibevoClient.OnNativeRegisterRemoteMediaChangedHandler remoteMediaChangedHandler = new NativeRoundsMibevoClient.OnNativeRegisterRemoteMediaChangedHandler() {

			@Override
			public final void onVideoRemoteMicChanged(final String strID,
					final boolean isMicOn) {

				BooyahApplication.bus().post(
						new RemoteAudioStreamStateChangeEvent(strID,
								isMicOn));
			}

			@Override
			public final void onVideoRemoteCameraChanged(final String strID,
					final boolean isCameraOn) {

				BooyahApplication.bus().post(
						new RemoteVideoStreamStateChangeEvent(strID,
								isCameraOn));
			}

		};
		mNativeRoundsMibevoClient
				.registerRemoteMediaChangedHandler(remoteMediaChangedHandler);
	}

	private boolean initializeNativeClient() {
		boolean nResult = false;
		String userId = BooyahApplication.userId();

		// Local camera setup must succeed first; if it fails, no client is created and the caller
		// logs the failure.
		if (!MediaBroker.INSTANCE.initCameraLocal()) {
			return false;
		}
		MediaBroker.INSTANCE.setUserId(userId);

		// create new client instance
		mNativeRoundsMibevoClient = new NativeRoundsMibevoClient();
		// The user id is passed for both of the first two parameters, and the default remote size
		// and frame rate are passed as the initial video settings.
		if (mNativeRoundsMibevoClient.initialize(userId, userId,
				MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_WIDTH, MediaBroker.DEFAULT_REMOTE_CAMERA_REQUESTED_HEIGHT,
				MediaBroker.DEFAULT_FPS, false)) {
			// Auto-start is turned off so that START_CALL starts speakers, mic and camera itself,
			// after the join.
			mNativeRoundsMibevoClient.autoStartCamera(false);
			mNativeRoundsMibevoClient.autoStartMicrophone(false);
			mNativeRoundsMibevoClient.autoStartSpeaker(false);

			// Error and conference callbacks come back to this handler's handleMibevoError and
			// conference event methods.
			mNativeRoundsMibevoClient.registerOnErrorCallback(this);
			mNativeRoundsMibevoClient.registerOnConferenceEventCallback(this);
			nResult = true;
		} else {
			// Clearing the field on failure lets the next message try initialization again.
			mNativeRoundsMibevoClient = null;
		}
		return nResult;
	}

	/**
	 * Posted by the remote-media listener when a participant's mic turns on or off. The
	 * constructor is private, so only this class creates the event.
	 */
	public static class RemoteAudioStreamStateChangeEvent implements
			EventBus.Event {

		public final String userId;
		public final boolean enabled;

		private RemoteAudioStreamStateChangeEvent(final String userId,
				final boolean enabled) {
			this.userId = userId;
			this.enabled = enabled;
		}
	}

	/**
	 * Posted by the remote-media listener when a participant's camera turns on or off. The
	 * constructor is private, so only this class creates the event.
	 */
	public static class RemoteVideoStreamStateChangeEvent implements
			EventBus.Event {

		public final String userId;
		public final boolean enabled;

		private RemoteVideoStreamStateChangeEvent(final String userId,
				final boolean enabled) {
			this.userId = userId;
			this.enabled = enabled;
		}
	}


}
