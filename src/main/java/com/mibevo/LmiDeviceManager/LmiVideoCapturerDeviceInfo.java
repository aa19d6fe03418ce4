package com.mibevo.LmiDeviceManager;

/**
 * Describes one camera to the native video capturer, as LocalCameraManager enumerates it:
 * name "Cam"+index, id the camera index, and whether it faces "Front" or "Back".
 */
public class LmiVideoCapturerDeviceInfo {

	public final String name;
	public final String id;
	public final String displayName;
	public final String position;

	public LmiVideoCapturerDeviceInfo(String name, String id, String displayName, String position) {
		this.name = name;
		this.id = id;
		this.displayName = displayName;
		this.position = position;
	}
}
