/*
 * Callback for returning the camera view to its saved layout.
 */
package com.elrorel.booyah.video;

public interface OnStateChange {
	 void restoreCameraView();
}
