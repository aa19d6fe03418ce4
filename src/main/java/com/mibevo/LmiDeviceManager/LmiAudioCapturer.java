/*
 * Capture device that writes the device id and the requested audio format into the shared
 * RoundsAudioManager singleton. The constructor stores the parsed id, start allocates a
 * zero-filled frame and records the format, and aquireFrame hands out that same buffer until the
 * next start.
 */
package com.mibevo.LmiDeviceManager;

import com.elrorel.booyah.audio.RoundsAudioManager;

import java.nio.ByteBuffer;

public class LmiAudioCapturer {

	private static final String TAG = LmiAudioCapturer.class.getSimpleName();
	byte[] mDummyFrame = null;

	/**
	 * Throws NumberFormatException if deviceId is not a decimal integer.
	 */
	LmiAudioCapturer(String deviceId) {
		RoundsAudioManager.INSTANCE.deviceId = Integer.parseInt(deviceId);
	}

	public int getSampleRate() {
		return LmiSettings.DEFAULT_SAMPLE_RATE;
	}

	public int getNumberOfChannels() {
		return 1;
	}

	public int getBitsPerSample() {
		return 16;
	}

	public boolean start(int samplingRate, int numberOfChannels,
			int bitsPerSample, int packetInterval) {
		// Sized from this call's format. Integer division: 16000 Hz at 20 ms gives 16 * 20 = 320
		// samples.
		int noOfSamples = samplingRate / 1000 * packetInterval; // samples
		// Two bytes per sample, so 320 samples become 640 bytes.
		int buffLen = noOfSamples * 2;
		mDummyFrame = ByteBuffer.allocate(buffLen).array();
		RoundsAudioManager.INSTANCE.samplingRate = samplingRate;
		RoundsAudioManager.INSTANCE.numberOfChannels = numberOfChannels;
		RoundsAudioManager.INSTANCE.bitsPerSample = bitsPerSample;
		RoundsAudioManager.INSTANCE.packetInterval = packetInterval;
		return true;
	}

	public void stop() {
	}

	public boolean isRunning() {
		return true;
	}

	/**
	 * Returns null until start has been called.
	 */
	public byte[] aquireFrame() {
		return mDummyFrame;
	}

	public void releaseFrame(byte frame[]) {
	}

	float m_fDist = 40;
	final int FRAMES_TO_AVG = 50;
	final float FRAME_AVG_COEFF = 0.02f;
	long lCounter = 0;
}
