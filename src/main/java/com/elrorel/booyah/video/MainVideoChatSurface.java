/*
 * Main video chat view. On top of the base GL surface, it switches rendering on and off in
 * MediaBroker on pause and resume, hit-tests touches against the local viewport, changes the
 * one-to-one window layout and attaches participant images. Its layout and image calls use the
 * local and remote IDs stored by setLocalRemote, so they affect those participants only after that
 * call.
 */
package com.elrorel.booyah.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.elrorel.booyah.MediaBroker;

public class MainVideoChatSurface extends RoundsVideoChatSurface implements
		OnStateChange {

	private static final String TAG = MainVideoChatSurface.class.getSimpleName();

	public MainVideoChatSurface(Context context) {
		super(context);
	}

	public MainVideoChatSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		MediaBroker.INSTANCE.enableRendering(this, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MediaBroker.INSTANCE.enableRendering(this, true);
	}

	/**
	 * Checks whether a touch down event occurred inside the viewport of the
	 * local participant
	 */
	public boolean isInsideLocal(float x, float y) {
		if (mRenderer != null) {
			return mRenderer.isInsideLocal(x, y);
		}
		return false;
	}

	/**
	 * Gets the coordinates of the center of the REMOTE participant's viewport
	 * 
	 * @return the coordinates of the remote participant's window center
	 */
	public Point getRemoteWinCenter() {
		PointF pointF = mRenderer.getRemoteWinCenter();
		// Math.rint rounds halves to even, so a center of (120.5, 300.4) becomes (120, 300).
		return new Point((int) Math.rint(pointF.x), (int) Math.rint(pointF.y));
	}

	public void setParticipantImage(boolean bLocal, Bitmap bitmap) {
		// Before setLocalRemote the chosen ID is null, and the image is dropped.
		Long userID = bLocal ? mIdLocal : mIdRemote;
		if (userID != null) {
			setUserImage(userID, bitmap);
		}
	}

	public void setUserImage(Long userID, Bitmap bitmap) {
		mRenderer.setBitmap(MediaBroker.BufferDest.NATIVE_CLIENT, userID, bitmap);
	}

	public void nextStage(Boolean bForward) {
		mRenderer.nextStage(mIdLocal, mIdRemote, bForward);
	}

	public RScene.WindowsStage getStage() {
		return mRenderer.getStage();
	}

	@Override
	public void restoreCameraView() {
		mRenderer.restoreStage(mIdLocal, mIdRemote);
	}
}
