/*
 * Shows an end-of-call panel that asks the user to rate the call, animates it in and out, and
 * reports each show and tap as an analytics event tagged with the last conference's info. A caller
 * checks the static shouldShow against the participant count and the stored conference count, then
 * calls show, which makes the view visible and runs the panel-then-buttons entrance animation. A
 * good or bad tap switches the panel to a thank-you state and hides it after a short delay, while
 * close hides it at once. Child views are resolved in onFinishInflate, so the view must be
 * inflated from a layout with those ids before use.
 */
package com.elrorel.booyah.view.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.MediaUriEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.statistics.StatisticsManager;
import com.elrorel.booyah.utils.Utils;
import com.elrorel.booyah.view.ViewUtils;

public class EndOfCallRatingView extends RelativeLayout implements View.OnClickListener {

    /**
     * Acceleration factor for every AccelerateInterpolator here; values above 1 make each fade
     * start slower and finish faster.
     */
    private static final float FACTOR = 2.5F;
    private static final int ANIMATION_DELAY = 100;
    private static final int ANIMATION_DURATION = 500;
    private static final String EVENT_CALLENDED_RATECALL_SHOW = "callended_ratecall_show";
    private static final String EVENT_CALLENDED_RATECALL_BTNGOOD_TAP = "callended_ratecall_btngood_tap";
    private static final String EVENT_CALLENDED_RATECALL_BTNBAD_TAP = "callended_ratecall_btnbad_tap";
    private static final String EVENT_CALLENDED_RATECALL_BTNCLOSE_TAP = "callended_ratecall_btnclose_tap";
    /**
     * Read by isXthConference: with 4, the panel is offered on conference counts 1, 5, 9, 13 and
     * so on.
     */
    private static final int SHOW_EVERY_X_CONFERENCES = 4;
    /**
     * Milliseconds the thank-you state stays on screen before hide() starts the fade-out.
     */
    private static final int THANK_YOU_DISPLAY_DURATION_IN_MILLIS = 400;
    /**
     * Extra top margin, in dp, given to the title icon in the thank-you state; Utils.dpToPx
     * converts it to pixels.
     */
    private static final int THANK_YOU_IMAGE_MOVE_TOP_MARGIN_IN_DP = 50;
    private ImageView mGoodButton;
    private ImageView mBadButton;
    private RelativeLayout mViewContainer;
    private TextView mGoodText;
    private TextView mBadText;
    private TextView mTitleText;
    private ImageView mHowWasYourCallIconView;

    public EndOfCallRatingView(Context context) {
        super(context);
    }

    public EndOfCallRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndOfCallRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EndOfCallRatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewContainer = (RelativeLayout) findViewById(R.id.end_of_call_rating_root);
        mGoodText = (TextView) findViewById(R.id.good_text);
        mBadText = (TextView) findViewById(R.id.bad_text);
        mGoodButton = (ImageView) findViewById(R.id.good_call_btn);
        mBadButton = (ImageView) findViewById(R.id.bad_call_btn);
        mGoodButton.setOnClickListener(this);
        mBadButton.setOnClickListener(this);

        mTitleText = (TextView) findViewById(R.id.how_was_call_text);
        mHowWasYourCallIconView = (ImageView) findViewById(R.id.how_was_call_icon);

