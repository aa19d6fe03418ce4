/*
 * Turns wired-headset plug broadcasts into audio routing. Each broadcast that carries a "state"
 * extra is reduced to connected or not. Only a change from the last seen state reroutes the shared
 * audio manager and then notifies the optional listener.
 */
package com.elrorel.booyah.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetConnectionReceiver extends BroadcastReceiver {

    private static final String TAG =
            HeadsetConnectionReceiver.class.getSimpleName();

    private IAudioOutput mAudioOutputListener = null;
    private boolean mHeadsetConnected = false;

    public void setupAudioOutputListener(IAudioOutput listener) {
        mAudioOutputListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if ( intent.hasExtra("state") ) {

            boolean connected = (intent.getIntExtra("state", 0) != 0);

            audioOutputConnected(connected);
        }

    }

    /**
     * invoked when headset is connected/disconnected
     *
     * @param bConnected  true: headset connected
     */
    private void audioOutputConnected(boolean bConnected) {

        // Repeated broadcasts with the same state are ignored, and since the flag starts false, an
        // initial unplugged report causes no rerouting.
        if (mHeadsetConnected != bConnected) {
            mHeadsetConnected = bConnected;

            // Connected routes to the earphone and disconnected to the speaker; routing is applied
            // before the listener runs, so the listener already sees the new route.
            RoundsAudioManager.INSTANCE.setRoutingToEarphone(bConnected);


            // tell other objects about headset connection state change
            if (null != mAudioOutputListener) {
                mAudioOutputListener.onIAudioOutputChanged(bConnected);
            }

        }
    }

}
