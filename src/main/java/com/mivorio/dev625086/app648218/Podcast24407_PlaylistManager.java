/*
 * Loads, expands and saves playlists on a background worker thread, and reports each outcome to
 * the rest of the app through local broadcasts. Callers send an intent with a LOAD, EXPAND, SAVE
 * or CANCEL action. LOAD reads a playlist file and checks its age. EXPAND builds a new playlist
 * from the current one plus string-array resources, and can save it afterwards. SAVE writes the
 * current playlist to a file. A PlaylistStatus is kept in a field and also written to shared
 * preferences, so other components can query progress through the static helpers. The static
 * currentPlaylist is what EXPAND and SAVE work on.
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

public class Podcast24407_PlaylistManager extends IntentService {
	
	/**
	 * This is the shared-preferences file name. Status is written there so other components can
	 * read it with readStatus without binding to the service.
	 */
	private static final String PREFERENCE_PREFIX = "com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = 
    		"com.mivorio.dev625086.app648218.Podcast24407.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = 
    		"com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";

    /**
     * This is 1000*60*60*24 = 86,400,000 ms, one day. It is used only when a LOAD intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    
    /**
     * These volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy. That is how a cancel reaches the running job.
     */
    private volatile Playlist.PlaylistFile playlistFileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
 	/**
 	 * Because this field is static, it is shared by every instance of the service. It is set by
 	 * setCurrentPlaylist and by the loaded and expanded broadcasts, and it is the input to both
 	 * EXPAND and SAVE.
 	 */
 	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
	
	public Podcast24407_PlaylistManager() {
		super("Podcast24407_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast24407_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
		// no matter how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFERENCE_PREFIX + ".";
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both isLoading and isSaving count EXPANDING as true, because an expansion can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be a
	 * PlaylistStatus constant name, which saveStatus guarantees; otherwise Enum.valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        		PREFERENCE_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
        		String value = preferences.getString(
        				STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        		result = PlaylistStatus.valueOf(value);	
        }
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

  	@Override
	public void onDestroy() {
		// A save that is in progress is allowed to finish. Reads and writes under any other status
		// are marked CANCELLED, and a running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileTask != null) {
				if (playlistFileTask.isReading()
					|| playlistFileTask.isWriting()) {	
					playlistFileTask.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isAdding()
				|| expandTask.isBuilding()) {	
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (playlistFileTask != null) {
	    			playlistFileTask.state = Playlist.PlaylistFile.CacheState.CANCELLED;
	    		}
	    		if (expandTask != null) {
	    			expandTask.cancel();
	    		}
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if ("".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, 
						maxAgeMilliSecs
					);
				// Cancellation is checked only after loadPlaylist returns. A cancel from
				// onStartCommand, or from either task, turns the result into CANCELLED_LOADING.
				if (cancelled || (playlistFileTask != null
					&& playlistFileTask.isCancelled()) 
					|| (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This is not a cancel. The status extra tells why nothing loaded: STALE,
				// NOT_FOUND or ERROR_LOADING. A read that failed reports ERROR_LOADING.
				if (playlist == null) {
					final Intent localIntent = new Intent();
		    		localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		    		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		localIntent.putExtra(EXTRA_STATUS, status.name());
		    		localIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(localIntent);
		    		return;
				}
				broadcastPlaylistLoaded(filename, playlist);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs currentPlaylist to be set already, by an earlier load, an earlier
				// expansion or setCurrentPlaylist.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = sourcePlaylist.id;
				// Each resource id defaults to 0. Each one must name a string array, or
				// Resources.getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs both the flag and a filename that is not empty. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
					false)
				);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else {
					playlist = expandPlaylist(sourcePlaylist,
						filesResId, titlesResId,
						descriptionsResId,
						trackTypesResId
					);
				}
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else {
					// The steps run in this order: status, cache update, broadcast (which sets
					// currentPlaylist), then the optional save. Because of this, listeners see
					// EXPANDED before SAVING and SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.updateCachedPlaylist(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates the field used in broadcasts and the persisted copy used by readStatus. Every call
	 * to broadcastError comes after a setStatus, because the error broadcast carries the status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
        		PREFERENCE_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
        	}
        }
	}
	
	/**
	 * Returns the playlist, or null after setting a status that explains why. The possible
	 * statuses are CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND. On success the status is
	 * FRESH and the playlist is passed to AudioService.cachePlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFileTask = new Playlist.PlaylistFile();
		if (playlistFileTask != null) {
			try {
				// The clock is read before the file, so the file's age is measured from when the
				// load started.
				long now = System.currentTimeMillis();
				playlistFileTask.read(this, filename);
				if (playlistFileTask.isCancelled() || playlistFileTask.hasFailed()) {
					setStatus(playlistFileTask.isCancelled()
							? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// A negative age means the file's timestamp is in the future, and it is treated as
				// stale. Example: with the default max age of 86,400,000 and a file 90,000,000 ms
				// old, the status is STALE and null is returned.
				long timestampAge = now - playlistFileTask.timestamp; 
			    if (maxAgeMilliSecs > 0 
			        && (timestampAge < 0 || timestampAge > maxAgeMilliSecs)) {
			        setStatus(PlaylistStatus.STALE);
			        return playlist;
			    }
			    playlist = playlistFileTask.toPlaylist(this);
			    setStatus(PlaylistStatus.FRESH);
			    AudioService.cachePlaylist(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	 	
	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it moves
	 * through SAVING to SAVED and sends the saved broadcast, or sends ERROR_SAVING if the write
	 * throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFileTask = new Playlist.PlaylistFile(playlist);
		if (playlistFileTask == null) {
			return;
		}
		try {
			playlistFileTask.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}
	
	/**
	 * Builds a playlist with the source's id and title and copies over the author, description,
	 * image URL, link and activity class name. It then adds tracks from the resource arrays and
	 * returns null if the source or the resources are missing.
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist,
			int filesResId, int titlesResId,
			int descriptionsResId,
			int trackTypesResId
		) {
	    if (sourcePlaylist == null) {
	        return null;
	    }
	    
	    Resources resources = getResources();
	    if (resources == null) {
	        return null;
	    }
	    
	    Playlist playlist = null;
	    
	    expandTask = new Playlist.PlaylistBuilder(
	    		sourcePlaylist.id, sourcePlaylist.title);
	    if (expandTask != null) {
	    	// The four arrays are passed to addTracks together as parallel lists of track fields.
	    	String[] files = resources.getStringArray(filesResId);
	        String[] titles = resources.getStringArray(titlesResId);
	        String[] descriptions = resources.getStringArray(descriptionsResId);
	        String[] trackTypes = resources.getStringArray(trackTypesResId);
	        expandTask.author = sourcePlaylist.author;
	        expandTask.description = sourcePlaylist.description;
	        expandTask.imageUrl = sourcePlaylist.imageUrl;
	        expandTask.link = sourcePlaylist.link;
	        expandTask.itemClass = sourcePlaylist.activityClassName;
	        playlist = expandTask.addTracks(
	        		files, titles, descriptions, trackTypes
	        	).build();
		}
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, 
			Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast is sent, so a receiver that calls
		// getCurrentPlaylist gets the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}	

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	

	/**
	 * The filename and playlist id are added only when they are not null. Callers pass null for
	 * whichever one does not apply to their action.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
