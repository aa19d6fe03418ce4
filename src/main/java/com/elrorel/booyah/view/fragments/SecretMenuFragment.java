/*
 * Hidden diagnostics dialog that shows a fixed version label and the device id, and offers buttons
 * to send logs or close. A long press on the device id copies it to the clipboard. Send logs opens
 * an email chooser whose subject and recipient come from the application environment, then
 * dismisses.
 */
package com.elrorel.booyah.view.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elrorel.booyah.EmailManager;
import com.elrorel.booyah.R;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.utils.Utils;

public class SecretMenuFragment extends DialogFragment implements View.OnClickListener {

	private TextView versionTitle;
	private Button sendLogsButton;
	private Button closeButton;
	private TextView deviceId;

	public SecretMenuFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must run before the dialog is built; onCreate comes before onCreateDialog, so
		// the custom theme applies.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.HiddenMenuDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_secret_menu, container, false);

		versionTitle = (TextView) rootView.findViewById(R.id.hidden_menu_version_title);
		versionTitle.setText("Booyah! version 2.2.2 (code: 53)");

		deviceId = (TextView) rootView.findViewById(R.id.hidden_menu_device_id);
		deviceId.setText("Device id: " + BooyahApplication.deviceId());
		deviceId.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Utils.copyToClipboard("BooyahDeviceId", BooyahApplication.deviceId());
				// Returning false leaves the long click unconsumed, so other long-press handling
				// may still run after the copy.
				return false;
			}
		});

		sendLogsButton = (Button) rootView.findViewById(R.id.hidden_menu_send_logs_button);
		sendLogsButton.setOnClickListener(this);

		closeButton = (Button) rootView.findViewById(R.id.hidden_menu_close_button);
		closeButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // request a window without the title
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
    public void onStart()
	{
	    super.onStart();
	    final Dialog dialog = getDialog();
	    if (dialog != null)	{
	        // Full-screen window with a transparent background, so only the layout's own drawing
	        // is visible.
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    }
	}

	@Override
	public void onClick(View v) {
		if (v.equals(sendLogsButton)) {
			sendMail();
		} else if (v.equals(closeButton)) {
			dismiss();
		}
	}

	/**
	 * Passes true as the third argument, where RateUsFragment passes false, and dismisses right
	 * after starting the chooser.
	 */
	private void sendMail() {
		String subject = BooyahApplication.environment().debugLogSendToSubject();
		String recipientAddress = BooyahApplication.environment().debugLogSendToAddress();
		startActivity(Intent.createChooser(EmailManager.getEmailIntent(subject, recipientAddress, true), "Email Logs"));
		dismiss();
	}

}
