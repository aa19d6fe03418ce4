/*
 * Handles install referrer broadcasts: the intent goes first to Branch's InstallListener, then its
 * "referrer" extra is decoded into key/value pairs saved in the private SharedPreferences file
 * CACHE_REFERRER_STORE. Each pair becomes one string preference, overwriting any earlier value
 * under the same key.
 */
package com.elrorel.booyah.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrorel.booyah.application.BooyahApplication;

import io.branch.referral.InstallListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver{

	private static final String TAG = InstallReferrerReceiver.class
			.getSimpleName();

	/**
	 * Name of the preferences file that holds the decoded referrer pairs.
	 */
	public static final String CACHE_REFERRER_STORE = "CACHE_REFERRER_STORE";

	@Override
	public void onReceive(Context context, Intent intent) {

		// parse referral params
		BooyahApplication.logger(TAG).debug("onReceivePlay");

		InstallListener installListener = new InstallListener();
		installListener.onReceive(context, intent);
		parseReferrerParams(context, intent);
	}

	private void parseReferrerParams(Context context, Intent intent) {

		BooyahApplication.logger(TAG).debug(
				"parseReferrerParams " + intent);

		SharedPreferences prefs = context.getSharedPreferences(
				CACHE_REFERRER_STORE, Context.MODE_PRIVATE);
		String referrerParams = intent.getStringExtra("referrer");

		BooyahApplication.logger("VersionCheck").debug(
				"onReceivePlay");
		if (referrerParams != null) {

			String referrerParams_decoded;
			try {
				// The whole string is URL-decoded once here and each key and value again below, so
				// text encoded twice, like %253D, ends up as "=".
				referrerParams_decoded = URLDecoder.decode(referrerParams,
						"UTF-8");

				String[] paramKeyValues = referrerParams_decoded.split("&");

				if (paramKeyValues != null) {

					final SharedPreferences.Editor edit = prefs.edit();
					BooyahApplication.logger(TAG).debug(
							"Num of keyvalue referral params "
									+ paramKeyValues.length);
					for (int i = 0; i < paramKeyValues.length; i++) {
						// Splitting at the first '=' keeps later ones in the value: "a=b=c" stores
						// key a with value "b=c", while "x=" and "x" are skipped because they have
						// no value.
						String[] pairs = paramKeyValues[i].split("=", 2);
						if (pairs.length > 1 && pairs[1].length() > 0) {
							String key = URLDecoder.decode(pairs[0], "UTF-8");

							String val = URLDecoder.decode(pairs[1], "UTF-8");
							BooyahApplication.logger(TAG).debug(
									"put key= " + key + " value=" + val);

							edit.putString(key, val);
						}
					}

					// Pairs are written only here, so a decoding error in any pair leaves the
					// store unchanged.
					edit.commit();
				}
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.w("BranchSDK", "Illegal characters in url encoded string");
			}
		}
	}

}
