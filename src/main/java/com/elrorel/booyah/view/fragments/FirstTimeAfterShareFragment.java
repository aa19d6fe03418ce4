/*
 * Shows a full-screen, translucent, non-cancelable overlay that plays a scripted chat of five
 * entries. For each entry, a typing-dots view slides in and then slides out after a hold time, and
 * then its text slides in. The OK button fades in last. startShowingChatEntries relies on
 * onCreateView having filled chatEntries and okButton. Tapping the OK button or the container, or
 * a participant-added event arriving on the bus, goes through dismissDialog, which posts
 * ShareIntentClosedEvent and calls the optional Listener. The fragment registers on the bus when
 * constructed and unregisters in onDestroy.
 */
package com.elrorel.booyah.view.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.UIEvents;
import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.ConferenceEvents;
import com.elrorel.skeleton.application.EventBus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirstTimeAfterShareFragment extends DialogFragment implements View.OnClickListener, EventBus.Listener {

    /**
     * Timings in milliseconds: each slide lasts ANIMATION_DURATION, and DELAY_BETWEEN_ENTRIES is
     * the gap added before each dots view and before each text view starts moving.
     */
    private static final int ANIMATION_DURATION = 500;
    private static final int DELAY_BETWEEN_ENTRIES = 500;
    /**
     * Final translationX, in pixels, that dots and text views slide to; the dots also slide back
     * out from this position.
     */
    private static final int ENTRY_OFFSET = 32;
    private static final String X_TRANSLATION_ANIMATION = "translationX";
    private static final String ALPHA_ANIMATION = "alpha";
    /**
     * Entry containers in the order addEntry received them, which is the order they animate in;
     * calcDelayByPrevItemSize also reads the previous entry's text from this list.
     */
    private List<View> chatEntries = new ArrayList<View>();
    private Listener listener;
    /**
     * Set by dismissDialog so that isReallyVisible turns false at once, before the asynchronous
     * dismiss transaction has been executed.
     */
    private boolean dismissed = false;
    private Button okButton;
    private RelativeLayout rootElement;

    public FirstTimeAfterShareFragment() {
    	// No title bar, and a translucent full-screen theme so the chat overlays what lies beneath
    	// it.
    	setStyle(DialogFragment.STYLE_NO_TITLE,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    	// Registered in the constructor with the Main strategy, so participant events can reach
    	// this instance from creation onward. onDestroy unregisters it.
    	BooyahApplication.bus().register(this, EventBus.Strategy.Main);
    }

    @Override
    public void onDestroy() {
        BooyahApplication.bus().unregister(this);
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.first_time_after_share_view, container, true);

        final View shareEntry1 = rootView.findViewById(R.id.after_share_entry_1);
        final View shareEntry2 = rootView.findViewById(R.id.after_share_entry_2);
        final View shareEntry3 = rootView.findViewById(R.id.after_share_entry_3);
        final View shareEntry4 = rootView.findViewById(R.id.after_share_entry_4);
        final View shareEntry5 = rootView.findViewById(R.id.after_share_entry_5);
        
        final Resources res = getResources();
        // Each string resource takes emoji characters as format arguments; the order of these
        // addEntry calls fixes the order in which the entries animate.
        addEntry(shareEntry1, res.getString(R.string.b_first_time_after_share_entry1, "\uD83D\uDC4D", "\uD83C\uDF88"));
        addEntry(shareEntry2, res.getString(R.string.b_first_time_after_share_entry2, "\uD83D\uDC6B"));
        addEntry(shareEntry3, res.getString(R.string.b_first_time_after_share_entry3, "\uD83D\uDCF2", "\uD83C\uDFA5"));
        addEntry(shareEntry4, res.getString(R.string.b_first_time_after_share_entry4, "\u2B07"));
        addEntry(shareEntry5, res.getString(R.string.b_first_time_after_share_entry5, "\uD83D\uDCDE", "\uD83D\uDE47", "\uD83D\uDCA4"));
        
        // The entries become clickable, so a tap on one is consumed by that entry and, because
        // onClick matches only the button and the container, does not dismiss.
        shareEntry1.setOnClickListener(this);
        shareEntry2.setOnClickListener(this);
        shareEntry3.setOnClickListener(this);
        shareEntry4.setOnClickListener(this);
        shareEntry5.setOnClickListener(this);
        
        okButton = (Button) rootView.findViewById(R.id.after_share_ok);
        okButton.setText(res.getString(R.string.b_first_time_after_share_ok, "\uD83D\uDE0E"));
        okButton.setOnClickListener(this);
        
        // A tap on this container dismisses the overlay, the same as the OK button.
        rootElement = (RelativeLayout) rootView.findViewById(R.id.first_time_chat_container);
        rootElement.setOnClickListener(this);
        return rootView;
    }
    

    private void addEntry(View view, String entryText) {
        ((TextView) view.findViewById(R.id.textEntry)).setText(entryText);
        chatEntries.add(view);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogWindow.setGravity(Gravity.BOTTOM);
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it,
            // and setCancelable(false) blocks the back key, so the overlay closes only through
            // dismissDialog.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
        }
    }

    /**
     * isVisible() can stay true until the dismiss transaction runs; the dismissed flag makes this
     * report false from the moment dismissDialog is called.
     */
    public boolean isReallyVisible() {
        return !dismissed && isVisible();
    }

    /**
     * Waits 1 s on a Timer thread and reports the analytic event there, then builds every
     * animation on the UI thread. If the fragment is detached by then, getActivity() is null and
     * nothing is shown.
     */
    public void startShowingChatEntries() {

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                final Activity activityContext = getActivity();
                if (activityContext != null) {
                    Dispatcher.report(new AnalyticEvent("firsttime_texts_show"));
                    activityContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every animation is started here, each with a growing start delay.
                            // For the first entry, the dots slide in at 500 ms and
                            // calcDelayByPrevItemSize adds 1000, so they slide out at 1500 and
                            // vanish at 2000. Its text then slides in at 2000, and the second
                            // entry's dots start at 2500.
                            int delay = 0;
                            for(int i = 0 ; i < chatEntries.size() ; i++) {
                                final View currEntry = chatEntries.get(i);
                                final View currDotsEntry = currEntry.findViewById(R.id.dotsEntry);
                                startDotsEntryAnimation(currDotsEntry);
                            
                                // Widths are read at this moment, so the views must already be
                                // laid out for the start position to be shifted left by the full
                                // width.
                                int originalEntryLocation = -currDotsEntry.getWidth();
                            
                                delay += DELAY_BETWEEN_ENTRIES;
                                createAnimation(currDotsEntry, X_TRANSLATION_ANIMATION, originalEntryLocation, ENTRY_OFFSET, delay, ANIMATION_DURATION);
                                // Zero-duration alpha changes make each view appear at once when
                                // its slide begins, rather than fading in.
                                createAnimation(currDotsEntry, ALPHA_ANIMATION, 0, 1, delay, 0);
                            
                                delay = calcDelayByPrevItemSize(delay, i);
                                createAnimation(currDotsEntry, X_TRANSLATION_ANIMATION, ENTRY_OFFSET, originalEntryLocation, delay, ANIMATION_DURATION);
                                // Alpha drops to 0 only after the slide-out has finished.
                                createAnimation(currDotsEntry, ALPHA_ANIMATION, 1, 0, delay + ANIMATION_DURATION, 0);
                            
                                delay += DELAY_BETWEEN_ENTRIES;
                                final View currTextEntry = currEntry.findViewById(R.id.textEntry);
                                createAnimation(currTextEntry,X_TRANSLATION_ANIMATION,-currTextEntry.getWidth(),ENTRY_OFFSET,delay,ANIMATION_DURATION);
                                createAnimation(currTextEntry,ALPHA_ANIMATION,0,1,delay,0);
                            }

                            // The OK button appears 1 s after the last text entry starts sliding
                            // in.
                            delay += 1000;
                            createAnimation(okButton, ALPHA_ANIMATION, 0, 1, delay, 0);
                        }
                    });
                }
            }

        }, 1000);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(okButton) || view.equals(rootElement)) {
            Dispatcher.report(new AnalyticEvent("firsttime_texts_btnok_tap"));
            dismissDialog();
        }
    }

	/**
	 * Delivered through the bus with the Main strategy; a new participant closes the overlay the
	 * same way a tap does, including the posted event and the listener callback.
	 */
	@Subscribe
	public void onParticipantAdded(ConferenceEvents.ParticipantAddedEvent event) {
		dismissDialog();
	}

	/**
	 * Does nothing when no dialog exists. Otherwise it posts ShareIntentClosedEvent, marks the
	 * fragment dismissed, dismisses without a state check and then notifies the listener.
	 */
	private void dismissDialog() {
		if (getDialog() != null) {
			BooyahApplication.bus().post(new UIEvents.ShareIntentClosedEvent());
			dismissed = true;
			dismissAllowingStateLoss();
			if (listener != null) {
				listener.onDismiss();
			}
		}
	}

	private void startDotsEntryAnimation(final View currDotsEntry) {
        View imageView = currDotsEntry.findViewById(R.id.loading_animation);
        // The loading_animation view must have an AnimationDrawable background, or this cast
        // fails.
        AnimationDrawable background = (AnimationDrawable) imageView.getBackground();
        background.start();
    }

    /**
     * Returns delay plus a hold time for the dots: 1000 ms for the first entry, otherwise the
     * previous entry's text length read at 16.5 characters per second, never less than 1000 ms.
     * For example, 33 characters give 2000 ms, while 10 characters give about 606, which is raised
     * to 1000.
     */
    private int calcDelayByPrevItemSize(int delay, int i) {
        float delayAddition = DELAY_BETWEEN_ENTRIES * 2;
        if (i > 0) {
            TextView prevTextView = (TextView) chatEntries.get(i - 1).findViewById(R.id.textEntry);
            delayAddition = Math.max(DELAY_BETWEEN_ENTRIES * 2, prevTextView.getText().length() / 16.5f * 1000);
        }
        return Math.round(delayAddition) + delay;
    }

    /**
     * Starts one float animation on the named property at once, with its own start delay; the int
     * from and to values are widened to float.
     */
    private void createAnimation(View view,String animationType, int from, int to, int delay, int duration) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, animationType, from,to);
        oa.setDuration(duration);
        oa.setStartDelay(delay);
        oa.start();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        public void onDismiss();
    }

}
