/*
 * A full-screen, non-touchable overlay that hosts the conference video surface and passes
 * participant placement, size, transparency, icons and orientation to the native renderer through
 * NativeRoundsMibevoClient. Construction inflates the layout into this window, registers for GL
 * surface activation and for the dummy TextureView's surface callbacks, selects the camera and
 * resumes the video view. When a new texture becomes available, rendering is enabled and the
 * camera broadcast is started; placeholders are then shown for background participants. Texture
 * destruction disables rendering, pause() and resume() stop and restart the view and the camera,
 * and kill() pauses the view before the window is removed.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.video.MainVideoChatSurface;
import com.elrorel.booyah.video.RoundsSurfaceStateListener;

/**
 * Window use for holding bubbles & video surface
 *
 */
public class ChatSurfaceWindow extends BackgroundWindow
		implements TextureView.SurfaceTextureListener, RoundsSurfaceStateListener {

	public static final long CONFERENCE_END_ANIMATION_DURATION_MAX = 1000;

	private static final String TAG = ChatSurfaceWindow.class.getSimpleName();

	/**
	 * Last texture reported as available; comparing against it makes rendering and the camera
	 * start run once for each new texture.
	 */
	private SurfaceTexture videoSurface;

	private String clientId = null;

	public MainVideoChatSurface videoView;

	private LayoutParams frameLayoutParams;

	private boolean isClientMuted = false;

	public ChatSurfaceWindow(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chatHeadView = inflater.inflate(R.layout.background_service_chat, this);
		// The video view reports surfaceActivated back to this window.
		videoView = (MainVideoChatSurface)chatHeadView.findViewById(R.id.chatVideoView);
		videoView.setOnRoundsSurface( this );

		View surfaceView = chatHeadView.findViewById(R.id.chatDummySurface);
		((TextureView)surfaceView).setSurfaceTextureListener( this );

		// The camera is selected and the GL view resumed during construction; kill() and pause()
		// are the matching calls that pause it.
		MediaBroker.INSTANCE.setCurrentCamera();
		videoView.onResume();

		int participantSize = (int)getContext().getResources().getDimension(R.dimen.window_participant_size);
		frameLayoutParams = new FrameLayout.LayoutParams(participantSize, participantSize);
	}

	public void addAssetToParticipant(String participantId, String assetImageFilePath) {
		// The same file path is passed both to create the texture and to attach it to the
		// participant.
		NativeRoundsMibevoClient.R3DCreateAssetTexture(assetImageFilePath);
		NativeRoundsMibevoClient.R3DAttachImageToParticipant(participantId, assetImageFilePath, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0);
	}

	public void onConferenceLeft() {
		// Clears both icons for each background participant; any exception is swallowed, so
		// leaving the conference continues.
		try {
			Conference conference = BooyahApplication.conferenceManager().getActiveConference();
			if (null != conference) {
				for (String pendingParticipantId : conference.getBgParticipants()) {
					NativeRoundsMibevoClient.R3DSetMuteIconVisibility(pendingParticipantId, 0.0f);
					NativeRoundsMibevoClient.R3DSetNoCameraIconVisibility(pendingParticipantId, 0.0f);
				}
			}
		} catch (Exception e) {
			// Errors while clearing the icons are ignored
		}
	}

	public void onParticipantLeft(String participantId) {
		NativeRoundsMibevoClient.R3DSetMuteIconVisibility(participantId, 0.0f);
		NativeRoundsMibevoClient.R3DSetNoCameraIconVisibility(participantId, 0.0f);
	}

	public Rect onParticipantJoined(String participantId) {
		// Sets the ring color of the new participant's plane, then returns the square bubble rect
		// centred on that plane.
		NativeRoundsMibevoClient.R3DSetVideoPlaneRingColor(participantId, 0.5f, 0.5f, 0.5f, 1.0f, 0.92f, 0.92f, 1.15f);
		return getParticipantRect(participantId);
	}

	public Rect getParticipantRect(String participantId) {
		// Prefers the two-element center array and queries x and y separately when native returns
		// null. Either way the rect is centred: for example, center (500, 300) with chatHeadSize
		// 150 gives the rect (425, 225, 575, 375).
		int[] center = NativeRoundsMibevoClient.R3DGetVideoPlaneCenter(participantId);
		int x = 0;
		int y = 0;

		if (center != null) {
			x = center[0] - (chatHeadSize / 2);
			y = center[1] - (chatHeadSize / 2);
		} else {
			x = NativeRoundsMibevoClient.R3DGetVideoPlaneCenterX(participantId);
			x = x - (chatHeadSize / 2);
			y = NativeRoundsMibevoClient.R3DGetVideoPlaneCenterY(participantId);
			y = y - (chatHeadSize / 2);
		}

		return new Rect(x, y,
				x + chatHeadSize, y + chatHeadSize);
	}

	public void toggleCamera() {
		MediaBroker.INSTANCE.toggleCameras();
	}

	@Override
	protected WindowManager.LayoutParams getStartLayoutParams() {
		// Covers the whole screen with FLAG_NOT_TOUCHABLE, so touches pass through to the windows
		// below and this window's onTouch receives none.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;

		return params;
	}

	@Override
	public void hide() {
		super.hide();
	}

	@Override
	public void kill() {
		// Pauses the GL view before removal, even when the window is not showing.
		videoView.onPause();
		super.kill();
	}

	@Override
	public boolean needToShow() {
		return true;
	}

	//=============================================================
	// implement interface RoundsSurfaceStateListener
	//=============================================================

	@Override
	public void surfaceActivated(GLSurfaceView view) {
		String userId = BooyahApplication.userId();
		// Once the GL surface is active, the native group conference is started for the current
		// user id.
		NativeRoundsMibevoClient.R3DStartGroupConferenceUserIdString(userId);
	}

	//=============================================================
	// implement interface TextureView.SurfaceTextureListener
	//=============================================================

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// A repeated callback for the same texture does not re-enable rendering or restart the
		// camera, but placeholders are refreshed every time.
		if (!surface.equals(videoSurface)) {
			videoSurface = surface;
			MediaBroker.INSTANCE.enableRendering(videoView, true);
			startCameraBroadcast();
		}

		if (BooyahApplication.conferenceManager().hasActiveConference()) {
			Conference activeConference = BooyahApplication.conferenceManager().getActiveConference();
			for (String participantId : activeConference.getBgParticipants()) {
				videoView.showPlaceholderFor(participantId);
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		MediaBroker.INSTANCE.enableRendering(videoView, false);
		videoSurface = null;
		// Returning false tells the TextureView not to release the SurfaceTexture.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	//=============================================================

	protected boolean startCameraBroadcast() {
		boolean ok = true;

		// Any Throwable from the native camera start is printed and turned into false; the callers
		// in this class ignore the result.
		try {
			MediaBroker.INSTANCE.mibevoThreadStartCamera();
		} catch (Throwable e) {
			e.printStackTrace();
			ok = false;
		}

		return ok;
	}

	public boolean isMe(final String id) {
		// False whenever clientId is null or empty.
		return !TextUtils.isEmpty(clientId) && clientId.equals(id);
	}

	/**
	 * Moves the participant's plane, updating its layer
	 * @param id
	 * @param x
	 * @param y
	 */
	public void updateParticipantLocation(String id, float x, float y) {
		// This path always passes true for isAnimated.
		updateParticipantLocation(id, x, y, true);
	}

	public void updateParticipantLocation(String id, float x, float y , boolean isAnimated) {
		// Float coordinates are cast to int and truncated toward zero, so 12.9 becomes 12.
		NativeRoundsMibevoClient.R3DSetPlanePosition(id, (int)x, (int)y, 1,isAnimated);
	}

	public void updateParticipantSize(String id, int width, int height) {
		NativeRoundsMibevoClient.R3DSetPlaneSize(id, width, height);
	}

	public void changeAlpha(String id, float alpha) {
		NativeRoundsMibevoClient.R3DSetVideoPlaneTransparency(id, alpha);
	}

	public void updateOrientation(int orientation) {
		NativeRoundsMibevoClient.R3DSetOrientation(orientation);
	}

	public void startEndConferenceAnimation() {
		NativeRoundsMibevoClient.R3DEndConferenceAnimation();
	}

	public void pause() {
		// Stops both the GL view and the remote camera; nothing happens while videoView is null.
		if (videoView != null) {
			videoView.onPause();
			MediaBroker.INSTANCE.stopCameraRemote();
		}
	}

	public void resume() {
		// Repeats the work of onSurfaceTextureAvailable, restarting the camera and showing
		// placeholders again for background participants.
		if (videoView != null) {
			videoView.onResume();
			startCameraBroadcast();
			if (BooyahApplication.conferenceManager().hasActiveConference()) {
				Conference activeConference = BooyahApplication.conferenceManager().getActiveConference();
				for (String participantId : activeConference.getBgParticipants()) {
					videoView.showPlaceholderFor(participantId);
				}
			}
		}
	}
}
