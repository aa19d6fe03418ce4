/*
 * Abstract activity that ties camera capture to the lifecycle of a TextureView. Subclasses supply
 * the layout and the ids of a video surface view and a dummy TextureView. When the TextureView's
 * surface becomes available, local capture starts into it and rendering is enabled on the video
 * view. Remote broadcast also starts, but only if the camera was not running already. When the
 * surface is destroyed, rendering stops, and the camera stops only when mShouldStopCamera is set.
 * Once the video surface reports it is active, a group conference starts with the current user id.
 */
package com.elrorel.booyah.view.activities;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.TextureView;

import com.elrorel.NativeRoundsMibevoClient;
import com.elrorel.booyah.MediaBroker;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.video.MainVideoChatSurface;
import com.elrorel.booyah.video.RoundsSurfaceStateListener;

public abstract class CameraActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        RoundsSurfaceStateListener {
    protected MainVideoChatSurface videoView;
    private SurfaceTexture videoSurface;
    /**
     * Set by subclasses when destroying the surface should also stop local capture and the remote
     * broadcast; otherwise the camera keeps running across surface changes.
     */
    protected boolean mShouldStopCamera;

    public CameraActivity() {
        super();
        mShouldStopCamera = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views are looked up, or findViewById returns null and
        // the next line fails.
        setContentView(getLayoutResourceId());
        
        // The subclass layout must give this id to a MainVideoChatSurface, or the cast throws.
        this.videoView = (MainVideoChatSurface) findViewById(getVideoViewId());
        this.videoView.setOnRoundsSurface(this);
        
        final TextureView dummyTexture = (TextureView) findViewById(getDummyViewId());
        dummyTexture.setSurfaceTextureListener(this);
        
        MediaBroker.INSTANCE.setCameraLocal(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        videoView.onResume();
    }
    
    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        setCameraSurface(surface);
    }
    
    private void setCameraSurface(final SurfaceTexture surface) {
        this.videoSurface = surface;
        
        // When the camera is already running, a recreated surface starts no second capture: the
        // camera moves to it, and rendering, stopped with the old surface, comes back.
        if (!MediaBroker.INSTANCE.isCameraStarted()) {
            startCamera();
            startCameraBroadcast();
        } else {
            MediaBroker.INSTANCE.stopCameraLocal();
            startCamera();
        }
    }
    
    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        
    }
    
    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(android.graphics.SurfaceTexture)
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // Rendering is disabled even when the camera keeps running, so nothing draws into a
        // surface that is gone.
        MediaBroker.INSTANCE.enableRendering(videoView, false);
        if (mShouldStopCamera) {
            MediaBroker.INSTANCE.stopCameraLocal();
            MediaBroker.INSTANCE.stopCameraRemote();
            // With the surface cleared, startCamera does nothing until a new surface arrives.
            this.videoSurface = null;
        }
        // Returning false tells TextureView that it must not release the SurfaceTexture itself.
        return false;
    }
    
    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(android.graphics.SurfaceTexture)
     */
    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        
    }
    
    /**
     * When the Rounds Surface is ready
     */
    @Override
    public void surfaceActivated(final GLSurfaceView surfaceView) {
        // Runs each time the surface reports activation, and passes the current user id as a
        // string.
        NativeRoundsMibevoClient.R3DStartGroupConferenceUserIdString(BooyahApplication.userId());
    }
    
    protected abstract int getVideoViewId();
    
    protected abstract int getLayoutResourceId();

    protected abstract int getDummyViewId();

    protected void startCamera() {
        // Before the first surface arrives, or after it has been cleared, this call starts
        // nothing.
        if (videoSurface != null) {
            MediaBroker.INSTANCE.startCameraLocal(videoSurface);
            MediaBroker.INSTANCE.enableRendering(videoView, true);
        }
    }

    /**
     * Any Throwable, including an Error from the native layer, is caught and printed, and the
     * method returns false; it returns true only when the start call returns normally.
     */
    protected boolean startCameraBroadcast() {
        boolean result = false;
        try {
            MediaBroker.INSTANCE.mibevoThreadStartCamera();
            result = true;
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void stopCameraBroadcast() {
        MediaBroker.INSTANCE.stopCameraRemote();
    }
}
