/*
 * Declares one callback that implementers receive when a GIF animation loop ends.
 */
package com.elrorel.booyah.view.components;

public interface GifAnimationListener {

    void onGifAnimationLoopEnd();

}
