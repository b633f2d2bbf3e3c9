/*
 * Tests the playlist model by driving Podcast24390_PlaylistManager and
 * Podcast24405_PlaylistManager as IntentServices under Robolectric, plus one test that works on a
 * Playlist directly. Each manager test sets the manager's static current playlist, builds an
 * intent from the ACTION and EXTRA prefixes, and hands it to handle or handle24405, which run it
 * synchronously. The tests then read back the static playlist, the status and the saved file.
 * Because that static playlist outlives a single test, setUp clears it for both managers before
 * each test.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The playlist model as Podcast24390's playlist manager drives it: expanding the playlist from
 * the resource arrays, saving it as JSON and loading it back, the age limit on loading, and how
 * the playlist moves from track to track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	/**
	 * Only the action prefix names Podcast24390; Podcast24405's EXPAND action below uses its own
	 * prefix but the same EXTRA prefix.
	 */
	private static final String ACTION = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.";
	private static final String EXTRA = "com.mivorio.dev625086.app648218.PlaylistManager.extra.";
	/**
	 * The manager writes this name under context.getFilesDir(), where the tests look for the file
	 * and rewrite it.
	 */
	private static final String FILE_NAME = "Podcast24390_playlist.json";

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The current playlists are static, so a playlist left by one test would otherwise be what
		// the next test expands, saves or loads.
		Podcast24390_PlaylistManager.setCurrentPlaylist(null);
		Podcast24405_PlaylistManager.setCurrentPlaylist(null);
	}

	private void handle(Intent intent) {
		// create().handleIntent() runs the service's intent handling on the test thread, so the
		// playlist and status are ready as soon as this returns.
		Robolectric.buildIntentService(Podcast24390_PlaylistManager.class, intent).create().handleIntent();
	}

	private void handle24405(Intent intent) {
		Robolectric.buildIntentService(Podcast24405_PlaylistManager.class, intent).create().handleIntent();
	}

	/** What Podcast24390's refresh sends: an empty playlist to fill from the arrays, then save. */
	private void expandAndSave() {
		// EXPAND fills the playlist already set as current rather than making one, so it has to be
		// set before the intent is handled.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Podcast24390/podcast_playlist_0";
		// itemClass is what later shows up as the playlist's activityClassName, as the first test
		// checks.
		builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24390_Episode";
		Podcast24390_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(ACTION + "EXPAND", null, context, Podcast24390_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast24390_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast24390_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast24390_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast24390_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE_NAME);
		// With this flag the manager also writes FILENAME after expanding, which is why the status
		// reads SAVED afterwards.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		handle(intent);
	}

	private PlaylistStatus status() {
		// The Robolectric application is a ContextWrapper, so the cast succeeds.
		return Podcast24390_PlaylistManager.getStatus((ContextWrapper) context);
	}

	@Test
	public void expandingBuildsOneTrackPerArrayEntryWithItsTypeAndSavesIt() {
		expandAndSave();

		Playlist playlist = Podcast24390_PlaylistManager.getCurrentPlaylist();
		String[] files = context.getResources().getStringArray(R.array.Podcast24390_track_files);
		String[] titles = context.getResources().getStringArray(R.array.Podcast24390_track_titles);
		// One track per entry of the files array, with url and title taken from the entries at the
		// same index.
		assertEquals(files.length, playlist.size());
		assertEquals(files[1], playlist.getItem(1).url);
		assertEquals(titles[1], playlist.getItem(1).title);
		// Indices 0, 2 and 3 rely on the track_types array ordering a downloadable file, a live
		// stream and a local asset at those positions.
		assertTrue(playlist.getItem(0).isDownloadable());
		assertTrue(playlist.getItem(2).isLiveStream());
		assertTrue(playlist.getItem(3).isLocalAsset());
		assertEquals("com.mivorio.dev625086.app648218.Podcast24390_Episode", playlist.activityClassName);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(new File(context.getFilesDir(), FILE_NAME).exists());
	}

	@Test
	public void savedPlaylistLoadsBackWithTracksPositionAndModes() {
		expandAndSave();
		Playlist saved = Podcast24390_PlaylistManager.getCurrentPlaylist();
		// These changes come after expandAndSave wrote the file, so SAVE has to run again for them
		// to reach the disk.
		saved.setCurrentIndex(2);
		saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		handle(new Intent(ACTION + "SAVE", null, context, Podcast24390_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE_NAME));
		// Clearing the current playlist forces LOAD to rebuild it from the file; the check that
		// loaded != saved depends on this.
		Podcast24390_PlaylistManager.setCurrentPlaylist(null);

		handle(Podcast24390_PlaylistManager.createLoadIntent(context, FILE_NAME));

		Playlist loaded = Podcast24390_PlaylistManager.getCurrentPlaylist();
		// A file written a moment ago is inside the age limit, so it loads with status FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		assertTrue(loaded != saved);
		// Loading yields a different object that still counts as the same playlist, and tracks,
		// index, modes and activity class all survive the round trip.
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.getItem(i).url, loaded.getItem(i).url);
			assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
			assertEquals(saved.getItem(i).sourceType, loaded.getItem(i).sourceType);
		}
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(saved.activityClassName, loaded.activityClassName);
	}

	@Test
	public void fileOlderThanTheMaxAgeIsStaleAndNotLoaded() throws Exception {
		expandAndSave();
		Podcast24390_PlaylistManager.setCurrentPlaylist(null);
		// Date the file 25 hours back; the default limit is 24 hours.
		File file = new File(context.getFilesDir(), FILE_NAME);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 25 * 60 * 60 * 1000 = 90,000,000 ms before now; the L suffix keeps the arithmetic in
		// long.
		json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		handle(new Intent(ACTION + "LOAD", null, context, Podcast24390_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE_NAME)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", Podcast24390_PlaylistManager.MAX_AGE_MILLISECS_DEFAULT));

		// A stale file is reported, and the cleared current playlist stays null instead of being
		// filled.
		assertEquals(PlaylistStatus.STALE, status());
		assertNull(Podcast24390_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void podcast24405ExpandKeepsTheTracksAlreadyInThePlaylist() {
		// A one-track playlist set up beforehand; its type string "download" marks it as a
		// downloadable file.
		Podcast24405_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast24405/podcast_playlist_0", "Podcast 24405")
				.addTracks(new String[]{"file:///x.mp3"}, new String[]{"Kept"}, new String[]{""}, new String[]{"download"}).build());
		// No FILENAME or save flag is sent, so this test checks only the in-memory playlist.
		Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.action.EXPAND", null, context, Podcast24405_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast24405_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast24405_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast24405_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast24405_track_types);
		handle24405(intent);

		Playlist playlist = Podcast24405_PlaylistManager.getCurrentPlaylist();
		String[] files = context.getResources().getStringArray(R.array.Podcast24405_track_files);
		// Tracks from the arrays are appended after the existing ones; with four array entries,
		// for example, the size is 1 + 4 = 5 and files[0] lands at index 1.
		assertEquals("the kept track plus one per array entry", 1 + files.length, playlist.size());
		assertEquals("file:///x.mp3", playlist.getItem(0).url);
		assertEquals("Kept", playlist.getItem(0).title);
		assertEquals(files[0], playlist.getItem(1).url);
	}

	@Test
	public void advanceFollowsRepeatModeAndPreviousWraps() {
		// Built straight from the resource arrays, without any manager, so only Playlist's own
		// stepping rules are tested.
		Playlist playlist = new Playlist.PlaylistBuilder(context)
				.withResources(context, R.array.Podcast24390_track_files, R.array.Podcast24390_track_titles,
						R.array.Podcast24390_track_descriptions, R.array.Podcast24390_track_types)
				.build();
		int last = playlist.size() - 1;

		// A new playlist sits before its first track, so one advance lands on index 0.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(last);
		playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		// With the repeat mode the builder leaves, an automatic advance past the last track ends
		// the list at -1 rather than wrapping.
		assertEquals("the list ends after its last track", -1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(last);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		// A manual advance wraps from the last track to 0 even when repeat is off.
		assertEquals("next from the last track wraps", 0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(last);
		playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		// ONE_TRACK makes an automatic advance stay on the current track, but a manual advance
		// still moves to the next one.
		assertEquals("an ended track plays again", 0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(0);
		// Going back from index 0 wraps to the last index.
		playlist.moveToPrevious();
		assertEquals(last, playlist.getCurrentIndex());
	}
}
