package com.elrorel.booyah.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.Logging;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class controls the audio playing and streaming over Booyah.
 */
public enum RoundsAudioManager {

    /**
     * Single process-wide instance. The constructor runs on first access and needs
     * BooyahApplication.context() to be ready by then.
     */
    INSTANCE;

    private static final String TAG = RoundsAudioManager.class.getSimpleName();
    public static final int STANDARD_AUDIO_FRAME_SIZE_MS = 40;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. The wake lock lapses after this even if unlockAudio() is
     * never called.
     */
    public static final int ROUNDS_WAKELOCK_TIMEOUT_MS = 30 * 60 * 1000;    // 30 minutes

    public static final int ROUNDS_AUDIO_TRACK = 0;

    public int samplingRate;
    public int bitsPerSample;
    public int numberOfChannels;
    public int deviceId;
    public int packetInterval;

    private AtomicBoolean isRegisterRoundsAudio;

    private int mBackupVolume;

	/**
	 * Fair semaphore starting with zero permits, so acquirers block until something releases a
	 * permit.
	 */
	public final Semaphore completeStartUp = new Semaphore(0 , true );
	public boolean 			isStarted = false;
	/**
	 * Last routing choice, reapplied when audio focus is regained.
	 */
	boolean 				mRoutingToEarphone = false;

    /*
     * Tracks audio focus
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {

                    switch ( focusChange ) {

                        // On regaining focus the mic restarts, and setRoutingToEarphone restores
                        // the saved routing and mBackupVolume.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            MediaBroker.INSTANCE.startMic();
                            setRoutingToEarphone(mRoutingToEarphone);
                            break;
                        // Every kind of loss, including the duckable one, is handled the same way:
                        // the mic stops until focus comes back.
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            MediaBroker.INSTANCE.stopMic();
                            MediaBroker.INSTANCE.unregisterTelephonyListener();
                            break;
                        default:
                            break;
                    }
                }
            };

    HeadsetConnectionReceiver mHeadsetConnectionReceiver =
            new HeadsetConnectionReceiver();

    //auxiliary volume increase on top of max volume
    private int mExtraVolume;
    /**
     * Upper bound for mExtraVolume. The boost steps from 0 to 10, and the progress bar shows that
     * value.
     */
    public final int VOLUME_STEPS_NUM = 10;
    private int mProgressBarTasks;
    private int mAudioMode;
    PowerManager.WakeLock mSoundWakelock;

    RoundsAudioManager(){
        isRegisterRoundsAudio = new AtomicBoolean();
        mExtraVolume = 0;
        mProgressBarTasks = 0;
        mAudioMode = AudioManager.MODE_NORMAL;
        mBackupVolume = 0;
        mSoundWakelock = null;

        AudioManager audioManager = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);

        // The backup volume starts at the voice-call maximum. The first routing call therefore
        // sets the call volume to max unless setMute or a volume key stored another level first.
        mBackupVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Acquires a partial wake lock for the audio session; unlockAudio() releases it.
     */
    public final void lockAudio() {
        PowerManager pm = (PowerManager)BooyahApplication.context().getSystemService(Context.POWER_SERVICE);

        // Any earlier lock is released first, so repeated lockAudio() calls hold one lock, not
        // several.
        unlockAudio();

        mSoundWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundWakelockTag");
        mSoundWakelock.acquire(ROUNDS_WAKELOCK_TIMEOUT_MS);
    }

    /**
     * This function unlocks the mobile from not going to sleep mode
     */
    public final void unlockAudio() {
        if (null != mSoundWakelock) {
            if (mSoundWakelock.isHeld()) {
                mSoundWakelock.release();
            }
            mSoundWakelock = null;
        }
    }

    /**
     * This function does all the audio registration job needed for booyah.
     *
     *  @param bAudioOnly     if true runs in audio-only mode (ie., without video)
     */
    public final boolean registerRoundsAudio(boolean bAudioOnly) {
        // Set before any other work. If a later step throws, the flag still lets
        // unregisterRoundsAudio run its teardown.
        isRegisterRoundsAudio.set(true);

        AudioManager audioManager = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);

        // Saved so that unregisterRoundsAudio can restore the previous mode.
        mAudioMode = audioManager.getMode();
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (SecurityException e) {
            // Only the missing-Bluetooth-permission failure is swallowed: a toast is shown and the
            // mode stays unchanged. Any other SecurityException propagates with the registered
            // flag already true.
            if(e.getMessage().startsWith("Need BLUETOOTH permission")){
                Toast.makeText(BooyahApplication.context(), BooyahApplication.context().getString(R.string.b_error_bluetooth_not_supported), Toast.LENGTH_LONG).show();
            } else {
                throw e;    // re-throw
            }
        }
        audioManager.setMicrophoneMute(false);

        int result = audioManager.requestAudioFocus(
                    mAudioFocusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        // A failed focus request is only logged. Registration carries on and still returns true.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logging.warning(TAG, "Audio focus REQUEST FAILED");
        }

        // monitor changes in headset connection
        BooyahApplication.context().registerReceiver(mHeadsetConnectionReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // In video mode the earphone is used only if a wired headset or an A2DP device is detected
        // right now. Later plug events are handled by the receiver.
        if (bAudioOnly) {
            // In audio-only mode audio should always be output to the earphone,
            setRoutingToEarphone(true);
        } else {
            setRoutingToEarphone(isAudioOutputConnected());
        }

        // The boost resets to 0 on every registration.
        mExtraVolume = 0;
        MediaBroker.INSTANCE.setExtraVolume(mExtraVolume);

        // Native playback is enabled last, after routing and volume are set. unregisterRoundsAudio
        // passes 0 to turn it off.
        NativeRoundsMibevoClient.RSEEnableAudioPlaying(1);

        return true;
    }

