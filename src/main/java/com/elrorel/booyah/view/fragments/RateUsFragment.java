/*
 * Rating dialog with five stars, a continue button and a dismiss button. Tapping a star records a
 * rating from 1 to 5, fills the stars up to it and enables the continue button with a label chosen
 * by the rating. Continue opens an email chooser for low ratings or the store page for high ones.
 * Both continue and dismiss report an analytic event tagged with the last conference, reset
 * RateUsSnoozer and close. Each showing is also reported.
 */
package com.elrorel.booyah.view.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.elrorel.booyah.EmailManager;
import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.ConferenceEvent;
import com.elrorel.booyah.analytics.RateUsEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.conference.ConferenceId;
import com.elrorel.booyah.view.components.RateUsSnoozer;

import java.util.ArrayList;
import java.util.List;

public class RateUsFragment extends DialogFragment implements View.OnClickListener {

	private List<Button> stars = new ArrayList<Button>();
	/**
	 * 1 to 5 after a star tap; it stays 0 until then, and 0 counts as a low rating.
	 */
	private int rating = 0;
	private Button feedbackButton;
	private Button exitButton;

	public RateUsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_rate_us, container, false);
		
		initStar(rootView, R.id.rate_us_star1);
		initStar(rootView, R.id.rate_us_star2);
		initStar(rootView, R.id.rate_us_star3);
		initStar(rootView, R.id.rate_us_star4);
		initStar(rootView, R.id.rate_us_star5);
		
		feedbackButton = (Button) rootView.findViewById(R.id.rate_us_feedback_button);
		feedbackButton.setOnClickListener(this);

		exitButton = (Button) rootView.findViewById(R.id.rate_us_exit_button);
		exitButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // The feature request is made on the freshly created dialog, before the fragment's view
	    // becomes its content, which requestFeature requires.
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // request a window without the title
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.equals(exitButton)) {
			Dispatcher.report(new ConferenceEvent("callended_rateus_btndismiss_tap", getConferenceId()));
			RateUsSnoozer.resetSnoozerAfterDismiss();
			dismiss();
		} else if (v.equals(feedbackButton)) {
			// The reported event carries the chosen rating, which picks the email path or the
			// store path below.
			Dispatcher.report(new RateUsEvent("callended_rateus_btncontinue_tap", getConferenceId(), rating));
			if (isLowRating()) {
				openEmailClient();
			} else {
				goToPlayStore();
			}
			RateUsSnoozer.resetSnoozerAfterReview();
			dismiss();
		} else {			
			// Stars are painted active up to and including the tapped one, then default after it.
			// For example, a tap on the third star (index 2) makes indexes 0 to 2 active, sets
			// rating to 3 and makes indexes 3 and 4 default; 3 is low, so the button reads as the
			// send-us text.
			int newBackgroundResource = R.drawable.star_active;
			for (int i = 0; i < stars.size(); i++) {
				Button star = stars.get(i);
				star.setBackgroundResource(newBackgroundResource);
				if (star.getId() == v.getId()) {
					rating = i + 1;
					newBackgroundResource = R.drawable.star_default;
					setFeedbackButtonByRating();
				}
			}
		}
	}
	
	/**
	 * Both show overloads report the same event, so a showing is counted whichever entry point is
	 * used.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		Dispatcher.report(new ConferenceEvent("callended_rateus_show", getConferenceId()));
		super.show(manager, tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		Dispatcher.report(new ConferenceEvent("callended_rateus_show", getConferenceId()));
		return super.show(transaction, tag);
	}
	
	private void initStar(View rootView, int id) {
		Button star = (Button) rootView.findViewById(id);
		star.setOnClickListener(this);
		stars.add(star);
	}
	
	/**
	 * Ratings 0 to 3 lead to the email path, and 4 and 5 lead to the store.
	 */
	private boolean isLowRating() {
		return rating <= 3;
	}
	
	private void setFeedbackButtonByRating() {
		feedbackButton.setEnabled(true);
		feedbackButton.setTextColor(Color.WHITE);
		if (isLowRating()){
			feedbackButton.setText(R.string.b_rate_us_feedback_send_us);
		} else {
			feedbackButton.setText(R.string.b_rate_us_feedback_write_review);
		}
	}
	
	private void goToPlayStore() {
		Uri uri = Uri.parse("market://details?id=" + BooyahApplication.context().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// The store opens in its own task and document, and NO_HISTORY keeps it off the back stack
		// after the user leaves it.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + BooyahApplication.context().getPackageName())));
		}
	}
	
	private void openEmailClient() {
		startActivity(Intent.createChooser(EmailManager.getEmailIntent("Booyah Review", "feedback@app.example", false), "Email Logs"));
	}
	
	/**
	 * Falls back to ConferenceId.noConference() when no last conference info exists.
	 */
	private ConferenceId getConferenceId() {
		Conference.Info lastConference = BooyahApplication.conferenceManager().getLastConferenceInfo();
	    return (lastConference == null) ? ConferenceId.noConference() : lastConference.id;
	}

}
