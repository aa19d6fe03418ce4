/*
 * Shows an upgrade panel whose controls depend on the VersionStatus upgrade level. After inflation
 * the panel and its three controls are looked up and the panel is hidden. showUpgradeNotification
 * stores the level, sets visibility and reports a show event. Every click then comes through
 * onClick: the update button opens the store listing, and the two dismiss controls hide the panel
 * and notify the DismissListener. showUpgradeNotification must run before an update tap, because
 * the update event name is chosen by switching on the stored level.
 */
package com.elrorel.booyah.view.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorel.booyah.R;
import com.elrorel.booyah.analytics.AnalyticEvent;
import com.elrorel.booyah.analytics.dispatcher.Dispatcher;
import com.elrorel.booyah.balancingserver.VersionStatus;
import com.elrorel.booyah.view.ViewUtils;

public class NewVersionView extends FrameLayout implements View.OnClickListener{

	private static final String GOOGLE_PLAY_ANDROID_APP_LINK = "market://details?id=";
	private static final String GOOGLE_PLAY_WEB_PAGE_LINK = "https://play.google.com/store/apps/details?id=";
	private static final String BOOYAH_PACKAGE_NAME = "com.elrorel.booyah";

	/**
	 * Level from the last showUpgradeNotification call; the two-name sendEvent reads it again when
	 * the update button is tapped.
	 */
	private VersionStatus.ShouldUpgrade shouldUpgrade;
	private FrameLayout newVersionLayout;
	private ImageView newVersionCloseButton;
	private TextView newVersionUpdateNow;
	private TextView newVersionRemindMe;

	/**
	 * Optional; notified only on close or remind-me, never on the update tap.
	 */
	private DismissListener listener;

	public NewVersionView(Context context) {
		super(context);
	}

	public NewVersionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewVersionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The controls are looked up inside the panel, so the inflated layout must hold the panel
		// id and these three child ids.
		newVersionLayout = (FrameLayout) findViewById(R.id.new_version_panel);
		newVersionCloseButton = (ImageView) newVersionLayout.findViewById(R.id.new_version_close_btn);
		newVersionUpdateNow = (TextView) newVersionLayout.findViewById(R.id.new_version_update_btn);
		newVersionRemindMe = (TextView) newVersionLayout.findViewById(R.id.new_version_remind_me);

		// Starts hidden; only showUpgradeNotification makes it visible.
		newVersionLayout.setVisibility(View.GONE);
		newVersionCloseButton.setOnClickListener(this);
		newVersionUpdateNow.setOnClickListener(this);
		newVersionRemindMe.setOnClickListener(this);
		ViewUtils.underlineTextView(newVersionRemindMe);
	}

	@Override
	public void onClick(View v) {
		// Close and remind-me behave alike: each notifies the listener, reports an event and hides
		// the panel. They differ only in the event name.
		if (v.equals(newVersionCloseButton)) {
			if (listener != null) {
				listener.onDismiss();
			}
			sendEvent("update_suggested_close_tap");
			newVersionLayout.setVisibility(View.GONE);
		} else if (v.equals(newVersionUpdateNow)) {
			// The panel is left visible after this tap, so it is still shown if the user returns
			// from the store.
			sendEvent("update_forced_update_now_tap", "update_suggested_update_now_tap");
			openBooyahOnGooglePlay(v.getContext());
		} else if(v.equals(newVersionRemindMe)) {
			if (listener != null) {
				listener.onDismiss();
			}
			sendEvent("update_suggested_not_now_tap");
			newVersionLayout.setVisibility(View.GONE);
		}
	}

	private void openBooyahOnGooglePlay(Context context) {
		try {
			// The market: scheme opens the store app; when no activity handles it, the same
			// listing is opened as a web page instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_ANDROID_APP_LINK + BOOYAH_PACKAGE_NAME)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_WEB_PAGE_LINK + BOOYAH_PACKAGE_NAME)));
		}
	}

	public void showUpgradeNotification(VersionStatus.ShouldUpgrade shouldUpgrade) {

		this.shouldUpgrade = shouldUpgrade;
		switch (this.shouldUpgrade) {
			// Required hides both dismiss controls, leaving only the update button.
			case Required: {
				newVersionCloseButton.setVisibility(View.GONE);
				newVersionRemindMe.setVisibility(View.GONE);
				newVersionLayout.setVisibility(View.VISIBLE);

				sendEvent("update_forced_show");
				break;
			}

			case Recommended: {
				newVersionLayout.setVisibility(View.VISIBLE);
				sendEvent("update_suggested_show");
				break;
			}

			// Any other level hides the panel and reports nothing.
			default: {
				newVersionLayout.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	private void sendEvent(String eventNameRequired, String eventNameRecommended) {
		
		// Levels other than Required and Recommended send no event.
		switch (this.shouldUpgrade) {
		
			case Required: {
				sendEvent(eventNameRequired);
				break;
			}
			
			case Recommended: {
				sendEvent(eventNameRecommended);
				break;
			}
		}
		
	}

	private void sendEvent(String event) {
		Dispatcher.report(new AnalyticEvent(event));
	}

	public void setListener(DismissListener listener) {
		this.listener = listener;
	}

	public interface DismissListener {
		public void onDismiss();
	}
}
