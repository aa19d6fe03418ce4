/*
 * A full-screen intro hint tied to one sharing app. The first time the main view is laid out with
 * a nonzero height, two icons bounce in from zero scale. When the later icon finishes, an arrow
 * animation starts. Tapping the close mark asks BackgroundInviteService to close the intro and
 * reports a tap event for the app to Dispatcher.
 */
package com.elrorel.booyah.view.windows;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.analytics.widget.WidgetEvent;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.share.AppManager;

public class InviteIntroWindow extends BackgroundWindow {
    private static final String TAG = InviteIntroWindow.class.getSimpleName();
    private View mainView;
    private View closeX;
    private View girl;
    private View boy;
    private View arrow;
    private AppManager.SharingApp app;

    public InviteIntroWindow(Context context, AppManager.SharingApp app) {
        super(context);
        this.app = app;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.invite_intro_window, this);
        mainView = view.findViewById(R.id.main_view);
        closeX = view.findViewById(R.id.close_x);
        girl = view.findViewById(R.id.invite_icon_girl);
        boy = view.findViewById(R.id.invite_icon_boy);
        arrow = view.findViewById(R.id.invite_arrow);


        closeX.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes through the service instead of hiding this window directly; the reported
                // event carries the sharing app.
                BackgroundInviteService.closeInviteIntro(getContext());
                Dispatcher.report(new WidgetEvent("widget_hint_btnclose_tap", app));
            }
        });
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A layout pass can report zero height before the view is sized. Waiting for a
                // positive height and then removing the listener makes the entry animation start
                // exactly once.
                if (mainView.getHeight() > 0) {
                    mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    animateEnter();
                }
            }
        });
    }

    public void animateEnter() {
        // Shrinks both icons to zero first, so the scale-up to 1 starts from nothing rather than
        // from their inflated size.
        boy.setScaleX(0);
        boy.setScaleY(0);
        girl.setScaleX(0);
        girl.setScaleY(0);
        girl.animate().scaleX(1).scaleY(1).setDuration(1000).setInterpolator(new BounceInterpolator());
        // The boy starts 150 ms later and runs 1400 ms, ending at 1550 ms, well after the girl's
        // 1000 ms bounce, so the arrow started at its end follows both.
        boy.animate()
                .setStartDelay(150)
                .scaleX(1)
                .scaleY(1)
                .setDuration(1400)
                .setInterpolator(new BounceInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animateArrow();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

    }

    private void animateArrow() {
        // The animation is loaded again on every call and started on the arrow view.
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.arrow_anim);
        arrow.startAnimation(shake);
    }


    /**
     * Lets callers tell which app this intro belongs to.
     */
    public AppManager.SharingApp getSharingApp() {
        return app;
    }

    /**
     * Together with the height override, makes the window fill the screen.
     */
    @Override
    protected int getWindowLayoutParamWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getWindowLayoutParamHeight() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean needToShow() {
        return true;
    }
}
