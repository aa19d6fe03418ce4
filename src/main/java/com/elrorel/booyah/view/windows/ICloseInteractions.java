/*
 * Callbacks a dragged bubble drives on its close target, plus its bounds.
 */
package com.elrorel.booyah.view.windows;

import android.graphics.Rect;

public interface ICloseInteractions {
    void onHide();

    void onIntersect();

    void onHangUp();

    void onShow();

    Rect getCloseRect();
}
