/*
 * Drives the app headless under Robolectric. start binds the two long-running services, opens the
 * first screen and feeds each -Dclick step to step, which returns the screen now in front. Static
 * state carries across steps: backStack holds the screens left behind, contextMenu holds a menu
 * opened by "long:" until the next step, and services holds the bound instances. After each action
 * runStartedServices drains started services, and only then does print report the screen.
 */
package com.mivorio.dev625086.app648218;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start command (not a test: surefire runs it only when asked, see README.md). Starts
 * the launcher, or the screen -Dscreen names, under Robolectric and prints what it shows: the texts
 * of its views (toolbar title, list rows, labels) and its menu. With -Dclick="text" it then clicks
 * the row, button (by its text or description), dialog entry or menu item with that text and
 * prints the screen that opens;
 * several steps go one after another, split by '>': "long:text" long-presses a row and shows its
 * context menu (the next step picks an entry of it), "back" presses Back. With native graphics it
 * also saves each screen it prints as target/<n>-<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
	private static final String PKG = "com.mivorio.dev625086.app648218";
	/**
	 * Screens left behind when a step opened another screen of the app, newest on top; Back pops
	 * one when the current screen finishes.
	 */
	private static final Deque<Activity> backStack = new ArrayDeque<Activity>();
	/**
	 * Non-null only between a "long:" step and the next step, which must then name one of its
	 * entries.
	 */
	private static ContextMenuBuilder contextMenu;
	private static int pictures;
	/**
	 * Keyed by class, so start commands for these services reach the same instance the screens are
	 * bound to.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	@Test
	public void start() throws Exception {
		// An unset -Dscreen starts LauncherActivity, and an unset -Dclick only prints the first
		// screen.
		String screen = property("screen");
		String click = property("click");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The host has no audio device: Robolectric's player plays each source as a one-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Done before show, because building the screen runs its onStart, and the shadow only
		// answers binds that were registered beforehand.
		bind(AudioService.class, PKG + ".audio.action.START");
		bind(AudioCacheService.class, PKG + ".AudioCache.action.START");
		Intent intent = new Intent().setClassName(PKG, PKG + "." + (screen == null ? "LauncherActivity" : screen));
		Activity activity = show(intent);
		if (click != null) {
			// Example: "long:Episode 1>Delete>back" opens a context menu, picks Delete, then
			// presses Back.
			for (String step : click.split(">")) {
				activity = step(activity, step.trim());
			}
		}
	}

	/** One step of -Dclick; answers the screen in front afterwards. */
	private static Activity step(Activity activity, String text) throws Exception {
		if ("back".equals(text)) {
			activity.onBackPressed();
			runStartedServices();
			// The previous screen comes to the front only if Back finished this one; otherwise the
			// same screen is printed again.
			Activity front = activity.isFinishing() && !backStack.isEmpty() ? backStack.pop() : activity;
			print(front);
			return front;
		}
		boolean done;
		if (text.startsWith("long:")) {
			done = openContextMenu(activity, text.substring(5));
		} else if (contextMenu != null) {
			done = pickFromContextMenu(activity, text);
		} else {
			done = click(activity, text);
		}
		if (!done) {
			throw new IllegalArgumentException("nothing shows \"" + text + "\"");
		}
		runStartedServices();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only a started screen of this app is built and pushed on the back stack. An intent for
		// any other app is just printed, and the current screen stays.
		if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(PKG)) {
			backStack.push(activity);
			return show(next);
		}
		if (next != null) {
			System.out.println("started: " + next);
		}
		// While a context menu is open only its entries were printed, so the screen is not printed
		// again.
		if (contextMenu == null) {
			print(activity);
		}
		return activity;
	}

	private static boolean openContextMenu(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		// Walks up from the matched view to the first ancestor that fills a context menu, as a
		// long-press on a list row would. The loop stops below the decor view, whose parent is not
		// a View. If no view matches, nothing opens and the step throws.
		for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			row.createContextMenu(menu);
			if (menu.size() > 0) {
				contextMenu = menu;
				System.out.println("context menu: " + titles(menu));
				return true;
			}
		}
		return false;
	}

	private static boolean pickFromContextMenu(Activity activity, String text) {
		ContextMenuBuilder menu = contextMenu;
		// Cleared before the search, so a step that names no entry still closes the menu and then
		// fails in step.
		contextMenu = null;
		for (int i = 0; i < menu.size(); i++) {
			if (text.contentEquals(menu.getItem(i).getTitle())) {
				return activity.onContextItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	private static String property(String name) {
		String value = System.getProperty(name);
		// Empty values and unresolved "${...}" placeholders count as unset, the same as a missing
		// property.
		return value == null || value.isEmpty() || value.startsWith("${") ? null : value;
	}

	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the views are laid out
		// before print.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		runStartedServices();
		print(activity);
		return activity;
	}

	/** The screens bind the app's services in onStart: each gets a running one. */
	private static void bind(Class<? extends Service> type, String action) {
		Application app = RuntimeEnvironment.getApplication();
		// Created but never started; every matching bindService receives the binder from
		// onBind(null).
		Service service = Robolectric.buildService(type).create().get();
		services.put(type, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), service.onBind(null));
	}

	/** Runs each intent service a screen started (its playlist manager fills the list). */
	private static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Handles at most ten started services per call. Each pass first idles the main looper ten
		// times, 50 ms apart (about half a second), then takes the next started service.
		for (int pass = 0; pass < 10; pass++) {
			// lets the screens' background tasks (track info, downloads) answer first
			for (int wait = 0; wait < 10; wait++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// An IntentService gets a fresh instance that handles the intent at once on this
			// thread. A bound service gets onStartCommand with the pass number as its start id.
			// Any other service is skipped.
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			} else if (services.containsKey(type)) {
				services.get(type).onStartCommand(intent, 0, pass);
			}
		}
	}

	private static void print(Activity activity) throws IOException {
		// Prints, in order: the title line, every visible text, the toolbar menu, an open dialog,
		// all posted notifications and the latest toast.
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		System.out.println("menu: " + titles(menu(activity)));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Needs native graphics and a laid-out root, because createBitmap throws on a width of
		// zero; the target folder must already exist.
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && root.getWidth() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Example: if the third picture taken is of LauncherActivity, it is saved as
			// target/3-LauncherActivity.png.
			File file = new File("target", ++pictures + "-" + activity.getClass().getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + file);
		}
	}

	private static String titles(Menu menu) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				// Example: visible Play and Share with Delete hidden give "Play | Share".
				items.append(items.length() == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
			}
		}
		return items.toString();
	}

	/** The screen's own options menu, as its toolbar holds it. */
	private static Menu menu(Activity activity) {
		Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
		// A screen without a toolbar gets an empty RoboMenu, so its menu line prints empty and a
		// menu click finds nothing.
		return toolbar != null ? toolbar.getMenu() : new RoboMenu(activity);
	}

	private static Toolbar findToolbar(View view) {
		if (view instanceof Toolbar) {
			return (Toolbar) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		// A view that is not visible hides its whole subtree, so no text under a GONE or INVISIBLE
		// parent is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Clicks the view showing the text (its row when it sits in a list), else the menu item. */
	private static boolean click(Activity activity, String text) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// An open dialog is searched first, so its entries win over texts of the same name on the
		// screen behind it.
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		if (view == null) {
			view = find(activity.getWindow().getDecorView(), text);
		}
		if (view != null) {
			// Walks upward from the matched view. A list row gets an item click through its
			// AdapterView; otherwise the nearest ancestor with a click listener, counting the view
			// itself, is clicked. A view with neither gets its own performClick.
			for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
				if (child.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) child.getParent();
					int position = list.getPositionForView(child);
					return list.performItemClick(child, position, list.getItemIdAtPosition(position));
				}
				if (child.hasOnClickListeners()) {
					return child.performClick();
				}
			}
			return view.performClick();
		}
		// Menu items are compared by title only when no view shows the text.
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (text.contentEquals(item.getTitle())) {
				return activity.onOptionsItemSelected(item);
			}
		}
		return false;
	}

	private static View find(View view, String text) {
		if (view instanceof android.widget.ListView) {
			// Scrolls a long list (the launcher's) to the entry, as a user would, so its row exists.
			android.widget.ListView list = (android.widget.ListView) view;
			// Items are compared by their String.valueOf text. With several matches each one is
			// selected in turn, so the last match ends up selected.
			for (int i = 0; i < list.getCount(); i++) {
				if (text.contentEquals(String.valueOf(list.getItemAtPosition(i)))) {
					list.setSelection(i);
					list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
				}
			}
		}
		// A TextView matches on its text even when hidden; any other view matches only when
		// visible, by content description. String.valueOf turns a missing description into "null",
		// so the text "null" matches such a view.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
				|| view.getVisibility() == View.VISIBLE && text.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
