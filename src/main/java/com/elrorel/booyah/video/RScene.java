/*
 * Tracks the window layout of a video chat and starts the native R3D engine's layout animations. A
 * stage change maps the chosen WindowsStage to a pair of native layout codes for the local and
 * remote windows. Outgoing calls swap that pair, the transition is started, and the stage is
 * remembered so restoreStage can return to it. The scene is activated when RRenderer reports a
 * surface size, and RRenderer gates most calls on that flag. It also draws a camera-switching
 * notice into a participant's bitmap.
 */
package com.elrorel.booyah.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class RScene {
	public static final int WINDOW_ANIMATION_MS = 250;
	private final String TAG = RScene.class.getName();

	public enum ConferenceMode {
		ONE_TO_ONE_CONFERENCE, GROUP_CONFERNCE, UNDEFEINED
	}

	public enum WindowsStage {
		SMALL_WINDOW, RIGHT_HALF, UPPER_HALF, LOWER_RIGHT_HALF, TOP_PANEL_APP, TOP_PANEL_GAMES, DOWN_HALF, GROUP, UNDEFINED;

		/**
		 * Stages without a case, such as SMALL_WINDOW, GROUP and UNDEFINED, scale by 1.0.
		 */
		static public float getScale(WindowsStage nSceneMode) {
			float fScale;

			switch (nSceneMode) {
			case RIGHT_HALF:
				fScale = 0.75f;
				break;
			case LOWER_RIGHT_HALF:
				fScale = 1.00f;
				break;
			case DOWN_HALF:
				fScale = 0.75f;
				break;
			case UPPER_HALF:
				fScale = 0.6f;
				break;
			case TOP_PANEL_APP:
			case TOP_PANEL_GAMES:
				fScale = 0.4f;
				break;
			default:
				fScale = 1.0f;
				break;
			}

			return fScale;
		}
	}

	public enum SceneActiveMode {
		SCENE_ALREADY_ACTIVED, SCENE_ACTIVATED,
	}

	/**
	 * Layout codes passed to R3DAnimateTransition, one for the local window and one for the
	 * remote.
	 */
	private final int R3D_SMALL_RIGHT = 0;
	private final int R3D_FULL_SCREEN = 1;
	private final int R3D_HALF_BOTTOM = 2;
	private final int R3D_HALF_TOP = 3;
	private final int R3D_LOWER_TRIANGLE = 4;
	private final int R3D_UPPER_TRIANGLE = 5;
	private final int R3D_HALF_LEFT = 6;
	private final int R3D_HALF_RIGHT = 7;
	private final int R3D_TOP_PANEL_APP_LEFT = 8;
	private final int R3D_TOP_PANEL_APP_RIGHT = 9;

	private final int R3D_TOP_PANEL_GAMES_LEFT = 10;
	private final int R3D_TOP_PANEL_GAMES_RIGHT = 11;

	private Context mContext;
	private RRenderer mRenderer = null;
	private ConferenceMode mConferenceMode = ConferenceMode.UNDEFEINED;

	private WindowsStage mWindowsStage = WindowsStage.UNDEFINED;
	private WindowsStage mBackupStage = WindowsStage.UNDEFINED;
	private int m_nTopPanelWidth = 200;
	private int m_nTopPanelHeight = 100;
	private boolean m_bIncoming = false;
	private int m_nWidth;
	private int m_nHeight;
	private AtomicBoolean m_bActive = new AtomicBoolean(false);

	RScene(Context context, RRenderer renderer) {
		mContext = context;
		mRenderer = renderer;
		mWindowsStage = WindowsStage.UNDEFINED;
	}

	public void setIncoming(boolean bIn) {
		m_bIncoming = bIn;
	}

	public void setScreenshotWin(int nWidth, int nHeight) {
		m_nTopPanelWidth = nWidth;
		m_nTopPanelHeight = nHeight;
	}

	public boolean isActive() {
		return m_bActive.get();
	}

	public SceneActiveMode setActive(int nWidth, int nHeight) {
		SceneActiveMode result;

		// Only the first activation stores the size; later calls leave it and report
		// SCENE_ALREADY_ACTIVED.
		if (isActive()) {
			result = SceneActiveMode.SCENE_ALREADY_ACTIVED;
		} else {
			m_nWidth = nWidth;
			m_nHeight = nHeight;
			m_bActive.set(true);
			result = SceneActiveMode.SCENE_ACTIVATED;
		}

		return result;
	}

	public boolean addWindow(Long userID, RRenderer.TextureOrientation texOrientation) {
		new StringBuilder(" R3D - R3DJoinGroupParticipant - Calling  addWindow ").append(userID.intValue());
		// Any added window switches the scene to group mode; the orientation is not read and the
		// result is always true.
		mConferenceMode = ConferenceMode.GROUP_CONFERNCE;

		return true;
	}

	public void setupOneToOne(Long localID, Long remoteID) {
		new StringBuilder("[R3D Related] CAlling R3D R3DStartSingleConference Local: ").append(localID.intValue())
				.append(" remote: ").append(remoteID.intValue()).append(" getStage() ").append(getStage());
		mConferenceMode = ConferenceMode.ONE_TO_ONE_CONFERENCE;

		NativeRoundsMibevoClient.R3DStartSingleConference(localID.intValue(), remoteID.intValue());
		// A repeat call keeps the current layout; only an unset stage starts at SMALL_WINDOW.
		if (getStage() == WindowsStage.UNDEFINED) {
			setStage(localID, remoteID, WindowsStage.SMALL_WINDOW, true);
		}
	}

	public void nextStage(Long idLocal, Long idRemote, Boolean bForward) {

		WindowsStage nNewState = mWindowsStage;
		// Only the first four stages cycle; from TOP_PANEL_APP on, including GROUP and UNDEFINED,
		// nothing changes.
		if (nNewState.ordinal() < WindowsStage.TOP_PANEL_APP.ordinal()) {
			// Steps wrap at both ends and skip every ordinal from TOP_PANEL_APP on. Forward from
			// LOWER_RIGHT_HALF (3) it passes 4 to 8, wraps 9 to 0 and lands on SMALL_WINDOW.
			// Backward from SMALL_WINDOW it wraps to 8 and descends to LOWER_RIGHT_HALF. DOWN_HALF
			// is never reached this way.
			do {
				int nOrdinal = nNewState.ordinal();

				nOrdinal = bForward ? ++nOrdinal : --nOrdinal;

				if (bForward) {
					nOrdinal = nOrdinal == WindowsStage.values().length ? 0 : nOrdinal;
				} else {
					nOrdinal = nOrdinal < 0 ? WindowsStage.values().length - 1 : nOrdinal;
				}

				nNewState = WindowsStage.values()[nOrdinal];

			} while (nNewState.ordinal() >= WindowsStage.TOP_PANEL_APP.ordinal());
			setStage(idLocal, idRemote, nNewState, true);
		}
	}

	void setGroupStage() {
		// Sets the stage without animating or saving it, so a later restoreStage returns to the
		// last saved one-to-one stage.
		mWindowsStage = WindowsStage.GROUP;
	}

	void setStage(Long idLocal, Long idRemote, WindowsStage nStage, boolean bSaveStage) {

		// Requesting the current stage does nothing: there is no animation and no backup update.
		// The ID arguments are not read.
		if (mWindowsStage != nStage) {
			mWindowsStage = nStage;
			int nClient = 0;
			int nRemote = 1;

			switch (mWindowsStage) {
			case RIGHT_HALF:
				nClient = R3D_HALF_LEFT;
				nRemote = R3D_HALF_RIGHT;
				break;
			case UPPER_HALF:
				nClient = R3D_HALF_TOP;
				nRemote = R3D_HALF_BOTTOM;
				break;
			case LOWER_RIGHT_HALF:
				nClient = R3D_LOWER_TRIANGLE;
				nRemote = R3D_UPPER_TRIANGLE;
				break;
			case DOWN_HALF:
				nClient = R3D_HALF_BOTTOM;
				nRemote = R3D_HALF_TOP;
				break;
			case TOP_PANEL_APP:
				nClient = R3D_TOP_PANEL_APP_LEFT;
				nRemote = R3D_TOP_PANEL_APP_RIGHT;
				break;
			case TOP_PANEL_GAMES:
				nClient = R3D_TOP_PANEL_GAMES_LEFT;
				nRemote = R3D_TOP_PANEL_GAMES_RIGHT;
				break;
			default:
				nClient = R3D_SMALL_RIGHT;
				nRemote = R3D_FULL_SCREEN;
				break;
			}

			// Outgoing calls swap the client and remote transitions, except for the small window
			if ((nClient == R3D_SMALL_RIGHT) || m_bIncoming) {
				// do nothing
			} else {
				// For example, an outgoing RIGHT_HALF sends client 7 and remote 6 instead of 6 and
				// 7.
				int temp = nRemote;
				nRemote = nClient;
				nClient = temp;
			}

			NativeRoundsMibevoClient.R3DAnimateTransition(nClient, nRemote);

			if (bSaveStage) {
				// Every caller shown passes true, so the backup follows each real stage change.
				mBackupStage = nStage;
			}
		}
	}

	public void restoreStage(Long idLocal, Long idRemote) {
		setStage(idLocal, idRemote, mBackupStage, true);
	}

	public final WindowsStage getStage() {
		return mWindowsStage;
	}

	public void renderCameraChanging(Long userID) {

		Float fAspectRatio = NativeRoundsMibevoClient.R3DLocalGetAspectRatio();

		// A null ratio falls back to 1.0, giving a text width base of 512.
		if (fAspectRatio == null) {
			fAspectRatio = 1.0f;
		}

		int nBmpSize = 512;

		Bitmap bmp = Bitmap.createBitmap(nBmpSize, nBmpSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();

		// With ratio 0.75 this is 384, so the text size is 32 in the default case or about 21.3 in
		// the one-to-one LOWER_RIGHT_HALF case.
		int nCropX = (int) Math.floor(nBmpSize * fAspectRatio);

		String center_text = mContext.getResources().getString(
				R.string.b_chat_switching_camera);

		Point center_point;
		paint.setAntiAlias(true);
		if ((mWindowsStage == WindowsStage.LOWER_RIGHT_HALF)
				&& (mConferenceMode == ConferenceMode.ONE_TO_ONE_CONFERENCE )) {
			paint.setTextSize(nCropX / 18.0f);
			// In that layout the text sits 85 px from the top for incoming calls and 85 px from
			// the bottom (y 427) for outgoing ones.
			if (m_bIncoming) {
				center_point = new Point(256, 85);
			} else {
				center_point = new Point(256, nBmpSize - 85);
			}
		} else {
			paint.setTextSize(nCropX / 12.0f);
			center_point = new Point(nBmpSize / 2, nBmpSize / 2);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawColor(Color.rgb(41, 41, 41));
		paint.setColor(Color.rgb(255, 255, 255));
		canvas.drawText(center_text, center_point.x, center_point.y, paint);

		// The notice is uploaded as this participant's image through the renderer.
		mRenderer.setBitmap(MediaBroker.BufferDest.NATIVE_CLIENT, userID, bmp);

	}

	void setEffect(String participantId,
			VideoEffect effect) {
		// The effect must be non-null; only its code reaches the native call.
		NativeRoundsMibevoClient.R3DChangeEffectUserIdString(participantId,
				effect.getCode());
	}

}
