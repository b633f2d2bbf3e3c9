/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents, and reports each outcome through local broadcasts. The status is kept both in
 * a volatile field and in private SharedPreferences, so the static helpers can read the latest
 * status from any ContextWrapper, even when the service is not running. A loaded or expanded
 * playlist is held in a static field. EXPAND and SAVE work on that field, so a successful LOAD or
 * a setCurrentPlaylist call must come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the in-flight loader and builder that the worker thread then checks.
 */
package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24402_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below has
     * a manager to send through.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared with callers through getCurrentPlaylist. It is replaced after a
	 * successful load or expansion and is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread creates it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Mirrors the value written to preferences. broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent. LOAD and EXPAND check it after loading and before building.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.action.SAVE";
	
	private static final String PACKAGE_NAME = "com.mivorio.dev625086.app648218.Podcast24402";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	
	/**
	 * A value of 0 disables the staleness check, because loadPlaylist tests only positive
	 * maximums. When the extra is absent, LOAD uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	/**
	 * Preference key under which the status enum name is stored.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager";
	
	
	public Podcast24402_PlaylistManager() {
		// The name given to the worker thread that runs onHandleIntent.
		super("Podcast24402_PlaylistManager");
	}

	public static String getPrefsName() {
		return "com.mivorio.dev625086.app648218.Podcast24402.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it reports the last value written even after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. The stored string always comes from
	 * putStatus via name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, so onHandleIntent receives it on the worker
		// thread.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24402_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With 0, the maxAgeMilliSecs > 0 test in loadPlaylist fails, so a file of any timestamp
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never refresh
		return intent;
	}
	
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the
     * cancelled case the status stays LOADING; a failed read sets ERROR_LOADING. The time is taken before loading. For
     * example, with a one-day maximum of 86400000 ms, a file modified 25 hours earlier has age
     * 90000000, so it is STALE and not read. A negative age (a future timestamp) also counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	// Kept in the field so a CANCEL or onDestroy on the main thread can mark this read as
    	// cancelled.
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
        	try {
    			long now = System.currentTimeMillis();
    			
    			loader.read(this, filename); // May be cancelled
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
    					setStatus(PlaylistStatus.STALE);
    					// Don't read it
    				}
    				else {
    					playlist = loader.toPlaylist(this); // May be cancelled
    					setStatus(PlaylistStatus.FRESH);
    					// Successful loads are also handed to AudioService's cache.
    					AudioService.cachePlaylist(playlist);
    				}
    			} else if (loader.hasFailed()) {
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
    
    private void setStatus(PlaylistStatus status) {
    	// Updates the field for this instance and commits to preferences for the static readers,
    	// so both always agree.
    	this.status = status;
        putStatus(STATUS, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
		// Save in preferences	
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
    }
	
    private void savePlaylist(Playlist playlist, String filename) {
    	// Rejects a null playlist or a null or empty filename. Those cases, like an IOException,
    	// fall through to ERROR_SAVING and an error broadcast. Only a completed write returns
    	// early with SAVED.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Wraps the playlist for writing and stores it in the field, so the main thread can
    		// reach it while the write runs.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader != null) {
        		try {
        			loader.write(this, filename);  // May be cancelled
    				setStatus(PlaylistStatus.SAVED);
        			
        			broadcastSaved(filename);
        			return;
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	private void broadcastSaved(String filename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		// The DEFAULT category is added so that receivers whose filters require it still match.
		intentBroadcast.addCategory(CATEGORY_DEFAULT);
    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);		
	}

	private void broadcastError(final String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(CATEGORY_DEFAULT);
		// The current status name tells receivers which operation failed, so callers set the
		// status first.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intentBroadcast);		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy
    	// with an earlier intent.
    	if (intent != null) {
        	final String action = intent.getAction();

        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			// Marking the loader CANCELLED lets an ongoing read, write or toPlaylist see
        			// the cancellation.
        			loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        		}
        		if (builder != null) {
        			builder.cancel();
        		}
        		stopSelf();
        	}
    	}
		// The intent is still queued by the superclass; when it reaches onHandleIntent, the CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	final String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action)) {
        		// Set first so that isLoadingOrExpanding reports true while the file is read.
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default maximum age is 86400000 ms, or one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            	// Checked after loadPlaylist returns. Any of the three cancel signals turns the
            	// result into CANCELLED_LOADING, even if a playlist was produced.
            	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))  {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
                	if (playlist != null) {
                		Intent intentBroadcast = new Intent();
                		intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                		intentBroadcast.addCategory(CATEGORY_DEFAULT);
                		// Stored before broadcasting, so a receiver that calls getCurrentPlaylist
                		// sees the new playlist.
                		currentPlaylist = playlist;
                    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(intentBroadcast);
            		}
            	}
            	else {
            		Intent intentBroadcast = new Intent();
            		intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		intentBroadcast.addCategory(CATEGORY_DEFAULT);
            		// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
            		// or ERROR_LOADING.
            		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(intentBroadcast);
            	}
                
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
        		// Expansion works on the playlist kept from the last load or set, not on data
        		// carried by the intent.
        		final Playlist playlist = currentPlaylist;
        		if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null); // no playlistId
                	return;
        		}
            	final String playlistId = playlist.id;
            	// All four ids default to 0 when absent. Since 0 is not a valid resource id,
            	// getStringArray throws Resources.NotFoundException, so callers must supply every
            	// id.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null here, which is not equal to "". So the flag can be
                // true, and savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            	}
            	else if (playlist != null) {
            		Resources res = getResources();
            		if (res != null) {
                		// Stored in the field so a cancel can call builder.cancel() during
                		// addTracks or build.
                		builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                		if (builder != null) {
                			String[] files = res.getStringArray(filesResId);
                			String[] titles = res.getStringArray(titlesResId);
                			String[] descriptions = res.getStringArray(descriptionsResId);
                			String[] trackTypes = res.getStringArray(trackTypesResId);
                			builder.description = playlist.description;
                			builder.imageUrl = playlist.imageUrl;
                			builder.author = playlist.author;
                			builder.itemClass = playlist.activityClassName;
                    		// The four arrays are passed together in the same order. The new
                    		// playlist keeps the id, title and metadata of the one being expanded.
                    		expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                		}
            		}
            	}
            	// Catches a cancel that arrived while tracks were being added or the playlist was
            	// being built.
            	if (builder != null && builder.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
                	return;
            	}
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// The cached copy in AudioService is replaced with the expanded playlist.
            		AudioService.updateCachedPlaylist(expandedPlaylist);
            		
            		if (expandedPlaylist != null) {
                		Intent intentBroadcast = new Intent();
                		intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		intentBroadcast.addCategory(CATEGORY_DEFAULT);
                		// The expanded playlist replaces the loaded one, so a later SAVE writes
                		// the expanded version.
                		currentPlaylist = expandedPlaylist;
            			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            			broadcastManager.sendBroadcast(intentBroadcast);
            		}
            		
            		if (saveAfterExpand) {
            			// Saving happens only after the expanded broadcast, so receivers get
            			// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
            			savePlaylist(expandedPlaylist, filename);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}

    		} else if (ACTION_SAVE.equals(action)) {
        		// Set here as well as inside savePlaylist, so the status reads SAVING from the
        		// moment the intent is picked up.
        		setStatus(PlaylistStatus.SAVING);
    			Playlist playlist = currentPlaylist;
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// If nothing has been loaded yet, the playlist is null and savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(playlist, filename);
    			
    		} else if (ACTION_CANCEL.equals(action)) {
        		// Handled in onStartCommand
    		}
    	}
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a write in progress is not
		// cancelled. The builder is still cancelled below.
		if (status != PlaylistStatus.SAVING) { // Don't interrupt saving
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
		}
		if (builder != null && (builder.isAdding() || builder.isBuilding())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
}
