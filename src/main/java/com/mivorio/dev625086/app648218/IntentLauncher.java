/*
 * Holds an activity and an intent and starts that intent when run(), so the start can be deferred
 * until run() is called.
 */
package com.mivorio.dev625086.app648218;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; the screens hand it to the ad loader, which runs it once any
 * interstitial is done.
 */
public class IntentLauncher implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public IntentLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