    /**
     * This function does all the un-registration job for all audio components in
     * Booyah.
     */
    public final void unregisterRoundsAudio() {
        // Only the first call after a registration tears down. A second unregisterReceiver on the
        // same receiver would throw IllegalArgumentException.
        if ( !isRegisterRoundsAudio.getAndSet(false) ) {
            return ;
        }

        BooyahApplication.context().unregisterReceiver(mHeadsetConnectionReceiver);

        // free the audio resources allocated by the OS to us.
        AudioManager am = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusListener);
        // Restores the mode captured in registerRoundsAudio.
        am.setMode(mAudioMode);

        NativeRoundsMibevoClient.RSEEnableAudioPlaying(0);
    }

    /**
     * The function set the app voice stream to be player
     */
    public final void setAudioStream(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * set the stream back to it default
     */
    public final void setDefaultStream(Activity activity) {
        //set back to default
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    public final void setAudioRingStream(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_RING);
    }

    /**
     *  Mutes the audio output
     */
    public final void setMute() {
        AudioManager audioManager = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);
        // The current level is saved so the next setRoutingToEarphone brings it back. mExtraVolume
        // itself is left unchanged; only the applied boost goes to 0.
        mBackupVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        MediaBroker.INSTANCE.setExtraVolume(0);
    }

    /**
     * Setup audio output listener
     * @param listener notified when an output device is connected/disconnected
     */
    public final void setupAudioOutputListener(IAudioOutput listener) {
        mHeadsetConnectionReceiver.setupAudioOutputListener(listener);
    }

    /**
     * Handles volume key press
     *
     * @param keyCode the pressed key
     * @param event the key event
     * @param progressBar shows the extra (boost) volume level
     * @return true if handled
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event, final ProgressBar progressBar) {
        // Only volume keys are consumed. Any other key returns false so the caller handles it.
        if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            AudioManager audioManager = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);

            // max and current call volume
            int nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

            int nVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            boolean bRegularVolumeChanged = false;

            // Volume down lowers the system call volume only while no boost is active. For
            // example, at max with boost 3, a press takes the boost to 2 and leaves the stream
            // alone.
            if ( nVolume <= nMaxVolume && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mExtraVolume == 0) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);

                bRegularVolumeChanged = true;
            }

            // Volume up raises the system volume until it reaches max. Only after that do further
            // presses add boost steps.
            if ( nVolume < nMaxVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);

                bRegularVolumeChanged = true;
            }

            if ( bRegularVolumeChanged ) {
                // The backup follows user changes, so rerouting keeps the level the user chose.
                mBackupVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            } else {
                // The boost is clamped to 0..VOLUME_STEPS_NUM. At max volume, ten presses reach 10
                // and an eleventh leaves it at 10.
                if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP && mExtraVolume < VOLUME_STEPS_NUM) {
                    ++mExtraVolume;
                } else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mExtraVolume > 0) {
                    --mExtraVolume;
                }

                // apply extra volume
                MediaBroker.INSTANCE.setExtraVolume(mExtraVolume);

                // Runs on the progress bar's UI thread and counts pending hide tasks, so only the
                // last one hides the bar.
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        // update volume progress bar
                        ++mProgressBarTasks;

                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);

                            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(200);
                            progressBar.startAnimation(anim);
                        }

                        progressBar.setProgress(mExtraVolume);
                    }
                });

                // hide volume progress bar on timeout
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide if we are last task
                        --mProgressBarTasks;
                        // Each press posts one show task and one hide task 2000 ms later. The
                        // counter reaches 0 only when no newer press is pending, so rapid presses
                        // keep the bar visible until 2 s after the last one.
                        if (mProgressBarTasks == 0) {
                            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(200);
                            progressBar.startAnimation(anim);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // GONE only after the fade-out ends. The show path checks
                                    // visibility and fades the bar in again.
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    }
                }, 2000);
            }

            return true;
        }

        return false;
    }

    /**
     * Checks if any output device is connected
     *
     * @return true if a wired headset or a bluetooth A2DP device is on
     */
    public final boolean isAudioOutputConnected() {
        AudioManager audioManager = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);

        boolean bWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        boolean bBluetoothA2DpOn = audioManager.isBluetoothA2dpOn();

        // Only a wired headset or Bluetooth A2DP counts. Other outputs are not checked.
        return bWiredHeadsetOn || bBluetoothA2DpOn;
    }

    /**
     * Chooses where the audio will be output to
     *
     * @param isToEarphone true to route to the earphone, false to the speaker
     */
    public final void setRoutingToEarphone(boolean isToEarphone) {
        AudioManager audioManager = (AudioManager) BooyahApplication.context().getSystemService(Context.AUDIO_SERVICE);

        // Every routing change also unmutes the call stream and the mic and restores
        // mBackupVolume, which undoes setMute.
        audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mBackupVolume, 0);

        audioManager.setMicrophoneMute(false);

        boolean isToSpeakers = !isToEarphone;

        // The speakerphone is touched only when its state differs from the target.
        if (audioManager.isSpeakerphoneOn() != isToSpeakers) {
            audioManager.setSpeakerphoneOn(isToSpeakers);
        }

        // Kept for reapplying on audio focus gain.
        mRoutingToEarphone = isToEarphone;
    }

}
