/*
 * Starts Podcast24390's list screen with real AudioService and AudioCacheService binders. The
 * shadow application hands these back when the screen binds. runServices pumps every service the
 * screen starts: manager intents are handled inline, and all others are kept in started. The
 * RecyclerView is laid out so rows exist, then a row's context menu is built and one entry picked.
 * The SetRingtoneService intent this yields is run by hand, and its local broadcast is captured.
 * tearDown must destroy the screens before the services, then clear the static cache maps.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Podcast24390's own row-menu job, setting an episode as a sound (PodcastScreensTest holds the
 * jobs every podcast screen has), with the playlist manager run on the intents the screen sends
 * and the audio and cache services bound for real.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast24390Test {
	private static final String PKG = "com.mivorio.dev625086.app648218";

	private Application app;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/** Services the screens started, other than the playlist manager (which the test runs). */
	private final List<Intent> started = new ArrayList<Intent>();
	/** Screens the test started; stopped after it, so no receiver outlives it. */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		// External storage is reported as mounted for any code that checks its state before using
		// the cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audioService = audioController.get();
		cacheService = cacheController.get();
		// A bindService call whose intent equals this one, same action and component, receives
		// this binder. The screen must therefore bind with exactly this action string.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PKG + ".audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/**
	 * LocalBroadcastManager and the cache's map registry are one instance for the whole run: a
	 * screen or service left registered, or a cache entry left behind, would reach into the next
	 * test.
	 */
	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		audioController.destroy();
		cacheController.destroy();
		// Runs whatever the destroy calls queued on the main looper before the cache maps are
		// reset.
		shadowOf(Looper.getMainLooper()).idle();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Podcast24390_cache.dat", null);
	}

	/** Runs the playlist manager on each intent sent to it; keeps the other started services. */
	private void runServices() {
		// The limit of 10 passes stops a loop if handling one intent keeps starting others. Each
		// pass idles first so that posts from the previous handle can start their services.
		for (int pass = 0; pass < 10; pass++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (intent.getComponent().getClassName().equals(Podcast24390_PlaylistManager.class.getName())) {
				// The manager is run inline so its playlist reaches the screen before the list is
				// laid out and read.
				Robolectric.buildIntentService(Podcast24390_PlaylistManager.class, intent).create().handleIntent();
			} else {
				started.add(intent);
			}
		}
	}

	/** The last started intent for the service (with the given action, when not null). */
	private Intent startedService(Class<?> service, String action) {
		Intent result = null;
		// The loop keeps going after a match, so the last matching intent wins.
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(service.getName())
					&& (action == null || action.equals(intent.getAction()))) {
				result = intent;
			}
		}
		return result;
	}

	private Podcast24390 startList() {
		ActivityController<Podcast24390> controller = Robolectric.buildActivity(Podcast24390.class).setup();
		screens.add(controller);
		runServices();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Without a measure and layout the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition returns null. At 480 by 800 the rows used here must fit
		// on screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return controller.get();
	}

	private View row(Podcast24390 activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// This throws a NullPointerException for a position that is not laid out.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row the way the list does and picks the entry of the given action group. */
	private boolean pickFromRowMenu(Podcast24390 activity, int position, int group) {
		// createContextMenu runs the row's context-menu listener the same way a long press does.
		// The first item in the group is picked, and false means no item belongs to that group.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				boolean handled = activity.onContextItemSelected(item);
				// Services are pumped after the selection, so the intents it starts are in started
				// before the caller reads it.
				runServices();
				return handled;
			}
		}
		return false;
	}

	@Test
	public void setAsNotificationSoundMakesTheTrailerTheSound() {
		Podcast24390 activity = startList();
		// The grant comes before the pick because writing a default ringtone needs WRITE_SETTINGS.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// Row 3 is the asset whose file is trailer.ogg. Group 2 is the entry that sends
		// RINGTONE_TYPE notification, as the assertions below show.
		assertTrue(pickFromRowMenu(activity, 3, 2));
		Intent intent = startedService(SetRingtoneService.class, null);
		AudioItem item = intent.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM");
		assertEquals("trailer.ogg", item.url);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", -1));

		final List<String> answers = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(PKG + ".SetRingtoneService.RINGTONE_SET");
		filter.addAction(PKG + ".SetRingtoneService.ERROR");
		// All of an intent's categories must appear in the filter. Without DEFAULT here,
		// broadcasts that carry it would never match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				// Recording the action together with the error extra means a success shows up as
				// the action followed by null.
				answers.add(broadcast.getAction() + " " + broadcast.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
			}
		}, filter);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through a main-looper handler, so nothing reaches the
		// receiver until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + PKG + ".SetRingtoneService.RINGTONE_SET null]", answers.toString());
		// The default notification URI must be set as well, not just the broadcast sent.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
