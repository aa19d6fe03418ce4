/*
 * A full-width, bottom-centred close target shown while a bubble is dragged, with each
 * ICloseInteractions call mapped to an animation or to its screen rect. onShow fades in the
 * background, pops in the hang-up button and records the hit area's screen bounds into a reused
 * rect that getCloseRect returns. onHide fades and shrinks them again, and onIntersect wobbles the
 * button. A hang-up, by tapping the button or through onHangUp, posts a ChatBubblesModeHangupEvent
 * on the application bus. The window starts invisible, with the button at zero scale and the
 * background transparent, so the first show animates from nothing.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;

import com.elrorel.booyah.R;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.application.BooyahApplication;

public class CloseChatWindow extends BackgroundWindow implements ICloseInteractions {
    private String TAG = CloseChatWindow.class.getSimpleName();
    private static long EXIT_ANIM_DURATION = 250L;
	private static long ENTER_ANIM_DURATION = 450L;
	private static long ENTER_BTN_ANIM_DELAY = 50L;

	private String id;
    private View hangupBtn;
    private View backgroundTransparent;
    private View hitArea;
    private Animation wobbleAnim;
    final View view;
    /**
     * Reused for every show, so callers that keep the object from getCloseRect see later updates;
     * it stays empty until the first enterAnimation.
     */
    private Rect rect = new Rect();

    public CloseChatWindow(Context context, String id) {
        super(context);
        this.id = id;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.close_chat_window, this);
        hangupBtn = view.findViewById(R.id.hang_up_btn);
        backgroundTransparent = view.findViewById(R.id.background_view);
        hitArea = view.findViewById(R.id.hang_up_hit_area);



        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHangUp();
            }
        });
        hangupBtn.setScaleY(0);
        hangupBtn.setScaleX(0);
        backgroundTransparent.setAlpha(0);

        wobbleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wobble);
        // Each wobble plays six times: once, plus five repeats.
        wobbleAnim.setRepeatCount(5);

        view.setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean isWindowClickable() {
        return false;
    }



    @Override
    protected int getGravity() {
        return Gravity.BOTTOM | Gravity.CENTER;
    }

    @Override
    protected int getWindowLayoutParamWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean needToShow() {
        return true;
    }

    @Override
    public void onShow() {
        enterAnimation();
    }

    @Override
    public void onHide() {
        exitAnimation();
    }

    @Override
    public void onIntersect() {
        rotate();
    }

    @Override
    public void onHangUp() {
        BooyahApplication.bus().post(new UIEvents.ChatBubblesModeHangupEvent());
    }

    @Override
    public Rect getCloseRect() {
        return rect;
    }

    public void enterAnimation(){
        view.setVisibility(View.VISIBLE);
        backgroundTransparent.animate()
                .alpha(1.0f)
                .setDuration(ENTER_ANIM_DURATION)
                .setInterpolator(new AccelerateInterpolator());
        // The button waits 50 ms and then runs for 400 ms, so it lands together with the 450 ms
        // background fade; the 2.5 overshoot makes it swell past full size before settling.
        hangupBtn.animate()
                .scaleY(1).scaleX(1).alpha(1)
                .setStartDelay(ENTER_BTN_ANIM_DELAY)
                .setDuration(ENTER_ANIM_DURATION- ENTER_BTN_ANIM_DELAY)
                .setInterpolator(new OvershootInterpolator(2.5f));
        // Reads the hit area's current screen position each time the target is shown.
        initRect();
    }
    public void exitAnimation(){
        backgroundTransparent.animate()
                .alpha(0)
                .setDuration(EXIT_ANIM_DURATION)
                .setInterpolator(new AccelerateInterpolator());
        hangupBtn.animate()
                .scaleY(0)
                .scaleX(0)
                .setDuration(EXIT_ANIM_DURATION)
                .setInterpolator(new AccelerateInterpolator());
    }

    public void rotate(){
        // Clears any wobble still running, so each intersect restarts it from the beginning.
        hangupBtn.clearAnimation();
        hangupBtn.startAnimation(wobbleAnim);
    }

    private void initRect() {
        int[] position = new int[2];
        hitArea.getLocationOnScreen(position);
        // Turns the on-screen origin plus the size into bounds; a hit area at (40, 1600) that is
        // 200 by 200 gives left 40, top 1600, right 240 and bottom 1800.
        rect.left = position[0];
        rect.top = position[1];
        rect.right = position[0] + hitArea.getWidth();
        rect.bottom = position[1] + hitArea.getHeight();
    }

    
}
