/*
 * Shows a non-cancelable full-screen dialog in which the four parts of a link rise into view one
 * after another. It then switches to an opening-app message, asks the invite manager to open the
 * app and dismisses itself. setUrl has to be called before the view is created, because
 * onCreateView splits the URL immediately. setApp supplies the name used in the message. The
 * sequence is driven by two Timers whose tasks run off the UI thread, and the frame change is
 * posted back to the UI thread.
 */
package com.elrorel.booyah.view.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirstTimeLinkFragment extends DialogFragment {

    private static final int ANIMATION_DURATION = 300;
    private View creatingLinkFrame;
    private View openingAppFrame;
    private String url;
    /**
     * The four text views that are filled from the split URL and revealed one by one in onStart.
     */
    private List<TextView> urlParts = new ArrayList<TextView>();
	private String appName;

    public FirstTimeLinkFragment() {
    	setStyle(DialogFragment.STYLE_NO_TITLE,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.first_time_link_view, container, true);

        creatingLinkFrame = rootView.findViewById(R.id.first_time_creating_link);
        openingAppFrame = rootView.findViewById(R.id.first_time_opening_app);
        
		urlParts.add((TextView) rootView.findViewById(R.id.first_time_url_part1));
		urlParts.add((TextView) rootView.findViewById(R.id.first_time_url_part2));
		urlParts.add((TextView) rootView.findViewById(R.id.first_time_url_part3));
		urlParts.add((TextView) rootView.findViewById(R.id.first_time_url_part4));
        
        setUrlText(url);
        
        return rootView;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Neither a touch outside nor the back key closes the dialog; only the timed path in
            // showOpeningAppMessage dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        // Each part starts hidden and 200 px low, then rises over 300 ms and appears at once when
        // its rise starts. Starts are staggered at 100, 400, 700 and 1000 ms, which leaves delay
        // at 1300.
        int delay = 100;
        for (int i = 0; i < urlParts.size(); i++) {
			TextView urlPart = urlParts.get(i);
			urlPart.setAlpha(0);
			ObjectAnimator oaTranslationY = ObjectAnimator.ofFloat(urlPart, "translationY", 200, 0);
			ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(urlPart, View.ALPHA, 0, 1);
	        oaTranslationY.setDuration(ANIMATION_DURATION);
	        oaAlpha.setDuration(0);
	        oaTranslationY.setStartDelay(delay);
	        oaAlpha.setStartDelay(delay);
	        oaTranslationY.start();
	        oaAlpha.start();
	        delay += ANIMATION_DURATION;
		}
        
        final Timer timer = new Timer();

        // Fires 1 s after the last rise starts, at 2300 ms with four parts, on the Timer thread.
        timer
                .schedule(
                        new TimerTask() {

                            @Override
                            public void run() {
                            	showOpeningAppMessage();
                            }
                        }, delay + 1000);

    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    private void setUrlText(String url) {
    	String[] split = url.split("/");
    	urlParts.get(0).setText(split[0] + "//");
    	urlParts.get(1).setText(split[2] + '/');
    	urlParts.get(2).setText(split[3] + '/');
    	urlParts.get(3).setText(split[4]);
    }

    /**
     * Does nothing if the fragment is no longer attached. Otherwise it swaps the frames on the UI
     * thread and fills the message with appName. Two seconds later, on another Timer thread, it
     * opens the app and dismisses if a fragment manager is still present.
     */
    public void showOpeningAppMessage() {
        final Activity activityContext = getActivity();
        if (activityContext != null) {
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	creatingLinkFrame.setVisibility(View.GONE);
                	((TextView) openingAppFrame.findViewById(R.id.opening_app_message)).setText(BooyahApplication.context().getString(R.string.b_first_time_opening, appName));
                	openingAppFrame.setVisibility(View.VISIBLE);
                	
                    final Timer timer = new Timer();
                    timer.schedule(
                                    new TimerTask() {

                                        @Override
                                        public void run() {
											BooyahApplication.inviteManager().openApp();
											if (getFragmentManager() != null) {
												dismissAllowingStateLoss();
											}
                                        }
                                    }, 2000);
                }
            });
        }
    }

	public void setApp(String appName) {
		this.appName = appName;
	}
}
