package com.elrorel.booyah;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.analytics.RemoteParticipantMibevoHandlerEvent;
import com.elrorel.booyah.analytics.RingsShowConferenceEvent;
import com.elrorel.booyah.analytics.RingsTimeEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.skeleton.application.EventBus;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerCapability;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerDeviceInfo;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerInternal;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposes the local camera, remote media and conference setup methods used by
 * other classes, and the R3D methods to the Java level.
 */
public enum MediaBroker implements NativeRoundsMibevoClient.MediaClient {
	/**
	 * Single enum constant, so all broker state lives in one process-wide instance.
	 */
	INSTANCE;

	public static class CameraToggleCompleteEvent implements EventBus.Event {
	}

	public enum PhoneCallState {
		IN_CALL, RINGING, IDLE, UNSET
	}

	public enum ParticipantViewMode {
		GRID_VIEW_MODE, RINGS_VIEW_MODE
	}

	public static enum DrawMode {
		JAVA, NATIVE_GL
	}

	public static enum BufferDest {
		NATIVE_CLIENT, CAPTURER
	}

	public static final float DEFAULT_EXTENDED_FRAME_FACTOR = 1.5f;
	public static final int DEFAULT_CAMERA_DISPLAY_WIDTH = 1280;
	public static final int DEFAULT_REMOTE_CAMERA_REQUESTED_WIDTH = 960;
	public static final int DEFAULT_CAMERA_DISPLAY_HEIGHT = 720;
	public static final int DEFAULT_REMOTE_CAMERA_REQUESTED_HEIGHT = 540;

	/**
	 * 1280 * 720 = 921600 pixels.
	 */
	public static final int DEFAULT_CAMERA_DISPLAY_SIZE = DEFAULT_CAMERA_DISPLAY_WIDTH * DEFAULT_CAMERA_DISPLAY_HEIGHT;
	/**
	 * 1.5 bytes per pixel: 921600 * 3 / 2 = 1382400 bytes per frame.
	 */
	public static final int DEFAULT_CAMERA_DISPLAY_MEM_SIZE = (int) (DEFAULT_CAMERA_DISPLAY_SIZE * 3.0f / 2.0f);

	/**
	 * Static, so the view mode is shared by all callers and kept across conferences.
	 */
	private static ParticipantViewMode mCurrentViewMode = ParticipantViewMode.GRID_VIEW_MODE;

	public static final int DEFAULT_FPS = 15;

	private final String TAG = MediaBroker.class.getSimpleName();

	/***********************************************************************
	 * Class attributes
	 */

	/**
	 * Handler that forwards media and conference operations to the Mibevo client
	 */
	private volatile MibevoHandler mMibevoHandler;

	/**
	 * Looper of the dedicated thread used for camera operations
	 */
	private volatile Looper mCameraLooper;

	/**
	 * Manager of the local camera.
	 */
	private LocalCameraManager mLocalCameraManager;

	/**
	 * Emptied at the start of every connectConference.
	 */
	private ConcurrentHashMap<Long, Boolean> mUsersHash = new ConcurrentHashMap<Long, Boolean>();

	/**
	 * The ID of the connected conference.
	 */
	private ConferenceId mConferenceId = null;

	/**
	 * Flag that is Set to true when there are multiple participants in a
	 * conference, false if it is single participants (one on one)
	 */
	private boolean mIsGroupConference = false;

	/**
	 * The Current User ID as an string
	 */

	private String mUserId = null;

	/**
	 * Indicates the current mode in which the DrawView is currently set to.
	 */
	private DrawMode mCurrentDrawMode = DrawMode.JAVA;

	/**
	 * Saves the state of this phone
	 */
	private PhoneCallState mPhoneCallState = PhoneCallState.UNSET;

