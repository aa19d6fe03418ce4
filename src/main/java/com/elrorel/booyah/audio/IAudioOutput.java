package com.elrorel.booyah.audio;

/**
 * Receives headset connect and disconnect changes, forwarded by HeadsetConnectionReceiver.
 */
public interface IAudioOutput {

    /**
     * To be invoked when any output device connected/disconnected
     *
     * @param connected true if an output device is connected
     */
    public void onIAudioOutputChanged(boolean connected);
}
