/*
 * Holds intent action names for broadcasts, each prefixed with this class's simple name; for
 * example, REMOTE_VIDEO_RECEIVED is "RoundsEvent.RemoteVideoReceived".
 */
package com.elrorel.booyah;

public final class RoundsEvent {

	/**
	 * Renaming this class changes every action value, so senders and receivers must both use these
	 * constants.
	 */
	private static final String CLASS = RoundsEvent.class.getSimpleName();
	
	public static final String CAMERA_CHANGING = CLASS + ".CameraChanging";
	public static final String CAMERA_CHANGED = CLASS + ".CameraChanged";
	
	public static final String REMOTE_CAMERA_CHANGED = CLASS + ".RemoteCameraChanged";
	public static final String REMOTE_MIC_CHANGED = CLASS + ".RemoteMicChanged";
	public static final String REMOTE_AUDIO_RECEIVED = CLASS + ".RemoteAudioReceived";
	public static final String REMOTE_VIDEO_RECEIVED = CLASS + ".RemoteVideoReceived";
}