	/**
	 * Registered lazily by isPhoneBusy; keeps mPhoneCallState current after the first read.
	 */
	PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			mPhoneCallState = getStateFromPhone(state);
		}
	};

	/**
	 * This Map keeps information about Conferences MediaTypes.
	 */
	private Map<String, MediaTypeId> mConferenceMediaTypeMap = new ConcurrentHashMap<String, MediaTypeId>();

	/***********************************************************************
	 * Getters/Setters
	 */

	/**
	 * Returns the current draw mode
	 */
	public DrawMode getCurrentDrawMode() {
		return mCurrentDrawMode;
	}

	/**
	 * Getter for the Conference Id
	 */
	public ConferenceId getConferenceId() {
		return mConferenceId;
	}

	/**
	 * Getter for the UserId
	 */
	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String newId) {
		mUserId = newId;
	}

	/**
	 * Unknown states map to IDLE, so the result is never UNSET or null.
	 */
	private PhoneCallState getStateFromPhone(int nPhoneState) {
		PhoneCallState returnState = null;
		switch (nPhoneState) {
		case TelephonyManager.CALL_STATE_IDLE:
			returnState = PhoneCallState.IDLE;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			returnState = PhoneCallState.IN_CALL;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			returnState = PhoneCallState.RINGING;
			break;
		default:
			returnState = PhoneCallState.IDLE;
			break;
		}

		return returnState;
	}

	/**
	 * The first call, or the first after unregisterTelephonyListener, registers the listener and
	 * reads the current state. Later calls use the cached value. RINGING counts as busy, not only
	 * an active call.
	 */
	public boolean isPhoneBusy() {
		if (mPhoneCallState == PhoneCallState.UNSET) {
			TelephonyManager tmr = (TelephonyManager) BooyahApplication.context().getSystemService(Context.TELEPHONY_SERVICE);
			tmr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			int nPhoneState = tmr.getCallState();
			mPhoneCallState = getStateFromPhone(nPhoneState);
		}

		return mPhoneCallState != PhoneCallState.IDLE;
	}

	/**
	 * Going back to UNSET makes the next isPhoneBusy register the listener again.
	 */
	public void unregisterTelephonyListener() {
		TelephonyManager tmr = (TelephonyManager) BooyahApplication.context().getSystemService(Context.TELEPHONY_SERVICE);
		tmr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		mPhoneCallState = PhoneCallState.UNSET;
	}

	/**
	 * Conferences with no stored type default to VIDEO_AUDIO. The key must not be null, because
	 * ConcurrentHashMap rejects null keys.
	 */
	public MediaTypeId getMediaTypeID(String conference) {
		MediaTypeId type = mConferenceMediaTypeMap.get(conference);
		if (type == null) {
			type = MediaTypeId.VIDEO_AUDIO;
		}
		return type;
	}

	/**
	 * ConcurrentHashMap rejects null keys and values.
	 */
	public void setMediaTypeID(String conference, MediaTypeId type) {
		mConferenceMediaTypeMap.put(conference, type);
	}

	public void clearMediaTypeMap() {
		mConferenceMediaTypeMap.clear();
	}

	public void setApplicationContext(Context context) {
		mMibevoHandler.setApplicationContext(context);
	}

	/**
	 * Notifies the Mibevo Client to start the camera
	 */
	public void mibevoThreadStartCamera() {
		mMibevoHandler.mibevoThreadStartCamera();
	}

	/**
	 * Notifies the Mibevo Client to stop the camera
	 */
	public void stopCameraRemote() {
		mMibevoHandler.mibevoThreadStopCamera();
	}

	public void startMic() {
		mMibevoHandler.mibevoThreadStartMic();
	}

	public void stopMic() {
		mMibevoHandler.mibevoThreadStopMic();
	}

	/**
	 * Resets the Mibevo camera first, then stops the local camera.
	 */
	public void resetCameras() {
		mMibevoHandler.resetCamera();
		mLocalCameraManager.stopCamera();
	}

	public LocalCameraManager.CameraPosition cameraPosition() {
		return mLocalCameraManager.cameraPosition();
	}

	/**
	 * The Mibevo side is switched only if the local camera switch succeeded, so both keep the same
	 * camera.
	 */
	public void toggleCameras() {
		if (mLocalCameraManager.toggleCamera())
			mMibevoHandler.toggleCamera();
	}

	/**
	 * Stops sending local video before hiding the peer's rendering.
	 */
	public void switchFromVideo(Context context, String clientId) {
		// Stop camera
		stopCameraRemote();

		// Hide video rendering
		remoteVideoHide(clientId);
	}

	/**
	 * The user set and conference fields are reset before connecting, so callbacks for the new
	 * conference see fresh state. conferenceId must not be null.
	 */
	public void connectConference(String host, String port, ConferenceId conferenceId, boolean isGroupConference) {
		mUsersHash.clear();
		mConferenceId = conferenceId;
		mIsGroupConference = isGroupConference;
		mMibevoHandler.connectConference(host, port, conferenceId.getAsString());
	}

	/**
	 * Disconnect the user from the Conference.
	 * 
	 * @param conference
	 */
	public void disconnectConference(Conference conference) {
		mMibevoHandler.disconnectConference(conference);
	}

	/**
	 * Shows the video of the remote peer
	 * 
	 * @param peerId
	 */
	public void remoteVideoShow(String peerId) {
		mMibevoHandler.remoteVideoShow(peerId);

	}

	/**
	 * Shows the audio of the remote peer
	 * 
	 * @param peerId
	 */
	public void remoteAudioShow(String peerId) {
		mMibevoHandler.remoteAudioShow(peerId);

	}

	/**
	 * Hides the video of the remote peer
	 * 
	 * @param peerId
	 */
	public void remoteVideoHide(String peerId) {
		mMibevoHandler.remoteVideoHide(peerId);
	}

	/**
	 * Hides the audio of the remote peer
	 * 
	 * @param peerId
	 */
	public void remoteAudioHide(String peerId) {
		mMibevoHandler.remoteAudioHide(peerId);

	}

	public void remoteVideoRestore(String peerId) {
		mMibevoHandler.remoteVideoRestore(peerId);
	}

	public void setExtraVolume(int extra) {
		mMibevoHandler.setExtraVolume(extra);
	}

	/**
	 * Must run before any method that uses the handler or camera manager; until then both are
	 * null. This media client is registered last, so native callbacks only arrive once the handler
	 * is set. Each call starts a new camera thread.
	 */
	public void initMediaBroker(MibevoHandler handler) {
		NativeRoundsMibevoClient.NativeClientSetAssetManager(BooyahApplication.resources().getAssets());
		mMibevoHandler = handler;

		// Dedicated thread with a Looper for camera operations
		HandlerThread cameraHandlerThread = new HandlerThread(LocalCameraManager.class.getCanonicalName());
		// The thread must be started before getLooper, which blocks until the looper exists.
		cameraHandlerThread.start();
		mCameraLooper = cameraHandlerThread.getLooper();

		// Instantiate the Camera Manager
		mLocalCameraManager = new LocalCameraManager(mCameraLooper);

		// Register this MediaClient with NativeClient
		NativeRoundsMibevoClient.NativeClientRegisterMediaClient(this);
	}

	public boolean initCameraLocal() {
		return mLocalCameraManager.initCamera();
	}

	public int getCameraId(boolean front) {
		return mLocalCameraManager.getCameraId(front);
	}

	public LmiVideoCapturerDeviceInfo[] getDevices() {
		return mLocalCameraManager.getDevices();
	}

	public int getNumberOfDevices() {
		return mLocalCameraManager.getNumberOfDevices();
	}

	public LmiVideoCapturerInternal getLmiVideoCapturerInternal() {
		return mLocalCameraManager.getLmiVideoCapturerInternal();
	}

	public LmiVideoCapturerCapability[] getCapabilities(int nCameraId) {
		return mLocalCameraManager.getCapabilities(nCameraId);
	}

	public boolean isMirrored(int nCameraId) {
		return mLocalCameraManager.isMirrored(nCameraId);
	}

	public int getOrientation(int nCameraId) {
		return mLocalCameraManager.getOrientation(nCameraId);
	}

	public int[] getBestRangeFPS(int nCameraId) {
		return mLocalCameraManager.getBestRangeFPS(nCameraId);
	}

	public int[] getBestSize(int nCameraId) {
		return mLocalCameraManager.getBestSize(nCameraId);
	}

	public void setCameraLocal(boolean front) {
		mLocalCameraManager.setCamera(front);
	}

	public void setCurrentCamera() {
		mLocalCameraManager.setCurrentCamera();
	}

	public void startCameraLocal(SurfaceTexture st) {
		mLocalCameraManager.startCamera(st);
	}

	public void stopCameraLocal() {
		mLocalCameraManager.stopCamera();
	}

	public void stopPreview() {
		mLocalCameraManager.stopPreview();
	}

	public boolean isCameraStarted() {
		return mLocalCameraManager.isCameraStarted();
	}

	public void releaseLocalFrame(byte[] frame) {
		mLocalCameraManager.releaseLocalFrame(frame);
	}

	/**
	 * Returns false and drops the frame when no capturer is set or the capturer throws.
	 */
	public boolean sendLocalFrame(byte[] native_buffer) {
		boolean bSuccess = true;
		if (mLmiVideoCapturer != null) {
			try {
				mLmiVideoCapturer.addFrameToList(native_buffer);
			} catch (Exception e) {
				bSuccess = false;
			}
		} else {
			bSuccess = false;
		}

		return bSuccess;
	}

	private LmiVideoCapturerInternal mLmiVideoCapturer;

	/**
	 * Passing null clears the camera pool of the capturer being replaced. A non-null value
	 * replaces the old capturer without clearing it.
	 */
	public void setLmiVideoCapturer(LmiVideoCapturerInternal lmiVideoCapturer) {
		if (lmiVideoCapturer == null && mLmiVideoCapturer != null) {
			mLmiVideoCapturer.clearCameraPool();
		}
		mLmiVideoCapturer = lmiVideoCapturer;
	}

	public void ignoreRemoteVideoStream(String peerId) {
		mMibevoHandler.ignoreRemoteVideoStream(peerId);
	}

	public void acceptRemoteVideoStream(String peerId) {
		mMibevoHandler.acceptRemoteVideoStream(peerId);
	}

	public boolean isUsingBackCamera() {
		return mMibevoHandler.isUsingBackCamera();
	}

	/**********************************************************************************
	 * The JNI Layer will drop down to this callback when a remote video has
	 * been detected.
	 */
	@Override
	public void videoStreamReceived(String id, String conferenceId) {
		// id must be a UUID string, or UUID.fromString throws before the broadcast and status
		// change. The report is sent first either way.
		Dispatcher.report(new RemoteParticipantMibevoHandlerEvent("connectivity_received_video", ConferenceId.fromString(conferenceId), BooyahApplication.conferenceManager().getActiveConferenceMediaUri(), id));
		Intent videoReceivedIntent = new Intent(RoundsEvent.REMOTE_VIDEO_RECEIVED);
		videoReceivedIntent.putExtra(Consts.EXTRA_REMOTE_PARTICIPANT_ID, UUID.fromString(id));
		BooyahApplication.context().sendBroadcast(videoReceivedIntent);
		mMibevoHandler.changeMediaStatus(MibevoHandler.Conference_Media_Status.REMOTE_MEDIA_RECIEVED);
	}

	/**
	 * The JNI Layer will drop down to this callback when a remote audio has
	 * been detected.
	 */
	@Override
	public void audioStreamReceived(String clientId, String conferenceId) {
		// clientId must be a UUID string, or UUID.fromString throws after the report but before
		// the broadcast.
		Dispatcher.report(new RemoteParticipantMibevoHandlerEvent("connectivity_received_audio", ConferenceId.fromString(conferenceId), BooyahApplication.conferenceManager().getActiveConferenceMediaUri(), clientId));
		Intent audioReceivedIntent = new Intent(RoundsEvent.REMOTE_AUDIO_RECEIVED);
		audioReceivedIntent.putExtra(Consts.EXTRA_REMOTE_PARTICIPANT_ID, UUID.fromString(clientId));
		BooyahApplication.context().sendBroadcast(audioReceivedIntent);
		mMibevoHandler.changeMediaStatus(MibevoHandler.Conference_Media_Status.REMOTE_MEDIA_RECIEVED);
	}

	/**
	 * Method will enable the rendering code on the NDK level and change the
	 * render mode of the view accordingly.
	 * 
	 * @param view
	 * @param renderingOn
	 */
	public void enableRendering(GLSurfaceView view, boolean renderingOn) {
		// The native client is resumed before continuous drawing starts and paused only after it
		// stops. mCurrentDrawMode follows the choice made here.
		if (renderingOn) {
			NativeRoundsMibevoClient.NativeClientOnResume();
			view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			mCurrentDrawMode = DrawMode.NATIVE_GL;
		} else {
			view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			NativeRoundsMibevoClient.NativeClientOnPause();
			mCurrentDrawMode = DrawMode.JAVA;
		}
	}

	/**
	 * Analytics fire only on a real switch into RINGS mode. The count includes the local user: 3
	 * remote participants give 4. The mode is stored and sent to native on every call, even when
	 * unchanged.
	 */
	public static void changeParticipantViewMode(ParticipantViewMode newMode) {
		if (mCurrentViewMode != newMode) {
			if (newMode == ParticipantViewMode.RINGS_VIEW_MODE) {
				Conference currentConference = BooyahApplication.conferenceManager().getActiveConference();
				int participantsNumber = 1;
				if (currentConference != null) {
					participantsNumber += currentConference.getRemoteParticipants().size();
				}
				RingsTimeEvent.saveRingzStartTime(BooyahApplication.context(), System.currentTimeMillis());
				Dispatcher.report(new RingsShowConferenceEvent("ringz_show", currentConference, participantsNumber));
			}

		}
		mCurrentViewMode = newMode;
		// The native side gets the ordinal (GRID 0, RINGS 1), so reordering ParticipantViewMode
		// changes what it receives.
		NativeRoundsMibevoClient.R3DChangeVideoPlaneViewMode(newMode.ordinal());
	}

	public static ParticipantViewMode getCurrentParticipantViewMode() {
		return mCurrentViewMode;
	}

	/**
	 * Only in grid mode. The buffer is sized to the bitmap's full byte count.
	 */
	public void attachCameraPlaceHolderImageToParticipant(String peerId) {
		if (getCurrentParticipantViewMode() == ParticipantViewMode.GRID_VIEW_MODE) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(BooyahApplication.resources(), R.drawable.camera_placeholder);

			ByteBuffer pixelBuffer = ByteBuffer.allocate(tempBitmap.getByteCount());
			tempBitmap.copyPixelsToBuffer(pixelBuffer);
			// Moves the position back to 0 after the copy advanced it.
			pixelBuffer.rewind();

			NativeRoundsMibevoClient.R3DAttachBitmapImageUserIdString(peerId, pixelBuffer.array(), tempBitmap.getWidth(), tempBitmap.getHeight());
		}
	}
}
