package com.mibevo.LmiDeviceManager;

import java.util.LinkedList;

/**
 * The queue of camera frames between the Java camera and the native video capturer. The camera
 * preview adds each frame through MediaBroker.sendLocalFrame; the native side takes frames from
 * it and gives each buffer back to the camera with MediaBroker.releaseLocalFrame. The frames are
 * the camera's own callback buffers, so the queue is cleared when the camera stops.
 */
public class LmiVideoCapturerInternal {

	private final LinkedList<byte[]> mFrameList = new LinkedList<byte[]>();

	public LmiVideoCapturerInternal() {
	}

	public void addFrameToList(byte[] frame) {
		synchronized (mFrameList) {
			mFrameList.add(frame);
		}
	}

	/**
	 * Drops every queued frame, since their buffers belong to a camera that is being stopped.
	 */
	public void clearCameraPool() {
		synchronized (mFrameList) {
			mFrameList.clear();
		}
	}
}
