/*
 * Gathers call media-quality figures into one "callended_mediaquality_info" conference event.
 * Samples arrive through addElementScore or addTrafficStat and are summed per metric in two arrays
 * indexed by the ordinal of native_events_order. finalize then turns each sum into an average and
 * writes it through setValue into the matching serialized field. setValue can also store a single
 * value given at the end of the call. clear empties the sums and the traffic baselines so that
 * sampling can begin again. Traffic sampling runs only after setApplicationUID has supplied a
 * non-zero uid.
 */
package com.elrorel.booyah.analytics;

import android.net.TrafficStats;

import com.google.gson.annotations.SerializedName;
import com.elrorel.booyah.conference.Conference;

public class CallScoreEvent extends ConferenceEvent {

	/**
	 * Divisor that turns the byte deltas in addTrafficStat into whole kilobytes.
	 */
	private static final int	OneKB				= 1024;
	@SerializedName("audio_record_fps")
	private double				mAudioRecordFPS                                      = 0;
	@SerializedName("audio_record_frame_count")
	private int					mAudioRecordFrameCount                               = 0;
	@SerializedName("audio_send_fps")
	private double				mAudioSendFps                                        = 0;
	@SerializedName("audio_send_deviation")
	private double				mAudioSendDeviation                                  = 0;
	@SerializedName("audio_send_frame_count")
	private int					mAudioSendFrameCount                                 = 0;
	@SerializedName("video_send_success")
	private double				mVideoSendSuccess                                    = 0;
	@SerializedName("audio_send_success")
	private double				mAudioSendSuccess                                    = 0;
	@SerializedName("video_fetch_fps")
	private double				mVideoFetchFps                                       = 0;
	@SerializedName("video_send_fps")
	private double				mVideoSendFps                                        = 0;
	@SerializedName("render_fps")
	private double				mRenderFPS                                           = 0;
	@SerializedName("received_audio_fps")
	private double				mReceivedAudioFPS                                    = 0;
	@SerializedName("received_audio_deviation")
	private double				mReceivedAudioDeviation                              = 0;
	@SerializedName("received_audio_frame_count")
	private int					mReceivedAudioFrameCount                             = 0;
	@SerializedName("play_audio_fps")
	private double				mPlayAudioFPS                                        = 0;
	@SerializedName("play_latency_fps")
	private double				mPlayAudioLatency                                    = 0;
	@SerializedName("play_audio_frame_count")
	private int					mPlayAudioFrameCount                                 = 0;
	@SerializedName("audioplay_volume_hi")
	private double				mPlayVolumeHi                                        = 0;
	@SerializedName("audioplay_volume_dc")
	private double				mPlayVolumeDC                                        = 0;
	@SerializedName("localmic_in_volume_hi")
	private double				mLocalMicInVolumeHi                                  = 0;
	@SerializedName("localmic_in_volume_dc")
	private double				mLocalMicInVolumeDC                                  = 0;
	@SerializedName("localmic_out_volume_hi")
	private double				mLocalMicOutVolumeHi                                 = 0;
	@SerializedName("localmic_out_volume_dc")
	private double				mLocalMicOutVolumeDC                                 = 0;
	@SerializedName("volume_enhancement")
	private double				mVolumeEnhancement                                   = 0;
	@SerializedName("received_video_fps")
	private double				mReceivedVideoFPS                                    = 0;
	@SerializedName("received_video_deviation")
	private double				mReceivedVideoDeviation                              = 0;
	@SerializedName("received_video_resolution")
	private double				mReceivedVideoResolution                             = 0;
	@SerializedName("transmitted_bytes")
	private double				mTransmittedBytes                                    = 0;
	@SerializedName("received_bytes")
	private double				mReceivedBytes                                       = 0;
	@SerializedName("local_audio_duration")
	private int			        mLocalAudioDuration                                  = 0;
	@SerializedName("local_video_duration")
	private int			        mLocalVideoDuration                                  = 0;
	@SerializedName("remote_audio_duration")
	private int			        mRemoteAudioDuration                                 = 0;
	@SerializedName("remote_video_duration")
	private int			        mRemoteVideoDuration                                 = 0;
	@SerializedName("group_audio_fps")
	private double				mGroupAudioFPS                                       = 0;
	@SerializedName("group_video_fps")
	private double				mGroupVideoFPS                                       = 0;
	@SerializedName("group_audio_duration")
	private double				mGroupAudioDuration                                  = 0;
	@SerializedName("group_video_duration")
	private double				mGroupVideoDuration                                  = 0;
	@SerializedName("group_participants_count")
	private int				mGroupParticipantsCount                          	 = 0;

