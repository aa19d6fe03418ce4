/*
 * Callback telling a listener which GL surface has just activated its renderer.
 */
package com.elrorel.booyah.video;

import android.opengl.GLSurfaceView;

public interface RoundsSurfaceStateListener {
	void surfaceActivated(GLSurfaceView surfaceView);
}
