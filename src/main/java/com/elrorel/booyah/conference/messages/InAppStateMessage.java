/*
 * Conference message telling others whether this app is in the foreground. Only appInForeground is
 * stored and isInBackground is its negation, so the two can never both be true.
 */
package com.elrorel.booyah.conference.messages;

/**
 * Application state message - sent when application state changes to foreground/background
 */
public class InAppStateMessage extends Message {

	private static final String ACTION = "inAppStateChange";
	
	private boolean appInForeground;

	public InAppStateMessage(boolean isInForeground) {

		super(ACTION);
		appInForeground = isInForeground;
	}

	public boolean isInForeground() {

		return appInForeground;
	}

	public boolean isInBackground() {

		return !isInForeground();
	}

	public static boolean actionEquals(String action) {
		
		return ACTION.equals(action);
	}
}