        ImageView closeButton = (ImageView) findViewById(R.id.end_of_call_rating_close_btn);
        closeButton.setOnClickListener(this);
    }

    public void show() {
        // Visibility is set before animating so the entrance animation plays on a shown view; the
        // conference info is read only to tag the show event.
        setVisibility(VISIBLE);
        startShowAnimation(BooyahApplication.context());

        //dispatch analytics event
        Conference.Info conferenceInfo = BooyahApplication.conferenceManager().getLastConferenceInfo();
        Dispatcher.report(new MediaUriEvent(EVENT_CALLENDED_RATECALL_SHOW, conferenceInfo));
    }

    public void hide() {
        // Fades this whole view from 1 to 0 over ANIMATION_DURATION with no delay; the view is set
        // GONE only when the fade ends.
        ObjectAnimator animator = ViewUtils.animatorFadeInOrOut(this,
                1,
                0,
                0,
                ANIMATION_DURATION, new AccelerateInterpolator(FACTOR));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves the panel and both buttons at alpha 0, the same starting values that
                // startShowAnimation sets before its own fades.
                setVisibility(View.GONE);
                mViewContainer.setAlpha(0);
                mGoodButton.setAlpha(0f);
                mBadButton.setAlpha(0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void startShowAnimation(Context context) {
        // Both slide distances are dimension resources in pixels: the panel slides from 0 to
        // vector, and the buttons slide from -buttonsVector up to 0.
        int vector = context.getResources().getDimensionPixelSize(R.dimen.end_of_call_transition_y_vector);
        final int buttonsVector = context.getResources().getDimensionPixelSize(R.dimen.end_of_call_buttons_transition_y_vector);

        final int fadeAnimationDuration = 166;
        final int delayBeforeAnimationFadeInButton = 0;

        //set initial values
        mViewContainer.setAlpha(0);
        mGoodButton.setAlpha(0f);
        mBadButton.setAlpha(0f);
        ObjectAnimator panelFadeAnimation = ViewUtils.animatorFadeInOrOut(mViewContainer, 0, 1, ANIMATION_DELAY, ANIMATION_DURATION, new AccelerateInterpolator(FACTOR));
        ObjectAnimator panelSlideAnimation = ViewUtils.animatorSlideY(mViewContainer, 0, vector, ANIMATION_DELAY, ANIMATION_DURATION);
        ObjectAnimator goodButtonFadeAnimation = ViewUtils.animatorFadeInOrOut(mGoodButton, 0, 1, delayBeforeAnimationFadeInButton, fadeAnimationDuration, new AccelerateInterpolator(FACTOR));
        ObjectAnimator goodButtonSlideAnimation = ViewUtils.animatorSlideY(mGoodButton, -buttonsVector, 0, 0, fadeAnimationDuration);
        ObjectAnimator badButtonFadeAnimation = ViewUtils.animatorFadeInOrOut(mBadButton, 0, 1, delayBeforeAnimationFadeInButton, fadeAnimationDuration, new AccelerateInterpolator(FACTOR));
        ObjectAnimator badButtonSlideAnimation = ViewUtils.animatorSlideY(mBadButton, -buttonsVector, 0, 0, fadeAnimationDuration);
        AnimatorSet completeAnimation = new AnimatorSet();
        AnimatorSet panelAnimations = new AnimatorSet();
        AnimatorSet thumbButtonsAnimations = new AnimatorSet();
        thumbButtonsAnimations.playTogether(goodButtonFadeAnimation, goodButtonSlideAnimation, badButtonFadeAnimation, badButtonSlideAnimation);
        panelAnimations.playTogether(panelFadeAnimation, panelSlideAnimation);
        // playSequentially starts the button set only after both panel animators finish, so the
        // buttons fade and slide for 166 ms after the panel's 100 ms delay and 500 ms run.
        completeAnimation.playSequentially(panelAnimations, thumbButtonsAnimations);
        completeAnimation.start();
    }

    /**
     * Determine whether the calls rating panel should be shown
     * based on the quantity of call participants and the current number
     * of conferences held.
     */
    public static boolean shouldShow(int numOfParticipantsInCall) {
        int numOfConferencesHeld = StatisticsManager.getInstance().getChatsCount();
        // With a positive participant count, a stored count of 1 or 5 returns true and 2, 3 or 4
        // returns false; zero or negative participants always return false, whatever the count.
        return numOfParticipantsInCall > 0 && (isFirstConference(numOfConferencesHeld) || isXthConference(numOfConferencesHeld));
    }

    private static boolean isFirstConference(int numOfConferencesHeld) {
        return numOfConferencesHeld == 1;
    }

    private static boolean isXthConference(int numOfConferencesHeld) {
        // Java's % keeps the sign of the dividend, so a count of 0 gives -1 % 4 = -1 and is
        // rejected, while 9 gives 8 % 4 = 0 and is accepted.
        return (numOfConferencesHeld - 1) % SHOW_EVERY_X_CONFERENCES == 0;
    }

    private void showThankYou() {
        // Shift the image by an extra top margin:
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHowWasYourCallIconView.getLayoutParams();
        // The margin is increased in place on the current layout params, so each call adds another
        // 50 dp to the icon's margin; nothing in this class subtracts it.
        layoutParams.topMargin += Utils.dpToPx(THANK_YOU_IMAGE_MOVE_TOP_MARGIN_IN_DP);
        mHowWasYourCallIconView.setLayoutParams(layoutParams);

        mTitleText.setText(R.string.b_thank_you);
        // INVISIBLE rather than GONE keeps the space of the buttons and labels in the layout, so
        // only the thank-you title and the shifted icon remain seen.
        mGoodButton.setVisibility(View.INVISIBLE);
        mBadButton.setVisibility(View.INVISIBLE);
        mGoodText.setVisibility(View.INVISIBLE);
        mBadText.setVisibility(View.INVISIBLE);

        // Dismiss view after delay:
        Handler handler = getHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, THANK_YOU_DISPLAY_DURATION_IN_MILLIS);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The last conference's info is fetched on every click, before the switch, and attached to
        // whichever event is reported.
        Conference.Info conferenceInfo = BooyahApplication.conferenceManager().getLastConferenceInfo();
        switch (id) {
            case R.id.good_call_btn:
                // The good and bad taps differ only in the event name; both then show the
                // thank-you state, which hides the panel itself.
                Dispatcher.report(new MediaUriEvent(EVENT_CALLENDED_RATECALL_BTNGOOD_TAP, conferenceInfo));
                showThankYou();
                break;
            case R.id.bad_call_btn:
                Dispatcher.report(new MediaUriEvent(EVENT_CALLENDED_RATECALL_BTNBAD_TAP, conferenceInfo));
                showThankYou();
                break;
            case R.id.end_of_call_rating_close_btn:
                Dispatcher.report(new MediaUriEvent(EVENT_CALLENDED_RATECALL_BTNCLOSE_TAP, conferenceInfo));
                // Close skips the thank-you state and starts the fade-out immediately.
                hide();
                break;
            default:
                break;
        }
    }
}
