package com.mivorio.dev625086.app648218;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. No ad network can be had here, so no ad is ever shown: the banner
 * calls leave their layout as it is, and the interstitial calls run at once what they were handed
 * (an IntentLauncher that starts the next screen). The screens call the same work under several
 * names.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** Banner into the given layout: there is no ad, so the layout stays empty. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void load(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void loadInto(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void loadAdView(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void loadBannerAd(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void showBanner(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	public static void attach(Activity activity, LinearLayout layout) {
		loadBanner(activity, layout);
	}

	/** Interstitial before the next step: there is no ad, so the next step runs now. */
	public static void showInterstitial(Activity activity, Runnable next) {
		next.run();
	}

	public static void launch(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void launchAfterAd(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void launchWithAd(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void launchWithInterstitial(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void runAfterInterstitial(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void runWithAd(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void showInterstitialThen(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	public static void loadInto(Activity activity, Runnable next) {
		showInterstitial(activity, next);
	}

	/** Lifecycle hooks of the ad network: with no ads there is nothing to pause, resume or reload. */
	public static void onActivityStop(Activity activity) {
	}

	public static void onActivityRestart() {
	}

	public static void onActivityRestarted() {
	}

	public static void onRestart() {
	}

	public static void refresh() {
	}

	public static void reload() {
	}

	public static void reset() {
	}

	public static void resetInterstitial() {
	}

	public static void resume() {
	}

	public static void resumeAds() {
	}
}
