/*
 * Audio constants, including the 16000 sample rate that both devices report.
 */
package com.mibevo.LmiDeviceManager;

public class LmiSettings {
	public static final int DEFAULT_SAMPLE_RATE = 16000;
	public static final int AUDIO_NUMBER_OF_FRAMES = 10;
}
