package com.mibevo.LmiDeviceManager;

/**
 * One capture mode of a camera, as offered to the native video capturer: the pixel format
 * ("NV21"), the frame size and the frame-rate range in frames per second.
 */
public class LmiVideoCapturerCapability {

	public final String format;
	public final int width;
	public final int height;
	public final int minFrameRate;
	public final int maxFrameRate;

	public LmiVideoCapturerCapability(String format, int width, int height, int minFrameRate, int maxFrameRate) {
		this.format = format;
		this.width = width;
		this.height = height;
		this.minFrameRate = minFrameRate;
		this.maxFrameRate = maxFrameRate;
	}
}
