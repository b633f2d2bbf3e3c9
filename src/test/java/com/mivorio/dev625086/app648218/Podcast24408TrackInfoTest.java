/*
 * Starts Podcast24408 with both services really bound, then drives its track-info helpers
 * directly. The helpers are a download listener fed error codes, a callback fed a TrackInfo, and
 * dialog 3 opened with pendingTrackItem set. The screen fields lastHtml, trackInfoTask,
 * pendingTrackItem and the trackInfo strings are set or read in between to check the rules. Dialog
 * contents are read through text(), which maps a hidden view to null so that "not shown" can be
 * asserted.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info rules Podcast24408's four helpers hold: which stream errors mark a server as
 * having no status page (and so are not asked again), and what the info dialog shows once the
 * progress dialog goes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast24408TrackInfoTest {
	private static final String PKG = "com.mivorio.dev625086.app648218";
	/**
	 * The tests only use this as an address. The listener is called with it by hand, and it is
	 * stored in lastHtml.
	 */
	private static final String LIVE = "http://127.0.0.1:8390/live.ogg";

	private ActivityController<Podcast24408> controller;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private Podcast24408 podcast;

	/** The screen binds both services at its start; they are bound for real. */
	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		audioController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PKG + ".audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioController.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
		// The service binders must be registered above before setup, because the screen binds
		// while it starts.
		controller = Robolectric.buildActivity(Podcast24408.class).setup();
		podcast = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audioController.destroy();
		cacheController.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Clears the screen's own cache map as well as the shared one, since both registries are
		// static.
		AudioCacheService.registerCacheMap("Podcast24408_cache.dat", null);
	}

	private static AudioItem item(String url, AudioItem.SourceType type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.url = url;
		builder.title = "Greenhouse";
		builder.description = "Live from the beds.";
		builder.sourceType = type;
		return builder.build();
	}

	/**
	 * Opens the progress dialog as the row menu's Track info does, for the given item. (Under
	 * Robolectric removeDialog() only forgets a dialog, so dialog 3's removal is read from the
	 * activity's dialogs, not from the dialog.)
	 */
	@SuppressWarnings("deprecation")
	private void showProgressFor(AudioItem item) {
		// The item has to be set before showDialog(3), because opening dialog 3 reads it to decide
		// what to look up.
		podcast.pendingTrackItem = item;
		podcast.showDialog(3);
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view reads as null, so a field the dialog leaves out can be told apart from one
		// shown empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void onlyAServerWithoutStatusPageIsRemembered() {
		Podcast24408DownloadListener listener = new Podcast24408DownloadListener(podcast, item(LIVE, AudioItem.SourceType.STREAM));
		// A network error is passing: the stream is asked again next time.
		listener.onError(LIVE, RemoteTrackInfoTask.ERROR_NETWORK);
		assertNull(podcast.lastHtml);
		// Only ERROR_NOT_STATUS_PAGE stores the url in lastHtml.
		listener.onError(LIVE, RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE);
		assertEquals(LIVE, podcast.lastHtml);
	}

	@Test
	public void aRememberedServerIsNotAskedAgainAndShowsTheEpisodeItself() {
		// With lastHtml already equal to the stream's url, dialog 3 skips the lookup.
		// trackInfoTask stays null, and the idle lets the info dialog replace the progress dialog.
		podcast.lastHtml = LIVE;
		showProgressFor(item(LIVE, AudioItem.SourceType.STREAM));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(podcast.trackInfoTask);
		Dialog info = ShadowDialog.getLatestDialog();
		assertFalse(info instanceof ProgressDialog);
		assertTrue(info.isShowing());
		assertEquals("Greenhouse", text(info, R.id.title_text));
		assertEquals("Live from the beds.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void tagsReplaceTheProgressDialogAndAnEarlierStreamsStatusGoes() {
		AudioItem episode = item("http://127.0.0.1:8390/episode1.ogg", AudioItem.SourceType.DOWNLOAD);
		showProgressFor(episode);
		// Set after the dialog opens, this stands for a status left over from an earlier stream.
		// The callback must clear it, which the null shoutcast_text checks.
		podcast.trackInfoShoutcast = "Stream is online";

		// Only artist and album carry values. The null year must leave year_text hidden.
		new Podcast24408TrackInfoCallback(podcast, episode).onTrackInfo(new TrackInfo("t", "Ann Gardener", "Seeds", null, null));

		// Null here means removeDialog(3) ran, since the shadow forgets a dialog once it is
		// removed.
		assertNull(shadowOf(podcast).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Ann Gardener", text(info, R.id.artist_text));
		assertEquals("Seeds", text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		// The lookup is over: a saved state must not reopen the progress dialog.
		assertNull(podcast.pendingTrackItem);
	}

	@Test
	public void noTagsLeaveOnlyTheEpisodesOwnTitleAndDescription() {
		AudioItem episode = item("http://127.0.0.1:8390/episode1.ogg", AudioItem.SourceType.DOWNLOAD);
		// An artist left from an earlier lookup must not be shown when no tags arrive.
		podcast.trackInfoArtist = "Someone Else";
		new Podcast24408TrackInfoCallback(podcast, episode).onTrackInfo(null);

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Greenhouse", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("Live from the beds.", text(info, R.id.description_text));
	}

	@Test
	public void anUnreadableAssetClosesTheProgressWithAToast() {
		// No asset by this name exists, so opening it fails. The idle runs the failure path, which
		// removes dialog 3 and shows the toast.
		showProgressFor(item("no-such-asset.ogg", AudioItem.SourceType.ASSET));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(podcast).getDialogById(3));
		assertEquals(podcast.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