	/**
	 * The ordinal of each constant is its index into elementsCounter and elementsTotal. The
	 * trailing numbers beside some constants equal their ordinals, so inserting or reordering
	 * constants shifts every later index. There are 37 constants, and setValue has one case for
	 * each.
	 */
	public enum native_events_order {
		LOCAL_AUDIO_RECORDING_FPS,
		LOCAL_AUDIO_RECORDING_FRAME_COUNT,
		LOCAL_AUDIO_SENDING_FPS, //  2
		LOCAL_AUDIO_SENDING_DEVIATION, //3
		LOCAL_AUDIO_SENDING_SUCCESS, // 4
		LOCAL_AUDIO_SENDING_FRAME_COUNT,
		LOCAL_VIDEO_RECORDING_FPS, // 6
		LOCAL_VIDEO_SENDING_FPS,
		LOCAL_VIDEO_SENDING_SUCCESS,
		LOCAL_RENDERING_FPS, // 9
		LOCAL_ENHANCED_VOLUME_VALUE, // 10
		REMOTE_AUDIO_RECEIVING_FPS,
		REMOTE_AUDIO_RECEIVING_DEVIATION,
		REMOTE_AUDIO_RECEIVING_FRAME_COUNT,
		REMOTE_AUDIO_PLAYING_FPS,
		REMOTE_AUDIO_PLAYING_FRAME_COUNT,
		REMOTE_AUDIO_LATENCY_VALUE,
		REMOTE_VIDEO_PLAYING_FPS,
		REMOTE_VIDEO_RECEIVING_DEVIATION,
		REMOTE_VIDEO_RESOLUTION_VALUE,
		REMOTE_AUDIO_HI_VOLUME_VALUE,
		REMOTE_AUDIO_DC_VOLUME_VALUE,	
		LOCAL_MIC_IN_HI_VOLUME_VALUE,
		LOCAL_MIC_IN_DC_VOLUME_VALUE,
		LOCAL_MIC_OUT_HI_VOLUME_VALUE,
		LOCAL_MIC_OUT_DC_VOLUME_VALUE,
		LOCAL_AUDIO_DURATION,
		LOCAL_VIDEO_DURATION,
		REMOTE_AUDIO_DURATION,
		REMOTE_VIDEO_DURATION,
		GROUP_AUDIO_FPS,
		GROUP_AUDIO_DURATION,
		GROUP_VIDEO_FPS,
		GROUP_VIDEO_DURATION,
		GROUP_PARTICIPANTS_COUNT,
		TRANSMITTED_BYTES_VALUE,
		RECEIVED_BYTES_VALUE,
	};

	/**
	 * Number of samples added per metric. It is zero for metrics that were never sampled, and
	 * finalize skips those metrics.
	 */
	private int[] elementsCounter = new int[native_events_order.values().length];
	/**
	 * Running sum of the samples per metric. It is divided by the matching counter in finalize.
	 */
	private double[] elementsTotal = new double[native_events_order.values().length];
	
	/**
	 * Zero means no uid was set, and addTrafficStat then does nothing.
	 */
	private int	mAppUID = 0;

	// ***************************************************
	// *************** C TOR *********************
	// ***************************************************

	public CallScoreEvent(Conference conference) {
		// Both constructors use the same event name. This one lets ConferenceEvent substitute the
		// no-conference id when the conference or its id is null.
		super("callended_mediaquality_info", conference);
	}
	
	// when we don't have the Conference object, just the ID
	public CallScoreEvent(String conferenceId) {
		// The id string is stored as given, with no substitution when it is null.
		super("callended_mediaquality_info", conferenceId);
	}
	
	/**
	 * Call this with a non-zero uid before the first addTrafficStat, or no traffic samples are
	 * taken.
	 */
	public void setApplicationUID(int appUID){
		mAppUID = appUID;
	}
	
	/**
	 * Resets both accumulators and both traffic baselines, so the next addTrafficStat only records
	 * a new baseline. Fields already written by finalize or setValue keep their values.
	 */
	public void clear(){
		for (int i = 0; i < native_events_order.values().length; ++i){
			elementsCounter[i] = 0;
			elementsTotal[i] = 0;
		}
		mPrevSnd = 0;
		mPrevRcv = 0;
	}
	
	@Override
	public void finalize(){
		for (int i = 0; i < native_events_order.values().length; ++i){
			if (elementsCounter[i] > 0){
				setValue(native_events_order.values()[i], elementsTotal[i]/elementsCounter[i]);
			}
		}
	}
	
	/**
	 * Each call counts as one sample for the given metric. Nothing is written to the serialized
	 * fields until finalize runs.
	 */
	void addElementScore(native_events_order element, double value){
		++elementsCounter[element.ordinal()];
		elementsTotal[element.ordinal()] += value;
	}
	
