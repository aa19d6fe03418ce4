/*
 * OpenGL ES renderer that drives the native R3D engine for a video chat scene. On each surface
 * size change it stores the size and initializes the engine. It then notifies its callback,
 * activates the RScene and sends the size to BooyahService. Each frame is throttled to about 30
 * fps and drawn natively. Layout, effect and camera-change requests go through the RScene and are
 * ignored until that first size change activates it. Touch and center coordinates are flipped
 * vertically against the stored height.
 */
package com.elrorel.booyah.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.service.BooyahService;
import com.elrorel.booyah.utils.Logging;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = RRenderer.class.getName();

	public interface OnRRenderer {
		void rendererActivated();
	}

	public void setOnRRenderer(OnRRenderer callback) {
		mOnRRenderer = callback;
	}

	private OnRRenderer mOnRRenderer = null;

	private Context mContext = null;
	private RScene mScene;
	private int m_nWidth = 0;
	private int m_nHeight = 0;

	private AtomicBoolean m_bStopLine = new AtomicBoolean(true);
	private AtomicBoolean m_bSoloPoint = new AtomicBoolean(true);

	private final float TARGET_FPS = 30.0f;
	/**
	 * 1000 / 30 = 33.33, which rint rounds to 33 ms between frames.
	 */
	private final long TIME_DIFF = (long) Math.rint(1000.0 / TARGET_FPS);
	private long mLastRenderTime = System.currentTimeMillis();
	private float m_fPrevX = -Float.MAX_VALUE;
	private float m_fPrevY = -Float.MAX_VALUE;

	public RRenderer(Context context) {
		mContext = context;
		mScene = new RScene(mContext, this);
	}

	public void setupOneToOne(Long idLocal, Long idRemote) {
		mScene.setupOneToOne(idLocal, idRemote);
	}

	public boolean addWindow(Long userID, TextureOrientation texOrientation) {
		return mScene.addWindow(userID, texOrientation);
	}

	public void setIncoming(boolean bIn) {
		mScene.setIncoming(bIn);
	}

	public void nextStage(Long idLocal, Long idRemote, Boolean bForward) {
		if (mScene.isActive()) {
			mScene.nextStage(idLocal, idRemote, bForward);
		}
	}

	public RScene.WindowsStage getStage() {
		// Reports UNDEFINED until onSurfaceChanged has activated the scene.
		return mScene.isActive() ? mScene.getStage() : RScene.WindowsStage.UNDEFINED;
	}

	public void restoreStage(Long idLocal, Long idRemote) {
		if (mScene.isActive()) {
			mScene.restoreStage(idLocal, idRemote);
		}
	}

	public void setGroupStage() {
		mScene.setGroupStage();
	}

	public PointF getRemoteWinCenter() {
		float fX = NativeRoundsMibevoClient.R3DRemoteGetCenter(true);
		float fY = m_nHeight
				- NativeRoundsMibevoClient.R3DRemoteGetCenter(false);
		return new PointF(fX, fY);
	}

	public boolean isInsideLocal(float x, float y) {
		// The touch point is rounded and flipped the same way before the native test, so y 100.4
		// on a 1920 surface becomes 1820.
		return NativeRoundsMibevoClient.R3DLocalIsInside((int) Math.rint(x),
				m_nHeight - (int) Math.rint(y));
	}

	public void renderCameraChanging(Long userID) {
		if (mScene.isActive()) {
			mScene.renderCameraChanging(userID);
		}
	}

	/**
	 * Render frame
	 */
	@Override
	public void onDrawFrame(GL10 unused) {

		// Throttle rendering to the target frame rate
		long lDiff = System.currentTimeMillis() - mLastRenderTime;
		// If only 10 ms have passed since the last frame, it sleeps 23 ms; an interrupt is printed
		// and the frame still draws.
		if (lDiff < TIME_DIFF) {
			try {
				Thread.sleep(TIME_DIFF - lDiff);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mLastRenderTime = System.currentTimeMillis();

		if (mScene.isActive()) {
			GLES20.glViewport(0, 0, m_nWidth, m_nHeight);
			NativeRoundsMibevoClient.R3DRender();
		}
	}

	/**
	 * Handle onSurface changed
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int nWidth, int nHeight) {

		m_nWidth = nWidth;
		m_nHeight = nHeight;

		GLES20.glViewport(0, 0, nWidth, nHeight);
		// Each size change, including the first, re-initializes the native engine with the new
		// size.
		NativeRoundsMibevoClient.R3DInit(nWidth, nHeight, 0.0f, 0.0f);

		BooyahApplication.resources();
		int nWinDefaultSize = (int) mContext.getResources().getDimension(
				R.dimen.window_participant_size);
		NativeRoundsMibevoClient.R3DSetPlaneDefaultSize(nWinDefaultSize,
				nWinDefaultSize);

		// The callback is not null-checked, so setOnRRenderer must be called before the surface is
		// first sized.
		mOnRRenderer.rendererActivated();
		// setActive keeps only the first size; later sizes update this renderer but not the scene.
		mScene.setActive(nWidth, nHeight);

		updateChatSurface(nWidth, nHeight);
	}

	private void updateChatSurface(int nWidth, int nHeight) {
		Intent intent = new Intent(BooyahApplication.context(),
				BooyahService.class);
		intent.setAction(BooyahService.UPDATE_LOCATION);
		intent.putExtra(BooyahService.PARAM_SURFACE_WIDTH, nWidth);
		intent.putExtra(BooyahService.PARAM_SURFACE_HEIGHT, nHeight);

		BooyahApplication.context().startService(intent);

	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
	}

	/**
	 * Video bitmap overlay
	 */
	public void setBitmap(MediaBroker.BufferDest bufDest, Long userID, Bitmap bitmap) {

		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();

		// The heap buffer holds exactly the bitmap's bytes, and its backing array is what reaches
		// the native call.
		ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
		try {
			bitmap.copyPixelsToBuffer(buf);
			buf.rewind();

			// The Long ID is narrowed to int; a null ID throws inside the try and is only logged.
			NativeRoundsMibevoClient.R3DAttachBitmapImage(userID.intValue(),
					buf.array(), nWidth, nHeight);
		} catch (NullPointerException e) {
			Logging.error(TAG, e);
		} catch (RuntimeException e) {
			Logging.error(TAG, e);
		}

	}
	
	public void setBitmap(String userId, Bitmap bitmap) {
	    // Same pixel copy as above, keyed by a string ID and without exception handling, so
	    // failures reach the caller.
	    final ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
	    bitmap.copyPixelsToBuffer(buffer);
	    buffer.rewind();
	    NativeRoundsMibevoClient
	        .R3DAttachBitmapImageUserIdString(userId, buffer.array(),
	                bitmap.getWidth(), bitmap.getHeight());
	}

	public void setEffect(String participantId, VideoEffect effect) {
		if (mScene.isActive()) {
			mScene.setEffect(participantId, effect);
		}
	}

	public enum TextureOrientation {
		BITMAP, MIBEVO_REMOTE, CAMERA_FRONT_NV21, CAMERA_BACK_NV21
	}
}
