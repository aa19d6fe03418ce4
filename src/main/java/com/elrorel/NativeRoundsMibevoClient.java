/*
 * Wraps a native conference and rendering library through JNI, with a static initializer that
 * loads the library when the class is first used. Instance methods work on one client: initialize
 * calls clientStart, which registers the Android app, starts the native client and keeps the
 * returned handle, and a handle of zero marks failure. The camera, mic and speaker start methods
 * share one pattern: they call native, pick a result label by asking whether the client has
 * connections and whether the device is already on, then log it with the native error through
 * reportNativeResult. The static R3D and RSE methods drive rendering and audio without the handle,
 * and the icon helpers at the end size asset textures from a layout dimension before attaching
 * them to a participant.
 */
package com.elrorel;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;

import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.balancingserver.MibevoServerAddress;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.utils.Logging;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Java front for the RoundsMibevoClient native library. Instance methods drive the conference
 * client, and the static R3D and RSE methods drive rendering and audio. The start methods share
 * one pattern: call native, classify the result and log it.
 */
public class NativeRoundsMibevoClient {

    /**
     * Handed to the native side through registerOnErrorCallback, and receives a bare integer error
     * code.
     */
    public interface OnMibevoErrorHandler {
        public void handleMibevoError(int errorCode);
    }

    /**
     * Passed to the native side through registerOnConferenceEventCallback to receive participant,
     * presence and join or leave notices for the conference.
     */
    public interface OnConferenceEventsHandler {
        public void onParticipantAdded(String participantId);

        public void onConferenceJoined(String roomName);

        public void onConferenceLeft(boolean callFailed, String reason);

        public void notifyPresenceUpdate(String participantId);

        public void onParticipantLeft(String participantId);
    }

    /**
     * Passed to the native side through registerRemoteMediaChangedHandler, and reports each remote
     * participant's camera and mic state by participant id.
     */
    public interface OnNativeRegisterRemoteMediaChangedHandler {
        public void onVideoRemoteCameraChanged(String participantId, boolean cameraIsOn);

        public void onVideoRemoteMicChanged(String participantId, boolean micIsOn);
    }

    /**
     * Registered through registerMessagingListener and reached by messages that sendPublicMessage
     * and sendPrivateMessage send out through the native side.
     */
    public interface MessagingListener {
        public void onPrivateMessageReceived(String message, String participantId);

        public void onPublicMessageReceived(String message, String participantId);
    }

    public interface RemoteAudioFrameClient {
        public boolean canProcessRemoteAudioFrame();

        public void releaseFrame(byte[] frame);

        public byte[] aquireFrame();
    }

    /**
     * Registered through the static NativeClientRegisterMediaClient, and receives stream ids keyed
     * by an external id.
     */
    public interface MediaClient {
        public void videoStreamReceived(String externalId, String streamId);

        public void audioStreamReceived(String externalId, String streamId);
    }

    private static final String TAG = "NativeRoundsMibevoClient";

    /**
     * Receives the native log lines that nativeVideoLog forwards, under the logger name "LmiLog"
     * rather than under TAG.
     */
    private static final Logger MIBEVO_LOGGER = Logging.getLogger("LmiLog");

    private final String TLS_CERTIFICATE_FILE = "ca_certificates.crt";

    /**
     * Handle returned by NativeClientStart and stored by initialize. It stays 0 from construction
     * until a successful start, and 0 also means the start failed. It is package-private.
     */
    long mClientHandle;
    /**
     * Set only in initialize, to whether the handle is nonzero.
     */
    private boolean mInitialized = false;

    /*
     * OnCamera Frame Callback
     */
    private static final int R3D_YUV_NV21_CAMERA_FORMAT = 1;

    /*
     * Participant image slot indexes; these have to match the indexes used
     * by the native side.
     */
    private static final int NO_CAMERA_INDEX = 0;
    /**
     * Both slot indexes are passed as the zIndex argument of R3DAttachImageToParticipant and
     * R3DSetParticipantImageVisibility, so the mute icon and the no-camera image of one
     * participant are addressed separately.
     */
    private static final int MUTE_INDEX = 1;
    /*
     * Current camera selection; passed to native whenever the camera is
     * switched.
     */
    private AtomicBoolean m_bIsUsingBackCamera = new AtomicBoolean(false);

