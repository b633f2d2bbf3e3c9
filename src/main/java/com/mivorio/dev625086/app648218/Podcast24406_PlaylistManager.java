/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a Playlist.PlaylistFile, checks its
 * timestamp against a maximum age, and on success makes the decoded playlist current. An expand
 * rebuilds the current playlist with tracks from four string-array resources, and a save writes
 * the current or just-expanded playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so static helpers such as isLoading can query
 * it from other components. A cancel intent is caught in onStartCommand on the main thread and
 * flags the file read or builder in flight.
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

/**
 * This service loads a playlist from a file, expands it from resource arrays, or saves it,
 * broadcasting results at each step.
 * 
 * The current status is saved as a preference.
 */
public class Podcast24406_PlaylistManager extends IntentService {
	
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, because
	 * queued handling would reach it only after the current work ends.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource IDs of four parallel string arrays read during expansion; each defaults to 0 when
	 * the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; the expanded playlist is then
	 * saved under that filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file holding the last status under the key STATUS.
	 */
	private static final String 
		PREFERENCES_FILENAME = "com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager";
	
	private static final String PREFIX = "com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.";
	
	// One day
	private static final long MAX_AGE_DEFAULT = 86400000L;
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
	 * so setStatus must run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept as volatile fields so onStartCommand and onDestroy on the main thread can flag the work
	 * the worker thread is doing.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives service instances and is reachable through getCurrentPlaylist; expand
	 * and save both work on this playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast24406_PlaylistManager() {
		super("Podcast24406_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
	 * fresh; intents without this extra fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast24406_PlaylistManager.ACTION_LOAD, null, 
				context, Podcast24406_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Load a playlist from a file and check its age.
	 * 
	 * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the decoded playlist, or null if it was not decoded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				
				boolean needToDecodePlaylist = true;
				
				// Skip decoding if loading was cancelled, the file is invalid, or it is too old
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// On cancellation no status is set here; onHandleIntent sees isCancelled
					// afterwards and records CANCELLED_LOADING.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					needToDecodePlaylist = false;
				} else {
					// Example: a maxAgeMillis of 86400000 and a file stamped 90000000 ms ago gives
					// an age above the maximum, so STALE. A timestamp in the future gives a
					// negative age and is also STALE. With maxAgeMillis 0 neither test applies.
					long ageMillis = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						needToDecodePlaylist = false;
					}
				}
				
				if (needToDecodePlaylist) {
					playlist = playlistFile.toPlaylist(this);					
					setStatus(PlaylistStatus.FRESH);
					// Make this playlist available immediately
					AudioService.cachePlaylist(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell NOT_FOUND apart from
				// other read errors, which give ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}
	
	/**
	 * Reads the preference rather than the field, so it works from any context even when no
	 * service instance exists; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (null != settings && settings.contains("STATUS")) {
			String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(strStatus);
		}
		return result;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Update the cached playlist but do not do anything to the control or display.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast; only a completed write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.write(this, filename);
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
	 * Updates the field and the preference together; commit writes synchronously, so readStatus
	 * callers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Podcast24406_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast24406_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error.  Only the status is required.  The filename or playlist ID
	 * should be included if applicable.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(Podcast24406_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast24406_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(Podcast24406_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(Podcast24406_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	/**
	 * EXPANDING counts as loading here and as busy in isBusy, while LOADING alone is not busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a read or write under any other status is flagged
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
		}
		
		// An expansion still adding or building tracks is cancelled, so onHandleIntent reports
		// CANCELLED_EXPANDING.
		if (playlistExpander != null && (playlistExpander.isAdding() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Podcast24406_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = 
					intent.getLongExtra(Podcast24406_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_DEFAULT);
				
				// A null or empty filename never reaches loadPlaylist and ends as ERROR_LOADING.
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority: even a decoded playlist is not broadcast as
					// loaded once a cancel has arrived.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the loaded playlist
						broadcastLoadedPlaylist(playlist, filename);
					} else {
						// Could not load a fresh playlist; broadcast the status and filename
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(Podcast24406_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						intentNotLoaded.putExtra(Podcast24406_PlaylistManager.EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(Podcast24406_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// The static current playlist is read once into a local, so a later
				// setCurrentPlaylist does not change the one being expanded.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					// Note the playlist ID early
					String playlistId = playlist.id;
					Playlist result = null;
					
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The check rejects only the empty string; a null filename with the flag set
					// still attempts a save, which savePlaylist then reports as ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (null != resources) {
							// The builder is stored in the field before use, so a cancel from
							// onStartCommand can reach it during addTracks or build.
							playlistExpander = 
								new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (null != playlistExpander) {
								String[] resFiles = resources.getStringArray(filesResId);
								String[] resTitles = resources.getStringArray(titlesResId);
								String[] resDescriptions = resources.getStringArray(descriptionsResId);
								String[] resTrackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist, so the result
								// differs from it only in its tracks.
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.itemClass = playlist.activityClassName;
								result = playlistExpander
									  .addTracks(resFiles, resTitles, resDescriptions, resTrackTypes)
									  .build();
							}
						}
					}
							
					// A builder cancelled mid-build is reported as cancelled even if build
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Refresh the audio service's cached copy of the playlist
						AudioService.updateCachedPlaylist(result);
						// broadcastExpandedPlaylist also replaces currentPlaylist, so a later
						// ACTION_SAVE writes the expanded version.
						broadcastExpandedPlaylist(result);
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again and takes the null and empty filename checks from
				// here.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist with the given filename
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Broadcast the loaded playlist and make it the current playlist.
	 * 
	 * If the playlist is null, it is not broadcast.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		
		if (null != playlist) {
			
			Intent intent = new Intent();
			intent.setAction(Podcast24406_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(Podcast24406_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Podcast24406_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcast the expanded playlist and make it the current playlist.
	 * 
	 * If the playlist is null, it is not broadcast.
	 * 
	 * @param playlist
	 */
	private void broadcastExpandedPlaylist(Playlist playlist) {
		
		if (null != playlist) {
			
			Intent intent = new Intent();
			intent.setAction(Podcast24406_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending for the same reason as in broadcastLoadedPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(Podcast24406_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * IntentService hands intents to onHandleIntent one at a time on a worker thread, but
	 * onStartCommand runs on the main thread at once, so a cancel here reaches work already in
	 * progress. The cancel intent is still passed to super and queued, where onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation uses the start function so that it will reach the service
		// while it is still handling a prior command.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which flags any read, write or build
				// that is still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
