/*
 * An app overlay for one sharing app that sits full-width at the bottom of the screen. When its
 * view is added, it tints an info background with the app's color and slides a pointing hand up
 * into place. Analytics use the name widget_yetti.
 */
package com.elrorel.booyah.view.windows;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.share.AppManager;

public class YettiAddFriendsOverlay extends AppOverlay {
    public String getAnalyticsName() {
        return "widget_yetti";
    }

    private View mInfoBg;
    private ImageView mHand;

    public YettiAddFriendsOverlay(AppManager.SharingApp sharingApp) {
        super(sharingApp);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_add_friend_overlayout;
    }

    @Override
    protected WindowManager.LayoutParams getLayoutParam() {
        // A phone-type overlay window that never takes key focus, lets touches outside it reach
        // the windows behind, and is told about those outside touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        return params;
    }

    @Override
    protected void onViewAdded(View view) {
        mInfoBg = view.findViewById(R.id.info_bg);
        mInfoBg.setBackgroundColor(getSharingApp().getBgColor());
        mHand = (ImageView) view.findViewById(R.id.yeti_hand_pointing);
        float move = view.getResources().getDimension(R.dimen.yetti_hand_height);
        // Starts the hand lower by its height dimension and animates it back by the same amount.
        // With a move of 120 px, a Y of 400 becomes 520 and then returns to 400 over 750 ms, after
        // a 250 ms delay.
        mHand.setY(mHand.getY() + move);
        mHand.animate().translationYBy(-move).setStartDelay(250).setDuration(750).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void onViewAboutToRemove() {
        mHand.clearAnimation();
    }
}