    /**
     * Does no native work, so the object is unusable for conference calls until initialize
     * succeeds.
     */
    public NativeRoundsMibevoClient() {
        super();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Gets its result from the handle that clientStart returns, so a native start failure shows up
     * here as false and an error log line, on top of the report that clientStart already made.
     */
    public boolean initialize(String serverAddress, String sServerPort, int nDefWidth,
            int nDefHeight, int nDefFPS, boolean bUseAEC) {
        mClientHandle = clientStart(serverAddress, sServerPort, nDefWidth, nDefHeight, nDefFPS,
                bUseAEC);
        // Any nonzero handle counts as success; no other check is made on its value.
        mInitialized = (mClientHandle != 0);
        if (!mInitialized) {
            Logging.error(TAG, "clientStart error: not initialized");
        }
        return mInitialized;
    }

    public boolean getUsingBackCamera() {
        return m_bIsUsingBackCamera.get();
    }

    /**
     * Flips the stored selection and always asks native for a restart, because the restart flag is
     * true. For example, a front camera becomes the back camera with a restart.
     */
    public void toggleCamera() {
        setUsingBackCamera(!getUsingBackCamera(), true);
    }

    /**
     * The flag is stored before the native call, so getUsingBackCamera already reflects the new
     * choice while native switches. The second argument reaches native as its stopSession
     * parameter.
     */
    public void setUsingBackCamera(boolean useBackCamera, boolean restartNeeded) {
        m_bIsUsingBackCamera.set(useBackCamera);
        useBackCamera(useBackCamera, restartNeeded);
    }

    /**
     * Starts the camera that the stored selection names, and returns the raw native result after
     * logging a label that explains it.
     */
    public boolean startCamera(boolean forceFront) {
        // With forceFront set, the selection is first reset to the front camera with a restart, so
        // the start call below passes false.
        if (forceFront) {
            setUsingBackCamera(false, true);
        }

        // The following line really means "Start Camera" in Mibevo-land
        boolean result = NativeClientStartCamera(getUsingBackCamera());

        String uiEvent;
        // The order of checks matters. A failed start on a client with no connections is labelled
        // not-connected even if the camera is on, and only a connected client can be labelled
        // already-on.
        if (result) {
            uiEvent = "start_camera_success";
        } else if (!NativeClientHasConnections()) {
            uiEvent = "start_camera_failed_client_not_connected";
        } else if (NativeClientIsCameraOn()) {
            uiEvent = "start_camera_success_already_on";
        } else {
            uiEvent = "start_camera_fail";
        }
        reportNativeResult(uiEvent);

        Logging.debug(TAG, "NativeRoundsVideoClient startCamera status = " + uiEvent + " result= "
                + result);

        // The native boolean is returned unchanged, so a camera that was already on still gives
        // false to the caller, even though its log label says success.
        return result;
    }

    public void stopCamera() {
        NativeClientStopCamera();
    }

    /**
     * Uses the same pattern as startCamera, with the mic state queries. For example, a false start
     * with connections present and the mic already on logs "start_mic_success_already_on" and
     * returns false.
     */
    public boolean startMic() {
        boolean result = NativeClientStartMic();
        String uiEvent;
        if (result) {
            uiEvent = "start_mic_success";
        } else if (!NativeClientHasConnections()) {
            uiEvent = "start_mic_failed_client_not_connected";
        } else if (NativeClientIsMicOn()) {
            uiEvent = "start_mic_success_already_on";
        } else {
            uiEvent = "start_mic_fail";
        }
        reportNativeResult(uiEvent);

        Logging.debug(TAG, "NativeRoundsVideoClient startMic - EXIT " + uiEvent + " result= "
                + result);
        return result;
    }

    public void stopMic() {
        NativeClientStopMic();
    }

    /**
     * Uses the same pattern again for the speakers, and likewise returns false when the speakers
     * were already on.
     */
    public boolean startSpeakers() {
        boolean result = NativeClientStartSpeakers();
        String uiEvent;
        if (result) {
            uiEvent = "start_speakers_success";
        } else if (!NativeClientHasConnections()) {
            uiEvent = "start_speakers_failed_client_not_connected";
        } else if (NativeClientIsSpeakersOn()) {
            uiEvent = "start_speakers_success_already_on";
        } else {
            uiEvent = "start_speakers_fail";
        }
        reportNativeResult(uiEvent);

        Logging.debug(TAG, "#afact NativeRoundsVideoClient startSpeakers - EXIT " + uiEvent
                + " result= " + result);
        return result;
    }

    public void stopSpeakers() {
        NativeClientStopSpeakers();
    }

    /**
     * Returns to the front camera like setUsingBackCamera(false, false), so native is asked not to
     * restart.
     */
    public void resetCamera() {
        m_bIsUsingBackCamera.set(false);
        useBackCamera(false, false);
    }

    /**
     * reportNativeResult passes a one-element array and reads element 0 as the message whenever
     * the returned code is nonzero.
     */
    public native int NativeClientGetError(String[] errLog);

    public void registerAndroidApp() {
        NativeClientRegisterAndroidApp();
    }

    public void autoStartMicrophone(boolean mute) {
        // A native return of 0 counts as failure and is only logged. Any other value passes
        // silently, and no result reaches the caller.
        if (NativeClientAutoStartMicrophone(mute) == 0) {
            reportNativeResult("auto_start_microphone_failed");
        }
    }

    public void autoStartCamera(boolean off) {
        if (NativeClientAutoStartCamera(off) == 0) {
            reportNativeResult("auto_start_camera_failed");
        }
    }

    public void autoStartSpeaker(boolean off) {
        if (NativeClientAutoStartSpeaker(off) == 0) {
            reportNativeResult("auto_start_speakers_failed");
        }
    }

    public void setOrientation(int value) {
        NativeClientSetOrientation(value);
    }

    /**
     * Returns the native handle, or 0 on failure, which initialize turns into its boolean result.
     */
    public long clientStart(String serverAddress, String serverPort, int defWidth, int defHeight,
            int defFps, boolean useAcousticEchoCancellation) {
        // The native client writes its log to a fixed file name
        File mibevoLog = BooyahApplication.files().getFile("mibevo.log");
        // The Android app is registered with native before the client start, on every call.
        registerAndroidApp();
        // The native log path comes from the file above. The debug client path and application id
        // are both passed as null.
        long nativeResult = NativeClientStart(serverAddress, serverPort, defWidth, defHeight,
                defFps, useAcousticEchoCancellation, mibevoLog.getAbsolutePath(), null, null);
        if (nativeResult == 0) {
            reportNativeResult("native_client_start_error");
        }
        return nativeResult;
    }

    /**
     * Native log hook; intentionally does nothing.
     */
    public static void addNative(int category, int id, int logLevel, String logMsg, String threadId) {
    }

    /**
     * Routes native Mibevo log lines to slf4j.
     * 
     * level - fatal, error, warning, info, debug; category - log category; function - the Mibevo
     * function where this log call comes from; msg - the actual log message
     */
    public static void nativeVideoLog(String level, String category, String function, String msg) {

        // Builds a message such as "[net] in function \"connect\": timeout" from the category
        // "net", the function "connect" and the message "timeout".
        String logmessage = "[" + category + "] in function \"" + function + "\": " + msg;

        // The level is matched case-insensitively. Fatal and error go to error, and warning goes
        // to warn. Info, debug and any other level string are dropped. A null level throws a
        // NullPointerException from equalsIgnoreCase.
        if (level.equalsIgnoreCase("fatal") || level.equalsIgnoreCase("error")) {
            MIBEVO_LOGGER.error(logmessage);
        } else if (level.equalsIgnoreCase("warning")) {
            MIBEVO_LOGGER.warn(logmessage);
        } else if (level.equalsIgnoreCase("info")) {
            // Ignore this for now
        } else if (level.equalsIgnoreCase("debug")) {
            // Ignore this for now
        }
    }

    public void clientStop() {
        NativeClientStop();
    }

    public void unregisterAndroidApp() {
        NativeClientUnregisterAndroidApp();
    }

    /**
     * Only logs at debug level and returns nothing. Callers use it to record the native error
     * state next to their own label.
     */
    public void reportNativeResult(String uiEvent) {
        String[] errorString = new String[1];
        int errorNumber = NativeClientGetError(errorString);
        // A zero code replaces whatever text native left with a fixed message. For a nonzero code,
        // element 0 is logged as native set it, which may be null.
        if (errorNumber == 0) {
            errorString[0] = "No Error in Native";
        }
        Logging.debug(TAG, "AdvancedMedia uiEvent: " + uiEvent + ", error: " + errorString[0]
                + " errorId = " + errorNumber);
    }

    /**
     * Reports an attempt event before the native join, then a success or error event. Each event
     * carries the room id parsed by ConferenceId.fromString and the same server address object.
     */
    public boolean joinConference(String sHost, String sPort, String sRoomId) {
        boolean result;
        Logging.debug(TAG, "joinConference " + sHost + ":" + sPort + " id: " + sRoomId);
        MibevoServerAddress mediaUri = new MibevoServerAddress(sHost, sPort);
        Dispatcher.report(new MediaUriEvent("client_comm_rvidyo_connection_attempt",
                ConferenceId.fromString(sRoomId), mediaUri));
        // The result of the join is both returned and used to choose which events below are logged
        // and reported.
        result = NativeClientJoin(sHost, sPort, sRoomId);
        if (!result) {
            reportNativeResult("native_client_join_conference_error");
            Dispatcher.report(new MediaUriEvent("connectivity_native_client_join_conference_error",
                    ConferenceId.fromString(sRoomId), mediaUri));
        } else {
            reportNativeResult("native_client_join_conference_success");
            Dispatcher.report(new MediaUriEvent("connectivity_native_client_join_conference_success",
                    ConferenceId.fromString(sRoomId), mediaUri));
        }
        return result;
    }

    /**
     * Leaves the conference first and then stops the connections. Both calls are always made, and
     * no result is checked.
     */
    public void leaveConference() {
        NativeClientLeave();
        NativeClientStopConnections();
    }

    public void ignoreRemoteVideoStream(String streamName) {
        NativeClientIgnoreVideoStream(streamName);
    }

    public void acceptRemoteVideoStream(String streamName) {
        NativeClientAcceptVideoStream(streamName);
    }

    public boolean remoteAudioShow(String id) {
        return NativeClientShowAudioSource(id);
    }

    public boolean remoteAudioHide(String id) {
        return NativeClientHideAudioSource(id);
    }

    public boolean remoteVideoShow(String id, int width, int height, int fps) {
        Logging.debug(TAG, "remote SHOW : id " + id + " [" + width + "x" + height + ":" + fps
                + "fps]");
        return NativeClientShowVideoSource(id, width, height, fps);
    }

    public boolean remoteVideoHide(String id) {
        return NativeClientHideVideoSource(id);
    }

    /**
     * Calls the same native show method as remoteVideoShow with width, height and fps all 0,
     * rather than a separate restore call.
     */
    public boolean remoteVideoRestore(String id) {
        return NativeClientShowVideoSource(id, 0, 0, 0);
    }

    /**
     * Calls native directly without touching m_bIsUsingBackCamera, so a direct caller leaves
     * getUsingBackCamera out of step. setUsingBackCamera and resetCamera update both.
     */
    public void useBackCamera(boolean useBackCamera, boolean stopSession) {
        NativeClientUseBackCamera(useBackCamera, stopSession);
    }

    /**
     * The register methods here forward the handler object to native unchanged, and so do
     * registerOnErrorCallback, registerOnConferenceEventCallback and registerMessagingListener
     * below.
     */
    public void registerRemoteMediaChangedHandler(OnNativeRegisterRemoteMediaChangedHandler handler) {
        NativeClientRegisterRemoteMediaChangedHandler(handler);
    }

    public void registerOnErrorCallback(OnMibevoErrorHandler handler) {
        NativeClientRegisterOnErrorCallback(handler);
    }

    public void registerOnConferenceEventCallback(OnConferenceEventsHandler handler) {
        NativeClientRegisterOnConferenceEventCallback(handler);
    }

    public void registerMessagingListener(MessagingListener listener) {
        NativeClientRegisterMessagingListener(listener);
    }

    /**
     * The native unregister call takes no argument, so the listener passed here is not forwarded.
     */
    public void unregisterMessagingListener(MessagingListener listener) {
        NativeClientUnregisterMessagingListener();
    }

    public void sendPublicMessage(String msg) {
        NativeClientSendPublicMessage(msg);
    }

    public void sendPrivateMessage(String msg, String destId) {
        NativeClientSendPrivateMessage(msg, destId);
    }

    private native int NativeClientAutoStartMicrophone(boolean mute);

    private native int NativeClientAutoStartCamera(boolean off);

    private native int NativeClientAutoStartSpeaker(boolean off);

    private native void NativeClientUnregisterAndroidApp();

    private native void NativeClientStop();

    private native boolean NativeClientHasConnections();

    private native boolean NativeClientIsMicOn();

    private native boolean NativeClientStartMic();

    private native void NativeClientStopMic();

    private native boolean NativeClientIsSpeakersOn();

    private native boolean NativeClientStartSpeakers();

    private native void NativeClientStopSpeakers();

    private native boolean NativeClientIsCameraOn();

    private native boolean NativeClientStartCamera(boolean useBackCamera);

    private native void NativeClientStopCamera();

    private native void NativeClientLeave();

    private native void NativeClientIgnoreVideoStream(String streamId);

    private native void NativeClientAcceptVideoStream(String streamId);

    private native boolean NativeClientShowAudioSource(String id);

    private native boolean NativeClientHideAudioSource(String id);

    private native boolean NativeClientShowVideoSource(String id, int width, int height, int fps);

    private native boolean NativeClientHideVideoSource(String id);

    private native void NativeClientUseBackCamera(boolean useBackCamera, boolean stopSession);

    private native void NativeClientRegisterRemoteMediaChangedHandler(
            OnNativeRegisterRemoteMediaChangedHandler handler);

    private native void NativeClientRegisterOnErrorCallback(OnMibevoErrorHandler handler);

    private native void NativeClientRegisterOnConferenceEventCallback(
            OnConferenceEventsHandler handler);

    /**
     * Takes the two log paths and the application id last. clientStart is the only caller in this
     * class, and it passes null for the last two.
     */
    private native long NativeClientStart(String serverAddress, String serverPort, int defWidth,
            int defHeight, int defFps, boolean useAcousticEchoCancellation, String mibevoClientPath,
            String debugClientPath, String applicationId);

    private native boolean NativeClientJoin(String sHost, String sPort, String sRoomId);

    private native void NativeClientStopConnections();

    private native void NativeClientRegisterAndroidApp();

    /**
     * Private, and reached only through processLocalCameraFrame, which fixes the format and the
     * horizontal flip.
     */
    private static native void R3DAttachClientVideoFrame(byte[] jData, int width, int height,
            int format, float rotationDegrees, boolean bFlipHorizontally, boolean bFlipVertically);

    public native void NativeClientSetExtraVolume(int nExtraVolumeValue);

    public static native int R3DAttachBitmapImage(int index, byte[] sData, int width, int height);

    public static native int R3DAttachBitmapImageUserIdString(String userId, byte[] sData,
            int width, int height);

    public static native void R3DChangeEffect(int planeIndex, int conferenceIndex);

    public static native void R3DChangeEffectUserIdString(String planeId, int conferenceIndex);

    public static native void R3DRender();

    public static native void R3DInit(int width, int height, float r3dBg, float r3dSpeed);

    public static native int R3DCreateAssetTexture(String assetFilename);

    public static native void R3DAttachImageToParticipant(String userId, String imageAssetFilename,
            float radiusWidth, float radiusHeight, float offsetX, float offsetY, float visibility,
            int zIndex);

    /**
     * Private, and reached only through R3DSetNoCameraIconVisibility and R3DSetMuteIconVisibility,
     * which apply the view-mode rule first.
     */
    private static native void R3DSetParticipantImageVisibility(String userId, int zIndex,
            float visibility);

    public static native void R3DSetTabActive(boolean active);

    public static native void R3DAnimateTransition(int oldState, int newState);

    public static native void R3DStartGroupConference(int numViewports);

    public static native void R3DStartGroupConferenceUserIdString(String myUserId);

    public static native void R3DEndConferenceAnimation();

    public static native void R3DStartSingleConference(int numViewports, int layoutType);

    public static native void R3DJoinGroupParticipant(String userId);

    public static native void R3DLeaveGroupParticipant(String userId);

    public static native void R3DSetOrientation(int orientation);

    public static native void R3DSetDefaultOrientation(int orientation);

    public static native void R3DSetPlaneTransparency(int planeIndex, float alpha);

    public native Rect getCoordinatesForParticipant(String userId);

    public native String getParticipantForCoordinates(float x, float y);

    public static native int R3DGetVideoPlaneX(String userId);

    public static native int R3DGetVideoPlaneY(String userId);

    public static native int R3DGetVideoPlaneWidth(String userId);

    public static native int R3DGetVideoPlaneHeight(String userId);

    public static native int R3DGetVideoPlaneCenterX(String userId);

    public static native int R3DGetVideoPlaneCenterY(String userId);

    public static native int[] R3DGetVideoPlaneCenter(String userId);

    public static native boolean R3DSetPlanePosition(String userId, int x, int y, int z,
            boolean isAnimated);

    public static native void R3DShiftPlane(int conferenceId, float x, float y);

    public static native boolean R3DSetPlaneSize(String userId, int width, int height);

    public static native boolean R3DSetPlaneDefaultSize(int width, int height);

    public static native void R3DFreezeSmallPlane();

    public static native float R3DGetFpsVideoRemote();

    public static native float R3DGetFpsVideoLocal();

    public static native boolean R3DLocalIsInside(int x, int y);

    public static native float R3DLocalGetAspectRatio();

    public static native int R3DRemoteGetCenter(boolean isX);

    public static native void R3DChangeVideoPlaneViewMode(int viewMode);

    public static native int R3DGetRemoteHeight();

    public static native int R3DGetRemotePitch();

    public static native int R3DGetRemoteWidth();

    public static native void RSEEnableAudioRecorder(boolean isPauseEnabled);

    public static native void RSEEnableAudioPlaying(int id);

    public static native void RSESetVolume(float volume);

    public static native float RSEGetFpsAudioRemote();

    public static native double NativeClientGetCallMediaScore(int index);

    public static native int NativeClientGetCallMaxMediaScoreElements();

    public static native void NativeClientSetAssetManager(AssetManager assetManager);

    public static native void NativeClientOnPause();

    public static native void NativeClientOnResume();

    public static native void NativeClientRegisterMediaClient(MediaClient client);

    public static native void NativeClientRegisterMessagingListener(MessagingListener listener);

    public static native void NativeClientUnregisterMessagingListener();

    public static native void NativeClientSendPrivateMessage(String message, String destId);

    public static native void NativeClientSendPublicMessage(String message);

    public static native void NativeClientSetOrientation(int orientation);

    public static native void NativeClientSetRemoteId(int remoteId);

    public static native boolean R3DSetVideoPlaneRingColor(String userId, float iR, float iG,
            float iB, float iA, float oR, float oG, float oB);

    public static native boolean R3DSetVideoPlaneTransparency(String userId, float alpha);

    static {
        try {
            // Runs once when the class is initialized, before any of its native methods can be
            // called.
            System.loadLibrary("RoundsMibevoClient");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("libRoundsMibevoClient.so: UnsatisfiedLinkError");
            Logging.error(TAG, "libRoundsMibevoClient.so not loaded: UnsatisfiedLinkError");
        } catch (Throwable e) {
            Logging.error(TAG, "libRoundsMibevoClient.so not loaded: " + e.getClass().getName());
        }
    }

    public native void NativeClientMuteRemoteParticipant(String userId, boolean mute);

    /**
     * Reports a conference event built from the event name and the room id, parsed by
     * ConferenceId.fromString.
     */
    public static void addNativeReportEvent(String eventName, String bookedRoomIdString) {
        Dispatcher.report(new ConferenceEvent(eventName, ConferenceId
                .fromString(bookedRoomIdString)));
    }

    /**
     * Like addNativeReportEvent, but also attaches the media address of the active conference,
     * looked up at the moment of the call.
     */
    public static void addNativeMediaUriReportEvent(String eventName, String bookedRoomIdString) {
        Dispatcher.report(new MediaUriEvent(eventName, ConferenceId
                .fromString(bookedRoomIdString), BooyahApplication.conferenceManager()
                .getActiveConferenceMediaUri()));
    }

    public static void processLocalCameraFrame(byte[] data, int width, int height,
            float rotationDegrees, boolean bFlipOnChecked) {
        // Always tags the frame with the NV21 format constant and never flips it horizontally.
        // bFlipOnChecked controls only the vertical flip.
        R3DAttachClientVideoFrame(data, width, height, R3D_YUV_NV21_CAMERA_FORMAT,
                rotationDegrees, false, bFlipOnChecked);
    }

    private static final String noVideoStreamFilename = "no_camera_bg.png";
    private static final String muteIconFilename = "mute_icon.png";
    private static final float iconScaleFactor = 0.3f;
    /**
     * Used as both the x and y offset of the mute icon, while the no-camera image uses offsets of
     * 0.
     */
    private static final float iconPosition = -0.66458f;

    /**
     * The texture is created first because its return value, the image width in pixels, is the
     * divisor of the icon scale.
     */
    public static void R3DAddMuteIcon(String participantId, float visibility) {
        int pixelWidth = R3DCreateAssetTexture(muteIconFilename);
        Context context = BooyahApplication.context();
        float windowParticipantSize = context.getResources().getDimension(
                R.dimen.window_participant_size);

        // The dimension is truncated to whole pixels before the float multiply and divide. For
        // example, a size of 150.7 and an icon width of 90 give 0.3 * 150 / 90 = 0.5. A zero width
        // gives an infinite scale rather than an exception, because the division is in float.
        float scale = iconScaleFactor * (int) windowParticipantSize / pixelWidth;
        R3DAttachImageToParticipant(participantId, muteIconFilename, scale, scale, iconPosition,
                iconPosition, visibility, MUTE_INDEX);
    }

    /**
     * Follows the same steps as R3DAddMuteIcon, but scales the image to the full participant size
     * and centers it at offset 0.
     */
    public static void R3DAddNoCameraIcon(String participantId, float visibility) {
        int pixelWidth = R3DCreateAssetTexture(noVideoStreamFilename);
        Context context = BooyahApplication.context();
        float windowParticipantSize = context.getResources().getDimension(
                R.dimen.window_participant_size);
        // Gives the participant size in whole pixels over the image width. For example, 150.7
        // truncated to 150 and divided by 300 gives 0.5, the same in both axes.
        float scale = (float) (int) windowParticipantSize / pixelWidth;
        R3DAttachImageToParticipant(participantId, noVideoStreamFilename, scale, scale, 0, 0,
                visibility, NO_CAMERA_INDEX);
    }

    public static void R3DSetNoCameraIconVisibility(String participantId, float visibility) {
        // Grid view always forces visibility 0, whatever the caller passed. Other view modes use
        // the given value, so for example 1.0 stays 1.0.
        float globalVisibility = (MediaBroker.getCurrentParticipantViewMode() ==
                MediaBroker.ParticipantViewMode.GRID_VIEW_MODE) ? 0 : visibility;
        R3DSetParticipantImageVisibility(participantId, NO_CAMERA_INDEX, globalVisibility);
    }

    public static void R3DSetMuteIconVisibility(String participantId, float visibility) {
        // Applies the same grid-view rule as the no-camera image, but to the mute slot.
        float globalVisibility = (MediaBroker.getCurrentParticipantViewMode() ==
                MediaBroker.ParticipantViewMode.GRID_VIEW_MODE) ? 0 : visibility;
        R3DSetParticipantImageVisibility(participantId, MUTE_INDEX, globalVisibility);
    }
}