	/**
	 * set value received from native at endof call and save it in the event
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue(native_events_order key, double value) {
		// Every constant maps to exactly one field. For int fields the (int) cast drops the
		// fraction toward zero, and a later call for the same key overwrites the earlier value.
		switch (key) {
		case LOCAL_AUDIO_RECORDING_FPS       : setAudioRecordFPS(value); break;
		case LOCAL_AUDIO_RECORDING_FRAME_COUNT: setAudioRecordFrameCount((int)value); break;
		case LOCAL_AUDIO_SENDING_FPS         : setAudioSendFps(value); break;
		case LOCAL_AUDIO_SENDING_DEVIATION   : setAudioSendDeviation(value); break;
		case LOCAL_AUDIO_SENDING_SUCCESS     : setAudioSendSuccess(value); break;
		case LOCAL_AUDIO_SENDING_FRAME_COUNT : setAudioSendFrameCount((int)value); break;
		case LOCAL_VIDEO_RECORDING_FPS       : setVideoFetchFps(value); break;
		case LOCAL_VIDEO_SENDING_FPS         : setVideoSendFps(value); break;
		case LOCAL_VIDEO_SENDING_SUCCESS     : setVideoSendSuccess(value); break;
		case LOCAL_RENDERING_FPS             : setRenderFPS(value); break;
		case LOCAL_ENHANCED_VOLUME_VALUE     : setVolumeEnhancement(value); break;
		case REMOTE_AUDIO_RECEIVING_FPS      : setReceivedAudioFPS(value); break;
		case REMOTE_AUDIO_RECEIVING_DEVIATION: setAudioReceivedDeviation(value); break;
		case REMOTE_AUDIO_RECEIVING_FRAME_COUNT: setAudioReceivedFrameCount((int)value); break;
		case REMOTE_AUDIO_PLAYING_FPS        : setPlayAudioFPS(value); break;
		case REMOTE_AUDIO_PLAYING_FRAME_COUNT: setAudioPlayFrameCount((int)value); break;
		case REMOTE_AUDIO_LATENCY_VALUE      : setPlayAudioLatency(value); break;
		case REMOTE_VIDEO_PLAYING_FPS        : setReceivedVideoFPS(value); break;
		case REMOTE_VIDEO_RECEIVING_DEVIATION: setVideoReceivedDeviation(value); break;
		case REMOTE_VIDEO_RESOLUTION_VALUE   : setReceivedVideoResolution(value); break;
		case REMOTE_AUDIO_HI_VOLUME_VALUE    : setPlayVolumeHi(value); break;
		case REMOTE_AUDIO_DC_VOLUME_VALUE    : setPlayVolumeDC(value); break;
		case LOCAL_MIC_IN_HI_VOLUME_VALUE    : setMicInVolumeHi(value); break;
		case LOCAL_MIC_IN_DC_VOLUME_VALUE    : setMicInVolumeDC(value); break;
		case LOCAL_MIC_OUT_HI_VOLUME_VALUE   : setMicOutVolumeHi(value); break;
		case LOCAL_MIC_OUT_DC_VOLUME_VALUE   : setMicOutVolumeDC(value); break;
		case TRANSMITTED_BYTES_VALUE         : setTransmittedBytes(value); break;
		case RECEIVED_BYTES_VALUE            : setReceivedBytes(value); break;
		case LOCAL_AUDIO_DURATION            : setLocalAudioDuration((int)value);break;
		case LOCAL_VIDEO_DURATION            : setLocalVideoDuration((int)value);break;
		case REMOTE_AUDIO_DURATION           : setRemoteAudioDuration((int)value);break;		
		case REMOTE_VIDEO_DURATION           : setRemoteVideoDuration((int)value);break;
		case GROUP_AUDIO_FPS                 : setGroupAudioFPS(value);break;
		case GROUP_VIDEO_FPS                 : setGroupVideoFPS(value);break;
		case GROUP_AUDIO_DURATION            : setGroupAudioDuration(value);break;
		case GROUP_VIDEO_DURATION            : setGroupVideoDuration(value);break;
		case GROUP_PARTICIPANTS_COUNT        : setGroupParticipantCount((int)value);break;
		}
	}
	
	

	// ************************************************
	// **************** SETTERS ***********************
	// ************************************************


	
	void setGroupParticipantCount(int count){
		// These package-private setters only assign their field. setValue is the one shown caller
		// that maps metric keys onto them.
		mGroupParticipantsCount = count;
	}
	
	void setGroupAudioFPS(double val){
		mGroupAudioFPS = val;
	}
	
	void setGroupVideoFPS(double val){
		mGroupVideoFPS = val;
	}
	
	void setGroupAudioDuration(double val){
		mGroupAudioDuration = val;
	}
	
	void setGroupVideoDuration(double val){
		mGroupVideoDuration = val;
	}

	void setLocalAudioDuration(int val){
		mLocalAudioDuration = val;
	}
	
	void setRemoteAudioDuration(int val){
		mRemoteAudioDuration = val;
	}
	
	void setLocalVideoDuration(int val){
		mLocalVideoDuration = val;
	}
	
	void setRemoteVideoDuration(int val){
		mRemoteVideoDuration = val;
	}
	
	void setAudioSendDeviation(double val){
		mAudioSendDeviation = val;
	}
	
	void setAudioReceivedDeviation(double val){
		mReceivedAudioDeviation = val;
	}
	
	void setVideoReceivedDeviation(double val){
		mReceivedVideoDeviation = val;
	}
	
	void setTransmittedBytes(double val){
		mTransmittedBytes = val;
	}
	
	void setReceivedBytes(double val){
		mReceivedBytes = val;
	}
	
	void setAudioRecordFPS(double val) {
		mAudioRecordFPS = val;
	}

	void setAudioSendFps(double val) {
		mAudioSendFps = val;
	}

	void setAudioSendSuccess(double val) {
		mAudioSendSuccess = val;
	}

	void setVideoSendSuccess(double val) {
		mVideoSendSuccess = val;
	}

	void setVideoFetchFps(double val) {
		mVideoFetchFps = val;
	}

	void setVideoSendFps(double val) {
		mVideoSendFps = val;
	}

	void setRenderFPS(double val) {
		mRenderFPS = val;
	}

	void setReceivedAudioFPS(double val) {
		mReceivedAudioFPS = val;
	}

	void setPlayAudioFPS(double val) {
		mPlayAudioFPS = val;
	}

	void setPlayVolumeHi(double val) {
		mPlayVolumeHi = val;
	}

	void setPlayVolumeDC(double val) {
		mPlayVolumeDC = val;
	}

	void setVolumeEnhancement(double val) {
		mVolumeEnhancement = val;
	}

	void setReceivedVideoFPS(double val) {
		mReceivedVideoFPS = val;
	}

	void setReceivedVideoResolution(double val) {
		mReceivedVideoResolution = val;
	}

	void setMicInVolumeHi(double val) {
		mLocalMicInVolumeHi = val;
	}

	void setMicInVolumeDC(double val) {
		mLocalMicInVolumeDC = val;
	}

	void setMicOutVolumeHi(double val) {
		mLocalMicOutVolumeHi = val;
	}

	void setMicOutVolumeDC(double val) {
		mLocalMicOutVolumeDC = val;
	}

	void setPlayAudioLatency(double val) {
		mPlayAudioLatency = val;
	}

	void setAudioRecordFrameCount(int val) {
		mAudioRecordFrameCount = val;
	}

	void setAudioSendFrameCount(int val) {
		mAudioSendFrameCount = val;
	}

	void setAudioReceivedFrameCount(int val) {
		mReceivedAudioFrameCount = val;
	}

	void setAudioPlayFrameCount(int val) {
		mPlayAudioFrameCount = val;
	}

	/**
	 * Cumulative byte counts from the previous addTrafficStat call. A value of 0 means no baseline
	 * has been taken yet.
	 */
	long mPrevRcv = 0;
	long mPrevSnd = 0;
	public void addTrafficStat(){
		if (mAppUID != 0){
			// TrafficStats reports bytes for the uid as running totals, so only the difference
			// between two calls forms a sample.
			long lRcv = TrafficStats.getUidRxBytes(mAppUID);
			long lSnd = TrafficStats.getUidTxBytes(mAppUID);
		
			// The first call, or the first after clear, only stores the baseline. Example: a
			// previous send total of 10,240 and a current total of 30,720 give 20,480 bytes, and
			// 20,480/1024 = 20 is added to TRANSMITTED_BYTES_VALUE. The long division truncates,
			// so a delta of 1,500 bytes adds 1.
			if (mPrevRcv!=0 && mPrevSnd!=0){
				addElementScore(native_events_order.TRANSMITTED_BYTES_VALUE, (lSnd - mPrevSnd)/OneKB);
				addElementScore(native_events_order.RECEIVED_BYTES_VALUE, (lRcv - mPrevRcv)/OneKB);
			}
			// The baseline moves forward on every call, so each sample covers only the interval
			// since the previous call.
			mPrevRcv = lRcv;
			mPrevSnd = lSnd;
		}
	}

}
