/*
 * Loads a playlist from a file, expands the last loaded playlist with tracks taken from
 * string-array resources, and saves it, reporting each outcome through local broadcasts. Work runs
 * one intent at a time on the IntentService worker thread in onHandleIntent, while onStartCommand
 * sees cancel requests on the main thread before they are queued, so it can stop work already in
 * progress. The static lastPlaylist carries a playlist from one intent to the next, so EXPAND and
 * SAVE depend on an earlier successful LOAD or EXPAND in the same process. Every status change is
 * also written to private SharedPreferences, which the static readStatus helpers let other
 * components poll.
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

public class Podcast24411_PlaylistManager extends IntentService {
	
	/**
	 * setStatus writes under this name and readStatus reads from it, so the two must stay
	 * identical.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager";

	static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_LOAD_MAX_AGE = 86400000L;
	
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives a single service instance and can be read by callers through
     * getLastPlaylist. It is replaced after each successful load or expand.
     */
    private static Playlist lastPlaylist;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These hold the operation currently in flight so that onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

	@Override
	public void onCreate() {
		super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled by forcing its state, but a loader that is writing during SAVING is
		// left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		if ((expander != null) && (expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	public Podcast24411_PlaylistManager() {
        super("Podcast24411_PlaylistManager");        
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		// LOADING is persisted before the file name is checked, so pollers see activity at
        		// once.
        		setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_LOAD_MAX_AGE);
                // A null or empty name fails immediately with ERROR_LOADING. An empty name is
                // still put into the error broadcast, because broadcastError only skips null.
                if ((filePath == null) || "".equals(filePath)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
            	// Cancellation is checked after the read returns and overrides any result, even
            	// when a playlist was produced.
            	if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
            		return;
            	}
                if (playlist != null) {
            		if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast, so a receiver that calls
                        // getLastPlaylist gets this playlist.
                        setLastPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filePath);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The STATUS extra carries whatever loadPlaylist last set, such as STALE or
                    // NOT_FOUND, so receivers can tell why nothing loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
        	} else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
        		// EXPAND never reads a file; it builds on the playlist kept by the last LOAD or
        		// EXPAND.
        		Playlist fromPlaylist = getLastPlaylist();
            	if (fromPlaylist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            		return;
            	}
            	String playlistId = fromPlaylist.id;
            	
            	// An absent extra yields 0, which names no resource, so callers must supply all
            	// four array IDs for getStringArray to succeed.
            	final int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);                            
                final int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off saving here. A null name passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filePath)) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist playlist = null;
            	if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, fromPlaylist.id);
            	} else if (fromPlaylist != null) {
            		Resources resources = getResources();
	            	if (resources != null) {
	            		// The builder is stored in the field before tracks are added, so a CANCEL
	            		// handled in onStartCommand can call cancel() on it during addTracks or
	            		// build.
	            		expander = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.title);
	                	if (expander != null) {
		                	String[] files = resources.getStringArray(filesArrayID);
		                	String[] titles = resources.getStringArray(titlesArrayID);
		                	String[] descriptions = resources.getStringArray(descriptionsArrayID);
		                	String[] trackTypes = resources.getStringArray(trackTypesArrayID);
		                	Playlist.PlaylistBuilder builder = expander;
		                	// The title, description, author and item class are copied from the
		                	// source playlist so the expanded playlist keeps its metadata.
		                	builder.title = fromPlaylist.title;
		                	builder.description = fromPlaylist.description;
		                	builder.author = fromPlaylist.author;
		                	builder.itemClass = fromPlaylist.activityClassName;
		                	playlist = builder.addTracks(files, titles, descriptions, trackTypes)
		                		.build();
	            	    }
	            	}
            	}
            	// Cancellation during the build takes precedence over any playlist it returned.
            	if (expander != null && expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
            		return;
            	}
            	if (playlist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
            		AudioService.updateCachedPlaylist(playlist);
        			if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing lastPlaylist means a later SAVE writes the expanded version
                        // rather than the loaded one.
                        setLastPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
            		// Saving runs after the EXPANDED broadcast, so listeners receive EXPANDED
            		// before SAVED or the save error.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, filePath);
            		}
            	} else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        	} else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
        		// SAVE writes whatever lastPlaylist holds at that moment. A null playlist ends in
        		// ERROR_SAVING.
        		Playlist playlist = getLastPlaylist();
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filePath);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
        	}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	// This runs on the main thread before the intent is queued, so it can reach a load or
        	// expand still running on the worker. The cancel intent is still passed to super and
        	// later arrives at onHandleIntent, which ignores it.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the active loader or expander again
                // unless a save is in progress.
                stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);    	
    }
    
    /**
     * Returns null when the file is missing, corrupt, stale, not found or unreadable. A cancelled
     * read leaves status unchanged. The other cases set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filePath, final long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
            	// The start time is taken before reading, so age is measured from when the load
            	// began, not from when it ended.
            	long loadStartMillis = System.currentTimeMillis();
            	loader.read(this, filePath);
            	if (loader.isCancelled() || loader.hasFailed()) {
            		if (loader.hasFailed()) {
			        	setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            		return playlist;
            	}
            	// Example with the default limit: a timestamp 25 hours before the start gives an
            	// age of 90,000,000 ms, which exceeds 86,400,000, so the result is STALE. A
            	// timestamp later than the start gives a negative age, which is also STALE. A max
            	// age of 0 or less skips this check, which is what createLoadIntent requests.
            	long ageMillis = loadStartMillis - loader.timestamp;
            	if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
		        	setStatus(PlaylistStatus.STALE);
		        	return playlist;
            	} else {
                	playlist = loader.toPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	// Only a playlist that passes the age check is handed to AudioService.
                	AudioService.cachePlaylist(playlist);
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
    
    private void savePlaylist(Playlist playlist, String filePath) {
    	boolean success = false;
        // Invalid input skips the write, leaves success false and falls through to the error
        // branch.
        if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
	        setStatus(PlaylistStatus.SAVING);
	        // The writer replaces any previous loader. Because status is SAVING, onDestroy leaves
	        // this write running.
	        loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
            	loader.write(this, filePath);
            	// success becomes true only when write returns without throwing. An IOException
            	// falls through to ERROR_SAVING.
            	success = true;
	            setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// The field and the persisted value are updated together, so the broadcasts and readStatus
    	// agree.
    	writeSharedPreferencePolicy("STATUS", newStatus);
    }
    
    private void writeSharedPreferencePolicy(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
            	editor.putString(key, value.name());
        		// commit writes synchronously, so the worker thread waits until the status is
        		// stored.
        		editor.commit();
        	}
        }
    }
    
    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    private void broadcastError(String filePath, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra reflects the status set just before each call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
	        errorIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
	        errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    static Intent createLoadIntent(Context context, final String filePath) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast24411_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filePath);
        // A max age of 0 tells loadPlaylist to accept the file whatever its timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * This prefix matches PREFS_NAME and the action and broadcast names, but not the EXTRA_ keys,
     * which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev625086.app648218.Podcast24411.PlaylistManager.";
    }

	/**
	 * The field is read without synchronization, so a caller on another thread may see an older
	 * value.
	 */
	static Playlist getLastPlaylist() {
		return Podcast24411_PlaylistManager.lastPlaylist;
	}
    
    static void setLastPlaylist(Playlist playlist) {
    	Podcast24411_PlaylistManager.lastPlaylist = playlist;
    }

	/**
	 * These helpers read the persisted status rather than the field, so any component can call
	 * them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The result is UNKNOWN until a status has been written. The stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
	}

}
