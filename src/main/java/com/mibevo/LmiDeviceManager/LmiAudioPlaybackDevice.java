/*
 * Playback device for remote audio frames. Start allocates a zero-filled frame sized from the
 * format and locks the shared audio manager, stop unlocks it, and aquireFrame returns the same
 * buffer on every call.
 */
package com.mibevo.LmiDeviceManager;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.audio.RoundsAudioManager;

import java.nio.ByteBuffer;

public class LmiAudioPlaybackDevice implements NativeRoundsMibevoClient.RemoteAudioFrameClient {

	byte[] mDummyFrame = null;

	public LmiAudioPlaybackDevice(String deviceId) {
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
		// Same sizing as the capturer: 16000 Hz at 20 ms gives 320 samples and 640 bytes.
		int noOfSamples = samplingRate / 1000 * packetInterval; // samples
		int buffLen = noOfSamples * 2;
		mDummyFrame = ByteBuffer.allocate(buffLen).array();
		RoundsAudioManager.INSTANCE.lockAudio();
		return true;
	}

	public void stop() {
		// Pairs with the lockAudio call in start.
		RoundsAudioManager.INSTANCE.unlockAudio();
	}

	@Override
	public boolean canProcessRemoteAudioFrame() {
		return true;
	}

	@Override
	public byte[] aquireFrame() {
		return mDummyFrame;
	}

	@Override
	public void releaseFrame(byte frame[]) {
	}
}
