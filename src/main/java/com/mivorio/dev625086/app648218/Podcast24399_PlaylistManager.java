/*
 * A background IntentService that handles three requests one at a time on its worker thread:
 * loading a saved playlist from a file, adding tracks from resource string arrays to the current
 * playlist, and saving a playlist to a file. Each stage records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static helpers can report progress from any context without
 * binding to the service. Outcomes go out as local broadcasts carrying the status name, file name
 * or playlist id. The loaded or expanded playlist is kept in a static field that the package reads
 * through getCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, so
 * they reach running work before the queue gets to them.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24399_PlaylistManager extends IntentService {

	/**
	 * The prefix ends with a dot, and each action and broadcast name appends its suffix to it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String INTENT_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.";

	private static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PREF_FILE = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty. It is set
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written by onStartCommand on the main thread and read on the worker thread,
	 * so they are volatile for visibility.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE,Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so the new status is in preferences before the broadcast that
	 * follows it.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work while the service
	 * is not running. They see the last status written, whichever instance wrote it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.SAVING ||
						status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. If the extra were absent,
	 * onHandleIntent would apply a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String inputName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24399_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inputName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Podcast24399_PlaylistManager() {
		super("Podcast24399_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish. Any other read or write is marked cancelled, and
		// a builder that is still adding or building is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting())) {
				playlistStorage.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isAdding() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// The cancelled flag stays true for the life of this instance, so later load or expand
			// intents handled by it report a cancellation. Saves do not check the flag. The cancel
			// intent is still passed to super and queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super
				.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day.
				final long maxAgeMillies = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// load playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillies);

					// Cancellation is checked whether or not a playlist came back. It includes a
					// builder left over from an earlier expand on this instance.
					if (cancelled
							|| (playlistStorage != null && playlistStorage.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						if (playlist != null) {
							handleActionLoadSuccess(playlist, filename);
						} else {
							// The broadcast carries the status set by loadPlaylist, for example
							// NOT_FOUND or STALE, so receivers can tell why nothing was loaded.
							broadcastFileNotLoaded(filename);
						}
					}
				} else {
					// A missing or empty file name is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is captured up front, so error broadcasts can still name the
					// playlist.
					final String failId = playlist.id;
					// Each of these extras must name a string-array resource, because a missing
					// extra becomes 0 and is passed to getStringArray as is.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING after the expand has already succeeded.
					final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						// expand playlist
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it while tracks are being added.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist, so the expanded
								// playlist differs only in its tracks.
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								// ... and the screen that shows its tracks.
								playlistExpander.itemClass = playlist.activityClassName;
								expandedPlaylist = playlistExpander
										.addTracks(
												filesArray,
												titlesArray,
												descriptionArray,
												trackTypesArray
										)
										.build();
							}
						}
					}

					// A builder cancelled mid-build takes priority over any playlist it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, failId);
						return;
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The playlist is cached in AudioService before it becomes current and
							// is announced. A save that follows then overwrites the EXPANDED
							// status with SAVED or ERROR_SAVING.
							AudioService.updateCachedPlaylist(expandedPlaylist);
							handleActionExpandSuccess(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, failId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist handles a null current playlist or file name by reporting
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * On success it returns early. A null or empty input, or an IOException from write, falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistFile(playlistToSave);
			if (playlistStorage != null) {
				try {
					playlistStorage.write(Podcast24399_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The clock is read before the file, so time spent reading does not count toward the age. For
	 * example, with maxAge 86400000 and a timestamp 25 hours old, age is 90000000 ms, which
	 * exceeds maxAge: the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistStorage.read(Podcast24399_PlaylistManager.this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long age = now - playlistStorage.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.cachePlaylist(playlist);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistSaved(String savedFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastFileNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Extras for the file name and playlist id are added only when non-null. The status name is
	 * always included.
	 */
	private void broadcastError(String filename, String planId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (planId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, planId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void handleActionLoadSuccess(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handleActionExpandSuccess(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are
			// notified.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

}
