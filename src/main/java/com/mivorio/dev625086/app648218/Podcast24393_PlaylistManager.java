/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through a Playlist.PlaylistFile and keeps a fresh result in the static
 * currentPlaylist, EXPAND builds a larger playlist from currentPlaylist plus string-array
 * resources and may then save it, and SAVE writes currentPlaylist. Progress is kept both in the
 * volatile status field and in private SharedPreferences, which readStatus and its helpers read.
 * Cancellation arrives in onStartCommand on the main thread and sets flags that the worker thread
 * checks after each long step.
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

public class Podcast24393_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built on this prefix, and getActionPrefix exposes
	 * it to other classes.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager.";
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast actions sent through LocalBroadcastManager; ACTION_ERROR and
	 * ACTION_PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the status name at the time of sending.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.STATUS";
	/**
	 * Private, so only createLoadIntent sets it; without it onHandleIntent uses 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays for EXPAND; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev625086.app648218." +
					"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_MANAGER_PREFERENCES =
			"com.mivorio.dev625086.app648218.Podcast24393.PlaylistManager";
	private static final String STATUS_FIELD = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy while
	 * the worker thread reads them.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever PlaylistFile was created last, for reading or for writing, so a cancel
	 * reaches the current one.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance; replaced after a successful load or expansion and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	//*** static methods for use by other classes ***//

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast24393_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_FIELD)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast24393_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A zero maximum age makes loadPlaylist skip the age check, since it accepts any
		// maxAgeMillis <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force load
		return intent;
	}


	//*** serialised access methods - MUST be called from onHandleIntent() only ***//

	private void setStatus(PlaylistStatus status) {
		this.status = status; // for intra-service use
		saveStatus(STATUS_FIELD, status); // for inter-service use
	}

	private void saveStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(field, status.name());
				// commit writes before returning, so the stored status is already updated when
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file was read and is fresh enough. Status becomes STALE, NOT_FOUND
	 * or ERROR_LOADING on those paths (ERROR_LOADING too if the persister reports failed), but
	 * stays LOADING if the persister reports cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.read(Podcast24393_PlaylistManager.this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a timestamp 1,000 ms before now and a maximum of 86,400,000 the
					// playlist is fresh; a timestamp later than now gives a negative age, which
					// counts as stale.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(Podcast24393_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// The loaded playlist is also handed to AudioService's cache.
						AudioService.cachePlaylist(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null name or an empty name is rejected before any file is touched.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader with the writer lets onDestroy see isWriting; it still leaves the write
		// alone while status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.write(Podcast24393_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status, so the broadcast reports the status set just before the call.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	//*** Lifecycle methods ***//

	public Podcast24393_PlaylistManager() {
		super("Podcast24393_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate, which runs before any intent reaches onStartCommand or
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so cancel takes effect at
		// once instead of waiting in the queue; cancelled is never reset, so a later LOAD handled
		// by this instance reports CANCELLED_LOADING.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The intent is still queued, so ACTION_CANCEL later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader's caching if it is running or pending.
		//
		// Do NOT cancel if we're still being saved!
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		// Cancel any expansion that is running or waiting
		if (expander != null && (expander.isAdding() || expander.isBuilding()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so other components see it
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String playlistFile =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// don't bother loading if playlistFile has not been specified
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
				// has loading been cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending, so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, playlistFile);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
					// persister reported cancelled but nothing else marked the load cancelled.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so a later change to currentPlaylist does not change the base during
				// expansion.
				Playlist baseList = currentPlaylist;
				String playlistId = null;
				if (baseList != null) {
					playlistId = baseList.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// create expanded playlist (based on basePlaylist)
					Playlist expandedPlaylist = null;
					// When already cancelled, no builder is created and expandedPlaylist stays
					// null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
					}
					else if (baseList != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(baseList.id, baseList.title);
							if (expander != null) {
								// use the passed-in resources for the to-be-added files
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// configure the expander
								expander.imageUrl = baseList.imageUrl;
								expander.description = baseList.description;
								expander.title = baseList.title;
								expander.itemClass = baseList.activityClassName;
								// addTracks returns a builder whose build produces the expanded
								// playlist, based on the copied title, description, image and item
								// class.
								Playlist.PlaylistBuilder expackrPlaylistBuilder = expander.addTracks(
										files, titles, descriptions, trackTypes);
								// OK, perform expansion
								expandedPlaylist = expackrPlaylistBuilder.build();
							}
						}
					}
					// has expanding been cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// send notification of success/failure
					if (expandedPlaylist != null) {
						// On success, the AudioService cache and currentPlaylist are updated
						// before the EXPANDED broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						// refresh the audio service's cached playlist
						AudioService.updateCachedPlaylist(expandedPlaylist);
						// create and send broadcast for expanded playlist
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// save the expanded playlist, if required
						if (saveAfterExpanding) {
							// The save reports separately, through ACTION_PLAYLIST_SAVED or
							// ACTION_ERROR.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again in savePlaylist unless the arguments are rejected
				// first.
				setStatus(PlaylistStatus.SAVING);
				// save the currently loaded playlist
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation was already applied in onStartCommand, so nothing remains to do.
				return;
			}
		}
	}
}
