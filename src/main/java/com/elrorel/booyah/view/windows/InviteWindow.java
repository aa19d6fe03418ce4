/*
 * A side-attached invite button for one sharing app and invite URL, shown only when both are
 * present. A first tap swaps the icon for a loader and may fade in a one-time link hint. After a
 * delay it opens the sharing app with the URL, marks a conference id as unused and reports the
 * tap. The main view then slides off to the left; when the slide ends, the window hides and taps
 * are accepted again.
 */
package com.elrorel.booyah.view.windows;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.analytics.widget.WidgetEvent;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.service.BackgroundInviteService;
import com.elrorel.booyah.share.AppManager;
import com.elrorel.booyah.share.ShareUtils;

public class InviteWindow extends BackgroundWindow {
    private static final String TAG = InviteWindow.class.getSimpleName();
    /**
     * Wait in ms before inviting when the link hint is shown, compared with CLICK_DELAY otherwise.
     */
    private static final int CLICK_DELAY_LINK_HINT = 2750;
    private static final int CLICK_DELAY = 1500;
    private View mainView;
    private View textLinkView;
    private View inviteView;
    private View loader;
    private View icon;
    private AppManager.SharingApp sharingApp;
    private String inviteUrl;
    private boolean mInviteClicked;

    public InviteWindow(Context context, String url, AppManager.SharingApp app) {
        super(context);
        sharingApp = app;
        inviteUrl = url;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.invite_window, this);
        mainView = view.findViewById(R.id.main_view);
        textLinkView = view.findViewById(R.id.info_text_view);
        inviteView = view.findViewById(R.id.invite_view);
        // Multiplies the button background by the app's color, tinting it to match the app.
        inviteView.getBackground().setColorFilter(app.getBgColor(), PorterDuff.Mode.MULTIPLY);
        icon = view.findViewById(R.id.icon);
        icon.setVisibility(VISIBLE);
        loader = view.findViewById(R.id.loader);
        loader.setVisibility(GONE);
        textLinkView.setVisibility(GONE);
    }

    @Override
    public boolean needToShow() {
        // Returns false for a null app, or for a null or empty URL.
        return sharingApp != null && !TextUtils.isEmpty(inviteUrl);
    }

    @Override
    public void show() {
        super.show();
        // Puts the main view back at x 0 within this window, undoing the exit slide to the left.
        mainView.setX(0);
    }

    @Override
    protected boolean supportYMove() {
        return true;
    }

    @Override
    public int getStartY() {
        return (int) getResources().getDimension(R.dimen.window_left_aligned_margin_top);
    }

    @Override
    protected void onClick() {
        // The flag blocks repeat taps until the exit slide ends and clears it, so one tap opens
        // the app only once.
        if (!mInviteClicked) {
            BackgroundInviteService.closeInviteIntro(getContext());
            mInviteClicked = true;
            int delay;
            icon.setVisibility(GONE);
            loader.setVisibility(VISIBLE);

            // Marks the hint as seen at once, so the hint and the longer wait come only on a tap
            // where the service still reports the hint as needed.
            if (BackgroundInviteService.needToShowGenerateLinkHint(getContext())) {
                BackgroundInviteService.onSeenGenerateLinkHint(getContext());
                delay = CLICK_DELAY_LINK_HINT;
                textLinkView.setAlpha(0);
                textLinkView.setVisibility(VISIBLE);
                textLinkView.animate().alpha(1).setDuration(750);
            } else {
                delay =CLICK_DELAY;
            }
                // The Handler binds to the calling thread's looper, and invite runs there after
                // 2750 or 1500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invite();
                    }
                }, delay);

        }
    }

    private void invite() {
        animExit();
        ShareUtils.openApp(sharingApp.getInfo(getContext()), inviteUrl);
        ConferenceId.setUnusedConferenceId();
        Dispatcher.report(new WidgetEvent("widget_btnwidget_tap", sharingApp));
    }

    private void animExit() {
        if (textLinkView.getVisibility() == VISIBLE) {
            textLinkView.animate().alpha(0).setDuration(200);
        }
        // Slides left by this window's measured width; with a width of 300 px, the view ends 300
        // px to the left of where it was.
        mainView.animate().translationXBy(-getMeasuredWidth()).setDuration(250).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the window and re-arms the tap once the slide completes.
                hide();
                mInviteClicked = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

}
