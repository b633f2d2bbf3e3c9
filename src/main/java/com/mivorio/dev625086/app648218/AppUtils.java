/*
 * Reads the installed app's own package data: the theme and label come from its ApplicationInfo,
 * and a podcast id is an index into the activity array that getActivities fetches. Because
 * getPodcastId and getPodcastTitle index the same array, an id from one stays valid for the other
 * while the package's activities are unchanged.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's name and theme, and the podcasts' ids and titles as the manifest lists their screens.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * The app's theme resource (0 when the manifest sets none).
	 */
	public static int getAppThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * The app's name, as shared in "listening to" texts. The theme does not change the name; the
	 * screens pass the id they got from getAppThemeId().
	 */
	public static String getAppName(Context context, int themeId) {
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The position of the screen's class among the app's activities in the manifest, -1 when it
	 * is not one of them.
	 */
	public static int getPodcastId(Context context, String className) {
		ActivityInfo[] activities = getActivities(context);
		// className must equal ActivityInfo.name, which is the fully qualified class name, so a
		// simple class name always gives -1.
		for (int i = 0; i < activities.length; i++) {
			if (activities[i].name.equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The label of the activity getPodcastId() gave the id of; "" for an unknown id.
	 */
	public static String getPodcastTitle(Context context, int podcastId) {
		ActivityInfo[] activities = getActivities(context);
		// Rejects -1 from getPodcastId as well as ids past the end, e.g. 5 when there are 5
		// activities.
		if (podcastId < 0 || podcastId >= activities.length) {
			return "";
		}
		return activities[podcastId].loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Queries the package manager on every call, with GET_ACTIVITIES so the array is filled. A
	 * package with no activities, or a failed lookup, gives an empty array, so callers never get
	 * null.
	 */
	private static ActivityInfo[] getActivities(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			return activities != null ? activities : new ActivityInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			return new ActivityInfo[0];
		}
	}
}
