package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Podcast24390's jobs as a user starts them: the episode list, the row menu, the options menu and
 * the episode screen, with the playlist manager run on the intents the screens send and the
 * audio and cache services bound for real.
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audioService = audioController.get();
		cacheService = cacheController.get();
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
		shadowOf(Looper.getMainLooper()).idle();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Podcast24390_cache.dat", null);
	}

	/** Runs the playlist manager on each intent sent to it; keeps the other started services. */
	private void runServices() {
		for (int pass = 0; pass < 10; pass++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (intent.getComponent().getClassName().equals(Podcast24390_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Podcast24390_PlaylistManager.class, intent).create().handleIntent();
			} else {
				started.add(intent);
			}
		}
	}

	/** The last started intent for the service (with the given action, when not null). */
	private Intent startedService(Class<?> service, String action) {
		Intent result = null;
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
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return controller.get();
	}

	private View row(Podcast24390 activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row the way the list does and picks the entry of the given action group. */
	private boolean pickFromRowMenu(Podcast24390 activity, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				boolean handled = activity.onContextItemSelected(item);
				runServices();
				return handled;
			}
		}
		return false;
	}

	/** The menu the action bar shows (the framework's, as a tap on it reaches the screen). */
	private static Menu actionBarMenu(View view) {
		if (view instanceof android.support.v7.widget.Toolbar) {
			return ((android.support.v7.widget.Toolbar) view).getMenu();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
				if (menu != null) {
					return menu;
				}
			}
		}
		return null;
	}

	@Test
	public void episodeListShowsTheEpisodes() {
		Podcast24390 activity = startList();
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Episode 1: Welcome to the show", ((TextView) row(activity, 0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("Trailer", ((TextView) row(activity, 3).findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void streamFromRowReachesAudioService() {
		Podcast24390 activity = startList();
		assertTrue(pickFromRowMenu(activity, 1, 14));
		Intent play = startedService(AudioService.class, PKG + ".audio.action.PLAY");
		assertNotNull(play);
		assertEquals(audioService.getPlayAction(), play.getAction());
		assertEquals(1, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
		assertEquals("Episode 2: Thanks for listening", audioService.getPlaylist().getItem(1).title);
	}

	@Test
	public void downloadFromRowGoesToTheCache() {
		Podcast24390 activity = startList();
		assertTrue(pickFromRowMenu(activity, 0, 12));
		Intent download = startedService(FileDownloader.class, null);
		assertEquals("http://127.0.0.1:8390/episode1.ogg", download.getStringExtra(PKG + ".extra.FROM_URI"));
		assertEquals(CacheItem.CacheStatus.QUEUED, cacheService.getStatus("http://127.0.0.1:8390/episode1.ogg"));
	}

	@Test
	public void setAsNotificationSoundMakesTheTrailerTheSound() {
		Podcast24390 activity = startList();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		assertTrue(pickFromRowMenu(activity, 3, 2));
		Intent intent = startedService(SetRingtoneService.class, null);
		AudioItem item = intent.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM");
		assertEquals("trailer.ogg", item.url);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", -1));

		final List<String> answers = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(PKG + ".SetRingtoneService.RINGTONE_SET");
		filter.addAction(PKG + ".SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				answers.add(broadcast.getAction() + " " + broadcast.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
			}
		}, filter);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + PKG + ".SetRingtoneService.RINGTONE_SET null]", answers.toString());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareFromRowSendsTheEpisode() {
		Podcast24390 activity = startList();
		assertTrue(pickFromRowMenu(activity, 0, 4));
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Episode 1: Welcome to the show") && text.contains("http://127.0.0.1:8390/episode1.ogg"));
	}

	@Test
	public void trackInfoFromRowFetchesTheInfo() {
		Podcast24390 activity = startList();
		assertTrue(pickFromRowMenu(activity, 0, 6));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void goToCurrentTrackOpensTheEpisodePlaying() {
		Podcast24390 activity = startList();
		pickFromRowMenu(activity, 2, 15);
		shadowOf(app).clearNextStartedActivities();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent episode = shadowOf(app).getNextStartedActivity();
		assertEquals(Podcast24390_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void settingsEntryOpensThePreferences() {
		Podcast24390 activity = startList();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeScreenShowsTheEpisodeAndItsPlayButtonPlays() {
		Podcast24390 list = startList();
		row(list, 1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

		ActivityController<Podcast24390_Episode> controller = Robolectric.buildActivity(Podcast24390_Episode.class, open).setup();
		screens.add(controller);
		Podcast24390_Episode episode = controller.get();
		runServices();
		assertEquals("Episode 2: Thanks for listening", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		assertEquals("2 of 4", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
		assertEquals("The second episode: letters from listeners.", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());

		started.clear();
		episode.findViewById(R.id.play).performClick();
		runServices();
		Intent play = startedService(AudioService.class, PKG + ".audio.action.PLAY");
		assertEquals(PKG + ".audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
	}

	@Test
	public void episodeScreenOffersDeleteForADownloadedEpisode() {
		startList();
		Intent open = new Intent(app, Podcast24390_Episode.class).putExtra("TRACK_INDEX", 0);
		ActivityController<Podcast24390_Episode> controller = Robolectric.buildActivity(Podcast24390_Episode.class, open).setup();
		screens.add(controller);
		Podcast24390_Episode episode = controller.get();
		String url = "http://127.0.0.1:8390/episode1.ogg";
		AudioCacheService.getCacheMap("audio_cache.dat").setFileName(url, "episode1.ogg");
		cacheService.setFileFlag(url, true);
		cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

		RoboMenu menu = new RoboMenu(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertTrue(!menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void refreshRebuildsThePlaylistAndStopsTheSpinner() {
		Podcast24390 activity = startList();
		new File(app.getFilesDir(), "Podcast24390_playlist.json").delete();
		Menu menu = actionBarMenu(activity.getWindow().getDecorView());
		MenuItem refresh = menu.findItem(R.id.refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());

		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(new File(app.getFilesDir(), "Podcast24390_playlist.json").exists());
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void shuffleButtonTurnsShuffleOn() {
		Podcast24390 activity = startList();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
	}
}
