/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and keeping a status name in shared preferences. A
 * load reads a PlaylistFile, rejects it if too old, converts it, caches it in AudioService and
 * makes it the static current playlist. An expand builds a new playlist from the current one plus
 * four string-array resources, and it can save the result. A save writes the current playlist.
 * Cancel intents are caught in onStartCommand on the main thread and flag the shared volatile file
 * and builder so that running work can see the cancellation.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev625086.app648218.Playlist.PlaylistBuilder;
import com.mivorio.dev625086.app648218.Playlist.PlaylistFile;
import com.mivorio.dev625086.app648218.Playlist.PlaylistFile.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24414_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; it is volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so later load or expand
	 * requests handled by this instance also report cancellation.
	 */
	private volatile boolean cancelled;
	static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.broadcast.ERROR";
	static final String PREFS = "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * One day, which is 86,400,000 ms; a load uses it only when its intent has no max-age extra.
	 */
	static final long EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000L;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Static so it outlives a single service instance; load and expand replace it only on success,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Podcast24414_PlaylistManager() {
		super("Podcast24414_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAgeMillis > 0,
	 * so a file of any age is accepted.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast24414_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the load is cancelled, the file errors on open, is stale, is missing, or
     * the read throws. If open only flags cancel, status is left at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can reach the
        // active reader and mark it cancelled.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
	        try {
	            // Time is taken before the read, so age is measured from when loading started.
	            long now = System.currentTimeMillis();
	            playlistFile.read(this, filename);
	        	if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
	        		playlist = null;
	        		if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        	} else {
	            	long age = (now - playlistFile.timestamp);
	            	// Example: timestamp 1,000 with now 90,001,000 gives age 90,000,000, which is
	            	// above 86,400,000, so STALE; a timestamp later than now gives a negative age
	            	// and is also STALE.
	            	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	            		setStatus(PlaylistStatus.STALE);
	            		playlist = null;
	            	} else {
	            		playlist = playlistFile.toPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		// The playlist is cached in AudioService here, but it becomes the current
	            		// playlist only in onHandleIntent, and only if no cancel is seen.
	            		AudioService.cachePlaylist(playlist);
	            	}
	        	}
	        } catch (FileNotFoundException fnfe) {
	            playlist = null;
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, 0);
        // A missing key leaves UNKNOWN; a stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        if (prefs != null && prefs.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    public static String getActionPrefix() {
    	// Every ACTION_ and BROADCAST_ string begins with this prefix; the EXTRA_ names use a
    	// different one.
    	return "com.mivorio.dev625086.app648218.Podcast24414.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
            			return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
		}
		// Reached both for rejected input and when write throws IOException; success returns
		// before it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the static status queries see the new value as soon as
		// this returns.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	            editor.putString(key, status.name());
	            editor.commit();
        	}
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Both broadcast helpers use this manager, so they depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file is not marked cancelled, so a write that is under
		// way is left to run.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) playlistFile.state = CacheState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isAdding() || playlistBuilder.isBuilding())) playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the one-day limit when the extra is missing; buildLoadIntent
				// always sets 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRATION_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);					
					
					// Any of the three cancel signals wins, even when a playlist was read, and the
					// result is then not made current.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces the shared current
							// playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a copy of the static reference so a concurrent setCurrentPlaylist cannot
				// change the source during the build.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					// A missing extra gives id 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	  				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	  				// An empty filename turns off saving; a null filename passes this test but is
	  				// then rejected by savePlaylist with ERROR_SAVING.
	  				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel intent or onDestroy can call cancel
							// on it during addTracks or build.
							playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								PlaylistBuilder builder = playlistBuilder;
								// The new playlist keeps the source's metadata; only its tracks
								// come from the resource arrays.
								builder.title = sourcePlaylist.title;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.itemClass = sourcePlaylist.activityClassName;
								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}
					// Checked after build returns, so a cancel during the build discards its
					// result even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
			              setStatus(PlaylistStatus.EXPANDED);
			              // AudioService gets the expanded playlist before listeners hear of it.
			              AudioService.updateCachedPlaylist(playlist);
			              if (playlist != null) {
			            	  Intent broadcast = new Intent();
			            	  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	  setCurrentPlaylist(playlist);
			            	  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	  broadcastManager.sendBroadcast(broadcast);
			              }
			              
			              // The EXPANDED broadcast has already gone out, so a failed save appears
			              // as a separate error broadcast with status ERROR_SAVING.
			              if (saveAfterExpanding) {
			            	  savePlaylist(playlist, filename);
							} 
			          } else {
			              setStatus(PlaylistStatus.ERROR_EXPANDING);
			              broadcastError(null, sourcePlaylistId);
			          }
				} else {
					  // With no current playlist there is nothing to expand, so the error carries
					  // neither filename nor playlist id.
					  setStatus(PlaylistStatus.ERROR_EXPANDING);
			          broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (playlistFile != null) playlistFile.state = CacheState.CANCELLED;
	        	if (playlistBuilder != null) playlistBuilder.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers set the failure status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Reads the persisted status rather than the field, so any component with a context can query
     * it without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
