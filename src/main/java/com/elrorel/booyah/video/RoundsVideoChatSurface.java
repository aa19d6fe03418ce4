/*
 * Base GLSurfaceView for video chat. Construction configures an OpenGL ES 2 context and creates an
 * RRenderer whose activation callback is this view, which relays it to a
 * RoundsSurfaceStateListener. Participant IDs, incoming state, windows, effects and placeholders
 * are passed on to the renderer. setLocalRemote stores the IDs that subclasses use for layout
 * calls.
 */
package com.elrorel.booyah.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.R;

public class RoundsVideoChatSurface extends GLSurfaceView implements
		RRenderer.OnRRenderer {

	private static final String TAG = RoundsVideoChatSurface.class
			.getSimpleName();

	private RoundsSurfaceStateListener mOnRoundsSurface = null;
	protected RRenderer mRenderer;
	protected Long mIdLocal = null;
	protected Long mIdRemote = null;

	public RoundsVideoChatSurface(Context context) {
		super(context);
		// init runs from the constructor, so overrides of init or isTransparent run before
		// subclass fields are initialized.
		init(context);
	}

	public RoundsVideoChatSurface(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public void setOnRoundsSurface(RoundsSurfaceStateListener surfaceStateCallback) {
		this.mOnRoundsSurface = surfaceStateCallback;
	}

	public void setLocalRemote(Long idLocal, Long idRemote) {
		mRenderer.setupOneToOne(idLocal, idRemote);
		mIdLocal = idLocal;
		mIdRemote = idRemote;
	}

	/**
	 * Adds the participant's window to the RRenderer.
	 */
	public void addWindow(Long userID, boolean bIsLocal) {
		mRenderer.addWindow(
				userID,
				bIsLocal ? RRenderer.TextureOrientation.CAMERA_FRONT_NV21
						: RRenderer.TextureOrientation.MIBEVO_REMOTE);
	}

	void setupRenderer() {
		setEGLContextClientVersion(2);

		if (isTransparent()) {
			setZOrderOnTop(true);
			// Transparent mode asks for 8-bit RGBA, a 16-bit depth buffer and no stencil, and
			// draws above other surfaces; opaque mode drops the alpha channel.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			getHolder().setFormat(PixelFormat.TRANSPARENT);
		} else {
			setEGLConfigChooser(8, 8, 8, 0, 16, 0);
			getHolder().setFormat(PixelFormat.OPAQUE);
		}

		setPreserveEGLContextOnPause(true);

		mRenderer = new RRenderer(getContext());
		mRenderer.setOnRRenderer(this);
		setRenderer(mRenderer);
		// Rendering starts disabled in MediaBroker; the main surface turns it on in onResume.
		MediaBroker.INSTANCE.enableRendering(this, false);
	}

	protected boolean isTransparent() {
		return false;
	}

	public void setIncoming(boolean bIn) {
		mRenderer.setIncoming(bIn);
	}

	protected void init(Context context) {
		setupRenderer();
	}

	@Override
	public void rendererActivated() {
		// Not null-checked: setOnRoundsSurface must be called before the surface is first sized.
		this.mOnRoundsSurface.surfaceActivated(this);
	}

	protected Bitmap mSceneBitmap;
	protected Canvas mSceneCanvas;

	public void showPlaceholderFor(String participantId) {
		// Only grid view shows the placeholder, which is decoded from resources on each call.
		if(MediaBroker.getCurrentParticipantViewMode() == MediaBroker.ParticipantViewMode.GRID_VIEW_MODE) {
			 Bitmap placeHolder = BitmapFactory.decodeResource(getResources(), R.drawable.camera_placeholder);
		        mRenderer.setBitmap(participantId, placeHolder);
		}
		
	}

	public void setEffect(String participantId,
			VideoEffect effect) {
		mRenderer.setEffect(participantId, effect);
	}
	
}
