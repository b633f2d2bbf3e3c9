package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on a worker thread. The status is stored in
 * shared preferences so the static getStatus helpers can read it without a service instance.
 * Cancel requests are handled in onStartCommand so they can reach work that is already running.
 */
public class Podcast24398_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// The current status of the playlist manager
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used to track whether the current load, save or expand operation has
	// been explicitly cancelled.
	volatile private boolean cancelled;

	// Manages the current file load or save if we have one.
	volatile private Playlist.PlaylistFile playlistFile;

	// Manages the current playlist expand if we have one.
	volatile private Playlist.PlaylistBuilder playlistBuilder;

	// Contains the most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	public Podcast24398_PlaylistManager() { super("Podcast24398_PlaylistManager"); }

	// Use to create a load intent
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is always zero here, so a load started by this intent never ends as STALE.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast24398_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads the playlist from the given file unless it is older than the max age
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// Time the load so that we can tell whether the data is still fresh
				long startTime = System.currentTimeMillis();

				// First, load data from the file into the playlist file object
				playlistFile.read(this, filename);

				// Give up if the load was cancelled or stopped
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;

				// Only want to use the loaded playlist if still within the max age
				long millisecLoading = startTime - playlistFile.timestamp;
				// A negative difference means the file's timestamp is after the start time, which
				// is also treated as too old. Example: with a max age of 86,400,000 ms, a file
				// written 90,000,000 ms before the start is STALE.
				if (maxAgeMilliseconds > 0
						&& (millisecLoading < 0 || millisecLoading > maxAgeMilliseconds)) {
					// Was loaded but too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Then create a playlist from the loaded data
				Playlist playlist = playlistFile.toPlaylist(this);

				// The status needs to be updated because the playlist has finished loading
				setStatus(PlaylistStatus.FRESH);

				// Let the audio service know about the loaded playlist
				AudioService.cachePlaylist(playlist);

				// The audio service is told about the playlist before the caller checks for
				// cancellation or broadcasts.
				return playlist;
			} catch (FileNotFoundException e) {
				// The file didn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				// We couldn't get the file because we couldn't read it
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null when the load was cancelled, stopped, stale, missing or unreadable. After a
		// cancel the status is still LOADING.
		return null;
	}

	// Reads the real status flag from the shared preferences
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in saveStatus, or readers will never see the
		// stored status.
		SharedPreferences state = contextWrapper.getSharedPreferences(
				"com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager", Context.MODE_PRIVATE);
		if(state != null && state.contains("STATUS"))  {
			// valueOf throws on a name that is not an enum constant. Renaming a PlaylistStatus
			// constant therefore breaks reading a status that was stored earlier.
			result = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private final static String base;
	private final static String ACTION_LOAD;
	private final static String ACTION_SAVE;
	private final static String ACTION_EXPAND;
	private final static String ACTION_CANCEL;
	private final static String BROADCAST_PLAYLIST_LOADED;
	private final static String BROADCAST_PLAYLIST_EXPANDED;
	private final static String BROADCAST_PLAYLIST_SAVED;
	private final static String BROADCAST_PLAYLIST_NOT_LOADED;
	private final static String BROADCAST_ERROR;

	/**
	 * The prefix covers actions and broadcasts only. Extra keys use a different prefix.
	 */
	public static String getActionPrefix() { return base; }

	// Keys for extras passed to the playlist manager
	private static final String EXTRA_FILENAME;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;

	// Keys for extras broadcast by the playlist manager to its listeners
	private static final String EXTRA_STATUS;
	private static final String EXTRA_PLAYLIST_ID;

	// Preference key under which the status is stored
	private static final String STATUS_PREF_KEY = "STATUS";

	// Statically initialise the keys for actions and broadcasts
	static {
		// base ends with a dot, so the suffixes below are appended without a separator.
		base = "com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.";
		EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
		EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
		EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
		ACTION_LOAD = base + "action.LOAD";
		ACTION_SAVE = base + "action.SAVE";
		ACTION_EXPAND = base + "action.EXPAND";
		ACTION_CANCEL = base + "action.CANCEL";
		BROADCAST_PLAYLIST_LOADED = base + "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = base + "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = base + "broadcast.PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_NOT_LOADED = base + "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_ERROR = base + "broadcast.ERROR";
	}

	/**
	 * Replaces the playlist that later expand and save requests work on.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves the given playlist to the file with the specified name.
	private void savePlaylist(Playlist playlist, String filename) {
		// Bail if required info is not available
		if(playlist == null || filename == null || "".equals(filename)) {
			// A null or empty filename is reported as ERROR_SAVING, and no file is touched.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Notify listeners that we are about to start writing to disk
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			// The status is written before the broadcast so that listeners reading preferences see
			// SAVED.
			setStatus(PlaylistStatus.SAVED);

			// Call an intent to notify the listeners
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// We didn't manage to save the file for some reason
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets the status flag and saves the status to the shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the new status is stored before any broadcast that
		// follows.
		saveStatus(STATUS_PREF_KEY, status);
	}

	// Signals that the playlist was successfully saved to the given filename
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	// Saves the real status flag to the shared preferences
	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences state = getSharedPreferences(
				"com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager", Context.MODE_PRIVATE);
		if(state != null)  {
			SharedPreferences.Editor editor = state.edit();
			if(editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}

	// Signals that an operation on the playlist failed or was cancelled
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this, because the broadcast carries the
		// current status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast needs it. These broadcasts stay within the app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expand still in progress, unless we are saving
		if(status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isAdding() || playlistBuilder.isBuilding())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Store the status in prefs
				setStatus(PlaylistStatus.LOADING);

				// Read the load parameters from the intent extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is in minutes: 1440 × 60 × 1000 = 86,400,000 ms, one day. It applies
				// only when the intent has no max-age extra.
				long defaultMaxAgeMinutes = 1440;
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						defaultMaxAgeMinutes * 60 * 1000);

				if(filename != null && !"".equals(filename)) {
					// Call a routine to load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Don't proceed if we have been cancelled
					if(!cancelled && (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if(playlist != null) {
							// Broadcast completion status to all listeners
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by a successful load that
								// was not cancelled.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast a failure status to all listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// We were cancelled explicitly
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// The filename passed to the service was invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Store the status in prefs
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the most recently loaded playlist; fails if there is none
				Playlist loadedPlaylist = getPlaylist();
				// Expanding needs a playlist from an earlier load or from setPlaylist.
				if(loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedPlaylist.id;

				Playlist playlist = null;

				// Read the expand parameters from the intent extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Bail if we've already been cancelled
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				}
				else if(loadedPlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						// Create an expander object based on the input playlist
						playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						if(playlistBuilder != null) {

							// Get the array strings for the sub items
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);

							// Copy the existing sub items into the expander
							playlistBuilder.author = loadedPlaylist.author;
							playlistBuilder.imageUrl = loadedPlaylist.imageUrl;
							playlistBuilder.description = loadedPlaylist.description;
							playlistBuilder.link = loadedPlaylist.link;
							// ... and the screen that shows its tracks.
							playlistBuilder.itemClass = loadedPlaylist.activityClassName;
							// Add the items from the resources and build the expanded playlist
							playlist = playlistBuilder.addTracks(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// If we have been cancelled then broadcast the different message
				if(playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Broadcast the completed playlist to all listeners
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Let the audio service know that the original playlist was expanded
					AudioService.updateCachedPlaylist(playlist);

					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Have we been requested to save the expanded playlist after finishing expanding?
					if(saveAfterExpansion) {
						// The save runs after the EXPANDED broadcast. The status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Store the status in prefs
				setStatus(PlaylistStatus.SAVING);

				// Saves whichever playlist was most recently loaded, expanded or set.
				Playlist playlistToSave = getPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread.
		// Setting these flags here lets the running work notice the cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Mark the current load or save as cancelled
			if(playlistFile != null) {
				// Unlike onDestroy, this marks the file as cancelled even during a save.
				playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
			if(playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			// The cancel intent still goes to super below. onHandleIntent ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
