package com.mivorio.dev625086.app648218;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to. That service can't be had here, so
 * each screen view and event is only written to the log (tag "Analytics"); nothing is sent.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logScreen(Activity activity, String screenName) {
		Log.i(TAG, "screen: " + screenName);
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label);
	}
}
