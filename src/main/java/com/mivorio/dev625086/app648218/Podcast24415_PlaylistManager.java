/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file with an age
 * limit, expands the current playlist into tracks from string-array resources, and writes a
 * playlist to a file. Each request records its status in a volatile field and in shared
 * preferences, so other components can poll readStatus while results go out as local broadcasts.
 * The current playlist is a static field that load and expand results replace and that expand and
 * save read, so a load or setCurrentPlaylist must come before either. A cancel request is handled
 * in onStartCommand on the main thread, where it flags the active loader and builder and stops the
 * service.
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

public class Podcast24415_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the status; readStatus and putStatus both open it in
	 * private mode (0).
	 */
	static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24415.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save both work on whatever is held
	 * here.
	 */
	static private Playlist currentPlaylist = null;

	// constructor
	public Podcast24415_PlaylistManager() {
		super("Podcast24415_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which only runs for limits above
	 * zero; without this extra, onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24415_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent uses them on the worker thread. loader is replaced for every read and
	 * write, and expander for every expand.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, and every broadcast method sends through it.
     */
    private LocalBroadcastManager broadcastManager;

	static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev625086.app648218.Podcast24415.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	static final String ACTION_PREFIX = "com.mivorio.dev625086.app648218.Podcast24415.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Key under which the name of the PlaylistStatus constant is stored in the preferences file.
	 */
	private static final String LOADING_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can ask without a handle on the service; an
	 * expand counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		return loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		return loadingStatus == PlaylistStatus.SAVING || loadingStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field supplies EXTRA_STATUS for this instance's broadcasts, and the preference supplies
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(LOADING_STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into a
	 * constant with valueOf, so it must match a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(LOADING_STATUS)) {
		    status = PlaylistStatus.valueOf(prefs.getString(LOADING_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows it is
	 * sent.
	 */
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On teardown, an unfinished read or write is flagged cancelled unless a save is underway,
	 * which lets saves finish; a builder that is still adding or building is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		
		if (expander != null && 
				(expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		// if this is a load request
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// The cancel checks run after the read, so a cancel reported by the flag, the
				// loader or the builder yields CANCELLED_LOADING even if a playlist was returned.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist == null) {
						// A null playlist here carries the status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(fileName);
					} else {
						broadcastPlaylistLoaded(fileName, playlist);
					}
				}
			}

		// else if this is an expand request
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the current playlist; with none set, the request ends
			// in ERROR_EXPANDING, and the error broadcast carries no file name or id.
			final Playlist loadedPlaylist = getCurrentPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {

				// noinspection UnnecessaryLocalVariable
				final String loadedPlaylistId = loadedPlaylist.id;

				// get the extra values we will need
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int CaptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A save after expanding needs the flag and a file name that is not empty. A null
				// name still passes this test, and savePlaylist then refuses it with ERROR_SAVING.
				final boolean isPersisted = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// create the expanded playlist
				Playlist expandedPlaylist = null;
				// A cancel that arrives before building starts skips creating the builder.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				} else if (loadedPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						
						// create a builder for the expanded playlist
						expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] filePaths = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(CaptionResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.author = loadedPlaylist.author;
							expander.link = loadedPlaylist.link;
							expander.itemClass = loadedPlaylist.activityClassName;
							expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
						}
					}
				}

				// if the expansion was cancelled by a call to the stopService method.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);

				// else if the expansion was successful
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The cache update and broadcastPlaylistExpanded, which makes the result
					// current, both happen before the optional save, so the file written holds the
					// expanded tracks.
					AudioService.updateCachedPlaylist(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (isPersisted) {
						savePlaylist(expandedPlaylist, fileName);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}

		// else if this is a save playlist request
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current at that moment; a null playlist or a missing or
			// empty file name ends in ERROR_SAVING inside savePlaylist.
			final Playlist playlistToSave = getCurrentPlaylist();
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlistToSave, fileName);
		
		// else if this is a cancel action
		} else if (ACTION_CANCEL.equals(action)) {
			// The cancel was already acted on in onStartCommand before the intent was queued, so
			// nothing remains to do here.
			; // do nothing

		// else if this is an unknown action
		} else {
			; // do nothing
		}
	}

	/**
	 * Returns a playlist only when the read finished, was not cancelled and falls within the age
	 * limit, and returns null otherwise. The status is then left at STALE, ERROR_LOADING or
	 * NOT_FOUND, or stays LOADING after a cancelled read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// now is taken before the read, so the time spent reading does not count toward
				// the file's age; a timestamp in the future (negative age) is also treated as
				// stale.
				final long now = System.currentTimeMillis();
				loader.read(this, fileName);
				
				// if the loading process was not cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// check the age of the playlist.
					final long age = now - loader.timestamp;
					
					// If max age was specified and the playlist is stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;

					// else get the playlist
					} else {
						// Only fresh files are converted; the result is cached in AudioService
						// here but becomes current only when onHandleIntent broadcasts it.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.cachePlaylist(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e1) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file is reported as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The writer is kept in loader so that a cancel request can reach it, while onDestroy leaves
	 * it running because the status is SAVING. Success sets SAVED and broadcasts the path; an
	 * IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || 
			filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, before it is queued, so a cancel can reach
	 * work the worker thread is already doing. The cancel intent is still passed on and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// if the intent is not null and the action is the cancel action
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// flag the action as cancelled
			cancelled = true;
			
			// if there is a playlist loader
			if (loader != null) {
				
				// tell the loader to cancel its cache operation if applicable
				loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
			
			// if there is a playlist expander
			if (expander != null) {

				// tell it to stop expanding the playlist
				expander.cancel();
			}
			
			// stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void addCommonProperties(Intent intent) {
		// Every broadcast carries the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			addCommonProperties(intent);
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			// The static current playlist is set before sending, so receivers of the loaded
			// broadcast can fetch it with getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		addCommonProperties(intent);
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			addCommonProperties(intent);
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		addCommonProperties(intent);
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		addCommonProperties(intent);
		intent.setAction(BROADCAST_ERROR);
		// The status is always included, but the file name and playlist id are added only when
		// they are non-null, so receivers must treat both as optional.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
