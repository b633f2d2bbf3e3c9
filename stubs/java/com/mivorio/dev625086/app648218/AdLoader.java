package com.mivorio.dev625086.app648218;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. No ad network can be had here, so no ad is ever shown: a banner
 * call leaves its layout as it is, and an interstitial call runs at once what it was handed (the
 * IntentLauncher that starts the next screen).
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** Banner into the given layout: there is no ad, so the layout stays empty. */
	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	/** Interstitial before the next screen: there is no ad, so the next screen starts now. */
	public static void launch(Activity activity, Runnable next) {
		next.run();
	}

	/** With no ads there is nothing to reload or to stop. */
	public static void reload() {
	}

	public static void onActivityStop(Activity activity) {
	}
}
