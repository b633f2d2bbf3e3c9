/*
 * Base screen lifecycle. onCreate() lets the subclass build its layout, then sets up the action
 * bar from the subclass's answers and schedules onDelayedAdLoad() one second later on the main
 * thread. onPostCreate() reads the theme colours and passes them to onToolbarSwatchReady(),
 * onStart() logs the screen to Analytics on every start, and onDestroy() cancels a pending ad
 * load. Up navigation relies on findParentClass(), which each screen's ParentChecker also uses
 * once per key.
 */
package com.mivorio.dev625086.app648218;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of every screen. A screen supplies its layout (setContentView()), its parent classes
 * (getParentClassNamesArray()) and its analytics names; this class sets up the toolbar, shows the
 * Up arrow when the parent can be reached, logs the screen view and asks for the ad a moment after
 * the screen is built (onDelayedAdLoad()).
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * One second after onCreate().
	 */
	private static final long AD_LOAD_DELAY_MS = 1000;

	/**
	 * Bound to the main looper, so onDelayedAdLoad() runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's parent can be reached. Each screen keeps one static checker; the
	 * answer is found once per key (the look, e.g. "material") and kept.
	 */
	public static class ParentChecker {
		/**
		 * Caches false answers as well as true ones; a key with no entry has not been checked yet.
		 */
		private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

		public boolean isReachable(MivorioActivity activity, String key) {
			Boolean answer = answers.get(key);
			if (answer == null) {
				answer = findParentClass(activity) != null;
				answers.put(key, answer);
			}
			return answer;
		}
	}

	/**
	 * The first of the screen's parent classes that exists and is an activity of this app, or null.
	 */
	static Class<?> findParentClass(MivorioActivity activity) {
		// A screen that returns null has no parent, and Up is not shown for it.
		String[] names = activity.getParentClassNamesArray();
		if (names == null) {
			return null;
		}
		for (String name : names) {
			try {
				Class<?> parent = Class.forName(name);
				// The class must be an Activity and must resolve to a manifest entry, so a class
				// present in the build but not declared in the manifest is skipped in favour of
				// the next name.
				if (Activity.class.isAssignableFrom(parent)
						&& new Intent(activity, parent).resolveActivity(activity.getPackageManager()) != null) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// not in this build: try the next name
			}
		}
		return null;
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Whether Up leads anywhere; the screens answer through their ParentChecker. */
	protected abstract boolean isParentReachable();

	/** A detail screen goes Up by closing, back to the list it was opened from. */
	protected abstract boolean isDetailActivity();

	/** Whether the window's status bar takes the toolbar colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens Up may lead to, the first one present wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called with the toolbar colour and its text colour once they are known; -1 stands for a
	 * colour the theme does not give.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Called a moment after the screen is created: the screens load their ad here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before getSupportActionBar(), so a toolbar that the layout installs as
		// the action bar is found.
		setContentView();

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}

		// The callback is removed in onDestroy(), so a screen closed within the second never calls
		// onDelayedAdLoad().
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/** The toolbar colours go to the screen once its own onCreate has built it. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray colors = obtainStyledAttributes(new int[] {
				android.support.v7.appcompat.R.attr.colorPrimary,
				android.support.v7.appcompat.R.attr.colorPrimaryDark});
		// getColor() returns the -1 default when the theme lacks the attribute; a -1 dark colour
		// leaves the status bar as it is.
		int color = colors.getColor(0, -1);
		int darkColor = colors.getColor(1, -1);
		colors.recycle();
		if (getHandleCustomWindowColor() && darkColor != -1) {
			getWindow().setStatusBarColor(darkColor);
		}
		// The text colour is not read from the theme here, so it is passed as -1.
		onToolbarSwatchReady(color, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to a screen logs it again; the name has the form "type
		// (title)".
		Analytics.logScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** The screens inflate their own menu and finish building it here. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean justCreated) {
		// An overload, not an override: Android does not call it, and it passes the given menu to
		// the standard handling.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up: a detail screen closes; any other goes to its parent screen when that can be reached. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			// The class is looked up again here because the cached ParentChecker answer holds only
			// a yes or no.
			Class<?> parent = isParentReachable() ? findParentClass(this) : null;
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and
				// closes the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
