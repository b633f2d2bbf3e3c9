/*
 * Runs one set of user-level tests for each podcast list screen, with the screen name as the
 * parameter that selects its activity classes, resource arrays, playlist file and cache map.
 * Screens are started through Robolectric controllers, views are clicked or menu items selected,
 * and then runServices drains Robolectric's started-service queue. Intents for the screen's
 * playlist manager are handled inline, and everything else is stored in started.
 * deliverToAudioService then passes the stored AudioService intents to the one AudioService
 * created in setUp, which is the same instance the screens bind to, so assertions read its state
 * directly. Shared static state (the cache map registry and the started-service queue) is reset in
 * tearDown and by the helpers.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each podcast screen's jobs as a user starts them, run for every list screen the manifest holds
 * (-Dscreens=Podcast24391,Podcast24392 runs only those): the episode list, the player buttons, the
 * row menu, the options menu and the episode screen. The playlist manager runs on the intents the
 * screens send, and what a screen sends AudioService is carried out by the bound service, whose
 * MediaPlayer plays every source as a one-minute track. Sample episodes are read from the
 * screen's own arrays: two downloadable files, a live stream and an asset.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
	private static final String PKG = "com.mivorio.dev625086.app648218";

	/**
	 * Reads the manifest from a path relative to the working directory, so the tests must run from
	 * the module root.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception {
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
		String only = System.getProperty("screens", "");
		List<Object[]> screens = new ArrayList<Object[]>();
		// The closing quote must follow the digits, so names such as ".Podcast24391_Episode" do
		// not match; only the list screens do.
		Matcher m = Pattern.compile("android:name=\"\\.(Podcast\\d+)\"").matcher(manifest);
		while (m.find()) {
			// Wrapping both strings in commas makes the match exact: "Podcast2439" is not found in
			// ",Podcast24391,Podcast24392,". An empty property keeps every screen.
			if (only.isEmpty() || ("," + only + ",").contains("," + m.group(1) + ",")) {
				screens.add(new Object[] {m.group(1)});
			}
		}
		return screens;
	}

	private final String screen;
	private Application app;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	/** Services the screens started, other than the playlist manager (which the test runs). */
	private final List<Intent> started = new ArrayList<Intent>();
	/** Screens the test started; stopped after it, so no receiver outlives it. */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	public PodcastScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		app = (Application) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a 60000 ms duration and no preparation delay; one test replaces
		// this with a 1000 ms delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		audioService = audioController.get();
		cacheService = cacheController.get();
		// A bindService call whose intent matches this one gets this service's binder. That is how
		// a screen's bound AudioService and the audioService field are the same object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PKG + ".audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// Arrays are looked up by name as screen + "_" + name; for a screen without such an array,
		// getIdentifier gives 0 and getStringArray throws.
		files = array("track_files");
		titles = array("track_titles");
		descriptions = array("track_descriptions");
	}

	/**
	 * LocalBroadcastManager and the cache's map registry are one instance for the whole run: a
	 * screen or service left registered, or a cache entry left behind, would reach into the next
	 * test.
	 */
	@After
	public void tearDown() {
		for (ActivityController<?> controller : screens) {
			// The screens were left resumed by setup(), so they are taken down in lifecycle order.
			controller.pause().stop().destroy();
		}
		audioController.destroy();
		cacheController.destroy();
		// Runs whatever the destroy calls posted, so it cannot run during the next test.
		shadowOf(Looper.getMainLooper()).idle();
		// Both names are cleared because downloaded() writes into whichever of the two maps the
		// screen registered.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap(screen + "_cache.dat", null);
	}

	private String[] array(String name) {
		Resources res = app.getResources();
		return res.getStringArray(res.getIdentifier(screen + "_" + name, "array", PKG));
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> screenClass(String suffix) throws ClassNotFoundException {
		// An empty suffix gives the list screen and "_Episode" gives its episode screen.
		return (Class<? extends Activity>) Class.forName(PKG + "." + screen + suffix);
	}

	/** Runs the playlist manager on each intent sent to it; keeps the other started services. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		Class<? extends android.app.IntentService> manager =
				(Class<? extends android.app.IntentService>) Class.forName(PKG + "." + screen + "_PlaylistManager");
		// Each pass takes one intent from the queue; intents that the manager starts while
		// handling are picked up in later passes. After ten intents, any still queued are left for
		// the next call.
		for (int pass = 0; pass < 10; pass++) {
			// Idling first lets posted work run that may start a service.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (intent.getComponent().getClassName().equals(manager.getName())) {
				Robolectric.buildIntentService(manager, intent).create().handleIntent();
			} else {
				started.add(intent);
			}
		}
	}

	/** Carries out in the bound AudioService what the screen sent it. */
	private void deliverToAudioService() throws Exception {
		runServices();
		// Iterates over a copy because matching intents are removed from started inside the loop.
		for (Intent intent : new ArrayList<Intent>(started)) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				started.remove(intent);
				// Start flags 0 and start id 1; each AudioService intent is delivered in the order
				// it was stored.
				audioController.withIntent(intent).startCommand(0, 1);
				// Lets the service's posted callbacks finish before the next intent, so for
				// example pause sees a playing track.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** The last started intent for the service (with the given action, when not null). */
	private Intent startedService(Class<?> service, String action) {
		// Returns the last match so that, when an action was sent more than once, the newest one
		// is checked; null means none was started.
		Intent result = null;
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(service.getName())
					&& (action == null || action.equals(intent.getAction()))) {
				result = intent;
			}
		}
		return result;
	}

	/**
	 * Depth-first, and returns the first RecyclerView found; each screen is expected to hold one
	 * list.
	 */
	private static RecyclerView recycler(View view) {
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Joins every TextView's text with newlines, depth-first, for contains checks on what a screen
	 * shows.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	private Activity startList() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass("")).setup();
		screens.add(controller);
		// The screen sends its playlist load or expand when it starts, and it has to be handled
		// before the list has rows.
		runServices();
		RecyclerView list = recycler(controller.get().getWindow().getDecorView());
		// Rows are bound only after an exact measure and layout; rows outside the 480 by 1600 area
		// have no view holder, so row() would fail for them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return controller.get();
	}

	private Activity startEpisode(Intent open) throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass("_Episode"), open).setup();
		screens.add(controller);
		runServices();
		return controller.get();
	}

	private static View row(Activity activity, int position) {
		RecyclerView list = recycler(activity.getWindow().getDecorView());
		// Lays out again so rows bound after data changes exist before the lookup by adapter
		// position.
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row the way the list does and picks the entry with the given title. */
	private boolean pickFromRowMenu(Activity activity, int position, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Fills the builder the way a long press would, through the row's context menu creation.
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are matched by their shown title against the string resource. The method
			// returns false when no entry has that title, or whatever the screen's
			// onContextItemSelected returns.
			if (app.getString(title).equals(item.getTitle().toString())) {
				boolean handled = activity.onContextItemSelected(item);
				// The selected entry may send the playlist manager or other services intents; they
				// are processed or stored before returning.
				runServices();
				return handled;
			}
		}
		return false;
	}

	/** The menu the action bar shows (the framework's, as a tap on it reaches the screen). */
	private static Menu actionBarMenu(View view) {
		// Returns the first support Toolbar's menu found depth-first, or null when there is none.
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

	/** Marks the episode's file as downloaded into the cache, as FileDownloader leaves it. */
	private File downloaded(String url) throws Exception {
		// Uses the screen's own cache map when one is registered, and otherwise the shared
		// audio_cache.dat map.
		AudioCacheMap map = AudioCacheService.getCacheMap(screen + "_cache.dat");
		(map != null ? map : AudioCacheService.getCacheMap("audio_cache.dat")).setFileName(url, "episode.ogg");
		cacheService.setFileFlag(url, true);
		File file = new File(cacheService.getFilePath(url));
		// The cache directory may not exist yet, and Files.write would fail without it.
		file.getParentFile().mkdirs();
		// Three bytes are enough for the file to exist; the tests check presence, not content.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
		return file;
	}

	/**
	 * Podcast24390 has no track-info helpers of its own: its dialog shows no file's tags and it
	 * does not remember a failed status page.
	 */
	private boolean hasTrackInfoHelpers() {
		return !"Podcast24390".equals(screen);
	}

	/** Waits for the lookup's background task and returns the track info dialog it opens. */
	private static Dialog trackInfoDialog() throws Exception {
		// Up to 250 rounds of idling and a 20 ms sleep, about five seconds, since the lookup's
		// result is posted back from a background task.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Checking for title_text tells the info dialog apart from the progress dialog shown
			// while the lookup runs.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields read as null, so a comparison with an expected value also fails when the
		// field is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void episodeListShowsTheEpisodes() throws Exception {
		Activity activity = startList();
		// One adapter item per entry of the titles array.
		assertEquals(titles.length, recycler(activity.getWindow().getDecorView()).getAdapter().getItemCount());
		assertTrue(texts(row(activity, 0)).contains(titles[0]));
		assertTrue(texts(row(activity, 3)).contains(titles[3]));
	}

	@Test
	public void playPauseAndStopButtonsDriveThePlayer() throws Exception {
		Activity activity = startList();
		// Play with no track chosen starts the first episode, as the title check below shows.
		activity.findViewById(R.id.play).performClick();
		deliverToAudioService();
		assertTrue(audioService.isPlaying());
		assertEquals(titles[0], audioService.getCurrentItem().title);

		activity.findViewById(R.id.pause).performClick();
		deliverToAudioService();
		assertTrue(audioService.isPaused());

		activity.findViewById(R.id.stop).performClick();
		deliverToAudioService();
		assertTrue(audioService.isStopped());
	}

	@Test
	public void nextAndPreviousButtonsMoveThePlayer() throws Exception {
		Activity activity = startList();
		activity.findViewById(R.id.play).performClick();
		deliverToAudioService();
		activity.findViewById(R.id.next).performClick();
		deliverToAudioService();
		assertEquals(titles[1], audioService.getCurrentItem().title);
		activity.findViewById(R.id.prev).performClick();
		deliverToAudioService();
		assertEquals(titles[0], audioService.getCurrentItem().title);
		assertTrue(audioService.isPlaying());
	}

	@Test
	public void shuffleButtonTurnsShuffleOnAndOff() throws Exception {
		Activity activity = startList();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		// Nothing is delivered to AudioService here, so the new mode reaches
		// audioService.getPlaylist() without any started intent being processed.
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
	}

	@Test
	public void repeatButtonCyclesThroughTheModes() throws Exception {
		Activity activity = startList();
		View repeat = activity.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		// Starting from OFF, each tap moves on one mode: ONE_TRACK, then ALL_TRACKS, then back to
		// OFF.
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		repeat.performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
	}

	@Test
	public void refreshRebuildsThePlaylistAndStopsTheSpinner() throws Exception {
		Activity activity = startList();
		File playlistFile = new File(app.getFilesDir(), screen + "_playlist.json");
		// startList must already have saved the file; deleting it means its return can only come
		// from the refresh.
		assertTrue(playlistFile.delete());
		Menu menu = actionBarMenu(activity.getWindow().getDecorView());
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Goes through the framework's menu handling, as a tap would; the expanded action view is
		// the spinner.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());

		// Handling the expand-and-save intent is what makes the screen collapse the spinner again.
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(playlistFile.exists());
		assertEquals(titles.length, recycler(activity.getWindow().getDecorView()).getAdapter().getItemCount());
	}

	@Test
	public void streamFromRowPlaysThatEpisode() throws Exception {
		Activity activity = startList();
		assertTrue(pickFromRowMenu(activity, 1, R.string.audio_context_menu_stream));
		deliverToAudioService();
		assertTrue(audioService.isPlaying());
		assertEquals(titles[1], audioService.getCurrentItem().title);
	}

	@Test
	public void downloadFromRowGoesToTheCache() throws Exception {
		Activity activity = startList();
		assertTrue(pickFromRowMenu(activity, 0, R.string.audio_context_menu_download));
		// FileDownloader is not run; its stored intent is checked for the episode URL, and the
		// cache marks the item QUEUED as soon as it is asked.
		Intent download = startedService(FileDownloader.class, null);
		assertEquals(files[0], download.getStringExtra(PKG + ".extra.FROM_URI"));
		assertEquals(CacheItem.CacheStatus.QUEUED, cacheService.getStatus(files[0]));
	}

	@Test
	public void deleteFromRowRemovesTheDownload() throws Exception {
		Activity activity = startList();
		File file = downloaded(files[0]);
		assertTrue(pickFromRowMenu(activity, 0, R.string.audio_context_menu_delete));
		// The delete finishes off the main thread, so this polls for up to 100 rounds of 20 ms
		// before asserting.
		for (int i = 0; i < 100 && file.exists(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
	}

	@Test
	public void shareFromRowSendsTheEpisode() throws Exception {
		Activity activity = startList();
		assertTrue(pickFromRowMenu(activity, 0, R.string.audio_context_menu_share));
		Intent send = shadowOf(app).getNextStartedActivity();
		// The started activity carries ACTION_SEND itself, not a chooser wrapped around it.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(titles[0]) && text.contains(files[0]));
	}

	@Test
	public void trackInfoFromRowFetchesTheInfo() throws Exception {
		Activity activity = startList();
		assertTrue(pickFromRowMenu(activity, 0, R.string.audio_context_menu_track_info));
		// The lookup's progress, or the info itself when the (empty) tags arrived at once.
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void trackInfoOnADownloadedEpisodeShowsItsTags() throws Exception {
		if (!hasTrackInfoHelpers()) {
			return;
		}
		Activity activity = startList();
		File file = downloaded(files[0]);
		// Tags are registered for both the URL and the cached file's path, so the check holds
		// whichever source the lookup reads.
		for (String source : new String[] {files[0], file.getPath()}) {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Gardener");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Seeds");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Gardening");
		}
		assertTrue(pickFromRowMenu(activity, 0, R.string.audio_context_menu_track_info));
		Dialog info = trackInfoDialog();
		assertEquals("Ann Gardener", shown(info, R.id.artist_text));
		assertEquals("Seeds", shown(info, R.id.album_text));
		if ("Podcast24396".equals(screen)) {
			// Its callback keeps the genre and shows no year.
			assertEquals("Gardening", ((Podcast24396) activity).trackGenre);
			return;
		}
		// Podcast24405 shows the year as a date.
		assertTrue(shown(info, R.id.year_text).contains("2024"));
	}

	/**
	 * The live episode is pointed at a server here whose status page fails (404): the screen's
	 * listener remembers it, and the second try shows the info without asking again.
	 */
	@Test
	public void aFailedStatusPageIsNotAskedForAgain() throws Exception {
		if (!hasTrackInfoHelpers()) {
			return;
		}
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port; every request is counted and answered 404 with
		// no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			// The first start writes the playlist file. The saved address is then pointed at this
			// server, and the second start loads the rewritten file.
			startList();
			File playlistFile = new File(app.getFilesDir(), screen + "_playlist.json");
			String playlist = new String(Files.readAllBytes(playlistFile.toPath()), StandardCharsets.UTF_8);
			Files.write(playlistFile.toPath(), playlist.replace("127.0.0.1:8390",
					"127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
			Activity activity = startList();

			// Row 2 is the live stream, the only episode whose info needs the status page.
			assertTrue(pickFromRowMenu(activity, 2, R.string.audio_context_menu_track_info));
			Dialog info = trackInfoDialog();
			assertEquals(1, asked.get());
			assertTrue(shown(info, R.id.title_text).startsWith(titles[2]));
			info.dismiss();

			assertTrue(pickFromRowMenu(activity, 2, R.string.audio_context_menu_track_info));
			assertTrue(trackInfoDialog().isShowing());
			// The count stays at 1: the second lookup shows the dialog without a new request.
			assertEquals(1, asked.get());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	/** The player takes a second to prepare here: the episode is stopped before it starts. */
	@Test
	public void anEpisodeStoppedBeforeItStartsLendsNoPositionToTheNext() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
		Activity activity = startList();
		downloaded(files[0]);
		downloaded(files[1]);
		// files[0] starts with 30000 ms of saved progress; the check at the end shows none of it
		// carries over to files[1], which must start at 0.
		cacheService.setProgress(files[0], 30000);
		assertTrue(pickFromRowMenu(activity, 0, R.string.audio_context_menu_play));
		deliverToAudioService();
		activity.findViewById(R.id.stop).performClick();
		deliverToAudioService();
		assertTrue(pickFromRowMenu(activity, 1, R.string.audio_context_menu_play));
		deliverToAudioService();
		assertEquals(files[1], audioService.getCurrentItem().url);
		assertEquals(0, audioService.getCurrentPosition());
	}

	@Test
	public void goToCurrentTrackOpensTheEpisodePlaying() throws Exception {
		Activity activity = startList();
		assertTrue(pickFromRowMenu(activity, 2, R.string.audio_context_menu_play));
		// Clears the play request's own activity starts so the next one read is the episode screen
		// the menu entry opens.
		shadowOf(app).clearNextStartedActivities();
		// A bare RoboMenuItem is enough because the screen acts on the item's id.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent episode = shadowOf(app).getNextStartedActivity();
		assertEquals(screenClass("_Episode").getName(), episode.getComponent().getClassName());
		// The index is the row played above.
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void settingsEntryOpensThePreferences() throws Exception {
		Activity activity = startList();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeScreenShowsTheEpisodeAndPlaysPausesAndStopsIt() throws Exception {
		Activity list = startList();
		// A row click opens the episode screen with TRACK_INDEX set to the row's position.
		row(list, 1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
		Activity episode = startEpisode(open);
		String shown = texts(episode.getWindow().getDecorView());
		assertTrue(shown, shown.contains(titles[1]) && shown.contains(descriptions[1]));

		episode.findViewById(R.id.play).performClick();
		deliverToAudioService();
		assertTrue(audioService.isPlaying());
		assertEquals(titles[1], audioService.getCurrentItem().title);
		episode.findViewById(R.id.pause).performClick();
		deliverToAudioService();
		assertTrue(audioService.isPaused());
		// On the episode screen, stop is an options menu entry rather than a button.
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		deliverToAudioService();
		assertTrue(audioService.isStopped());
	}

	@Test
	public void episodeScreenPlaysTheLiveStream() throws Exception {
		startList();
		// The list screen starts first so the playlist is loaded before the episode screen reads
		// track 2.
		Activity episode = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 2));
		episode.findViewById(R.id.play).performClick();
		deliverToAudioService();
		assertTrue(audioService.isPlaying());
		assertEquals(files[2], audioService.getCurrentItem().url);
	}

	@Test
	public void episodeScreenResumesAtTheSavedPosition() throws Exception {
		startList();
		cacheService.setProgress(files[1], 30000);
		Activity episode = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 1));
		episode.findViewById(R.id.play).performClick();
		deliverToAudioService();
		assertEquals(files[1], audioService.getCurrentItem().url);
		// Play resumes from the 30000 ms saved in the cache, which lies inside the 60000 ms every
		// source reports.
		assertEquals(30000, audioService.getCurrentPosition());
	}

	@Test
	public void aDownloadFinishingOnAnotherEpisodesScreenKeepsItsOwnPosition() throws Exception {
		startList();
		Activity playing = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 0));
		playing.findViewById(R.id.play).performClick();
		deliverToAudioService();
		SeekBar seekBar = (SeekBar) playing.findViewById(R.id.seekbar);
		// A user-driven change of 30000 on track 0's seek bar; the position the screen saves must
		// stay with track 0.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();

		Activity other = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 1));
		// The download of files[1] finishes while its own screen is open but track 0 is playing.
		// Its progress must stay 0 and the player must stay on track 0.
		cacheService.broadcastDownloaded(files[1], downloaded(files[1]).getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, cacheService.getCacheItem(files[1]).progress);
		assertTrue(audioService.isPlaying());
		assertEquals(titles[0], audioService.getCurrentItem().title);
	}

	@Test
	public void episodeScreenFollowsOnlyItsOwnPlaylistsTrackChanges() throws Exception {
		startList();
		Activity episode = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 1));
		// Holds the same tracks and the same list screen class as the screen's playlist, but under
		// a different playlist name.
		Playlist other = new Playlist.PlaylistBuilder("Other/podcast_playlist_0", "Other")
				.addTracks(files, titles, descriptions, new String[] {"download", "download", "download", "download"}).build();
		other.activityClassName = screenClass("").getName();
		audioService.setPlaylist(other);
		audioController.withIntent(new Intent(audioService.getPlayAction(), null, app, AudioService.class)
				.putExtra(PKG + ".extra.TRACK_INDEX", 2)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audioService.isPlaying());
		String shown = texts(episode.getWindow().getDecorView());
		// The open screen keeps showing track 1 even though the service has moved to index 2 of
		// the other playlist.
		assertTrue(shown, shown.contains(titles[1]) && !shown.contains(titles[2]));
	}

	@Test
	public void episodeScreenSeeksAndRewinds() throws Exception {
		startList();
		Activity episode = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 1));
		episode.findViewById(R.id.play).performClick();
		deliverToAudioService();
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The seek bar change seeks the player straight to 30000 ms; rewind then returns it to 0.
		assertEquals(30000, audioService.getCurrentPosition());
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
		deliverToAudioService();
		assertEquals(0, audioService.getCurrentPosition());
	}

	@Test
	public void episodeScreenDownloadsAndThenDeletes() throws Exception {
		startList();
		Activity episode = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 0));
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		runServices();
		// The download entry sends FileDownloader the episode URL; the download itself is faked
		// with downloaded().
		assertEquals(files[0], startedService(FileDownloader.class, null).getStringExtra(PKG + ".extra.FROM_URI"));

		File file = downloaded(files[0]);
		// The menu is rebuilt and prepared after the file is cached, so item visibility reflects
		// the downloaded state.
		RoboMenu menu = new RoboMenu(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());

		episode.onOptionsItemSelected(menu.findItem(R.id.delete));
		String deleted = app.getString(R.string.downloaded_file_deleted);
		// The delete runs off the main thread, so this waits up to 100 rounds of 20 ms for its
		// toast before asserting.
		for (int i = 0; i < 100 && !deleted.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(deleted, ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		assertFalse(cacheService.hasCachedFile(files[0]));
	}

	@Test
	public void episodeScreenSharesTheEpisode() throws Exception {
		startList();
		Activity episode = startEpisode(new Intent(app, screenClass("_Episode")).putExtra("TRACK_INDEX", 1));
		// Clears earlier activity starts so the next one read is the share intent.
		shadowOf(app).clearNextStartedActivities();
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
	}
}
