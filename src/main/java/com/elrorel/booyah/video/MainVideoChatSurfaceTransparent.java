/*
 * Variant of the main chat surface whose GL config has an alpha channel and draws on top of other
 * surfaces.
 */
package com.elrorel.booyah.video;

import android.content.Context;
import android.util.AttributeSet;

public class MainVideoChatSurfaceTransparent extends MainVideoChatSurface {

	public MainVideoChatSurfaceTransparent(Context context) {
		super(context);
	}

	public MainVideoChatSurfaceTransparent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isTransparent() {
		return true;
	}

}
