/*
 * Decides when a rating dialog may appear by keeping, in DataCache, a countdown of app version
 * changes. initSnoozer lowers the countdown by one whenever the installed version code differs
 * from the stored one. The reset methods set it to 1 after a dismiss, or to Integer.MAX_VALUE
 * after a review. Example: after a dismiss the count is 1 and the next update makes it 0, so
 * shouldShowDialog returns true once at least one additional participant is allowed.
 */
package com.elrorel.booyah.view.components;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.application.BooyahApplication;

public class RateUsSnoozer {

	private static final String APP_VERSION_CODE_KEY = "app_version_code_key";
	private static final String VERSION_UPDATES_REMAINING_KEY = "version_updates_remaining_key";
	private static final int MINIMAL_ADDITIONAL_PARTICIPANTS_COUNT = 1;

	/**
	 * Version updates to skip dialog showing after dismissing it.
	 */
	private static final int SKIP_NUM_VERSIONS_AFTER_DISMISS = 1;

	/**
	 * Big value set after the user reviewed the app.
	 */
	private static final int SKIP_FOREVER = Integer.MAX_VALUE;

	public static void initSnoozer() {
		Context context = BooyahApplication.context();
		int lastAppVersionCode = DataCache.getInt(context, APP_VERSION_CODE_KEY);
		// If the package lookup fails, the exception is swallowed and neither the stored code nor
		// the countdown changes.
		try {
			int currAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			if (currAppVersionCode != lastAppVersionCode) {
				DataCache.putInt(context, APP_VERSION_CODE_KEY, currAppVersionCode);
				int remainingTimes = DataCache.getInt(context, VERSION_UPDATES_REMAINING_KEY,0);
				// Repeated updates can push this below zero, which still counts as due because
				// shouldShowDialog tests <= 0. From MAX_VALUE it stays far above zero.
				remainingTimes--;
				DataCache.putInt(context,VERSION_UPDATES_REMAINING_KEY,remainingTimes);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	public static boolean shouldShowDialog(int conferenceMaxAdditionalParticipants) {
		int remainingNumOfVersions = DataCache.getInt(BooyahApplication.context(), VERSION_UPDATES_REMAINING_KEY);
		return (remainingNumOfVersions <= 0) && (conferenceMaxAdditionalParticipants >= MINIMAL_ADDITIONAL_PARTICIPANTS_COUNT);
	}
	
	public static void resetSnoozerAfterReview() {
		DataCache.putInt(BooyahApplication.context(), VERSION_UPDATES_REMAINING_KEY, SKIP_FOREVER);
	}
	
	public static void resetSnoozerAfterDismiss() {
		DataCache.putInt(BooyahApplication.context(), VERSION_UPDATES_REMAINING_KEY, SKIP_NUM_VERSIONS_AFTER_DISMISS);
	}
}
