/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through local broadcasts. The intent
 * action picks the job. Load reads a playlist file and checks its age. Expand appends tracks from
 * string-array resources to the shared current playlist. Save writes the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in private shared preferences, so the
 * static query helpers can report progress without a service instance, and a cancel intent is
 * caught on arrival, ahead of queued work, to stop the active reader or builder.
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

public class Podcast24405_PlaylistManager extends IntentService {

	static final private String ACTION_PREFIX = "com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.";
	static final private String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	static final private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final private String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Results go out on the LocalBroadcastManager with CATEGORY_DEFAULT, and their extras are
	 * keyed by the EXTRA_ constants below.
	 */
	static final private String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final private String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final private String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final private String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final private String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	static final private String EXTRA_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.extra.";
	static final private String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name() of the status at the moment of the broadcast, so receivers can
	 * tell STALE from NOT_FOUND or a cancellation from a failure.
	 */
	static final private String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * This is ACTION_PREFIX without its trailing dot, so the preferences file is named
	 * "com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager".
	 */
	static final private String STATUS_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	static final private String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * The in-memory copy of the persisted status. broadcastError reads it, so it must be set
	 * before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with any code that calls
	 * getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	
	public Podcast24405_PlaylistManager() {
		super("Podcast24405_PlaylistManager");
	}

	/**
	 * Passing a max age of 0 turns off the staleness check in loadPlaylist. Without this extra the
	 * handler falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast24405_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	//0 means no maximum age
		return result;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// During a save the file writer is left running, so a write in progress is not marked
    	// cancelled. A reader, or a builder in any phase, is stopped.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isReading() || loader.isWriting())) {
	    		loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isAdding() || expander.isBuilding())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			//
    			// Load playlist
    			//
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
    			// 86400000 ms is 24 × 60 × 60 × 1000, one day.
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	//Default: one day
    			Playlist playlist = null;
    			
    			// A null or empty name skips reading entirely and reports ERROR_LOADING with an
    			// error broadcast.
    			if ((playlistFileName != null) && ! "".equals(playlistFileName)) {
    				playlist = loadPlaylist(playlistFileName, maxAge);
    				// The loader's and expander's own cancel flags are checked too, since
    				// onStartCommand may have flagged them while read was still running.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					//Cancelled while loading or while expanding
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					
    					broadcastError(playlistFileName, null);
    					
    					return;
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);

					return;
    			}
    			
    			// The current playlist is replaced before the broadcast is sent, so receivers that
    			// call getCurrentPlaylist see the newly loaded one.
    			if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				setCurrentPlaylist(playlist);
    				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			} else {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
    				// receivers why nothing was loaded.
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			//
    			// Expand current playlist
    			//
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			Playlist expandedPlaylist = null;
    			final Playlist playlist = Podcast24405_PlaylistManager.getCurrentPlaylist();;
    			Resources res = null;
    			String aLinkListId = null;
    			if (playlist != null) {
    				aLinkListId = playlist.id;
    				// Missing ids default to 0, but each id must name a string-array resource,
    				// because getStringArray throws Resources.NotFoundException otherwise.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving needs a non-empty filename and the flag set to true. savePlaylist
    				// also rejects a null name.
    				boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    				} else if (playlist != null) {
    					res = getResources();
    					if (res != null) {
    						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    						if (expander != null) {
    							String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes = res.getStringArray(trackTypesResId);

    							// The expander starts from the current playlist's tracks
    							// before the resource arrays are added.
    							for (int i = 0; i < playlist.size(); i++) {
    								expander.addItem(playlist.getItem(i));
    							}
    							// The playlist-level fields are copied so the built playlist keeps
    							// the original's link, description, author and item class.
    							expander.link = playlist.link;
    							expander.description = playlist.description;
    							expander.author = playlist.author;
    							expander.itemClass = playlist.activityClassName;
    							
    							// The four arrays from the resources are handed to addTracks
    							// together, after the existing items.
    							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    						}
    					}
    				}

    				if (expander != null && expander.isCancelled()) {
    					//Cancelled while expanding
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, aLinkListId);

    					return;
    				}
    				
    				if (expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// The audio service's cached copy is refreshed before receivers hear of
    					// the expansion.
    					AudioService.updateCachedPlaylist(expandedPlaylist);
    					if (expandedPlaylist != null) {
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						setCurrentPlaylist(expandedPlaylist);
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
    					}
						// Saving runs after the EXPANDED broadcast, so receivers get that event
						// first and then a SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, aLinkListId);
    				}
    			} else {
    				// With no current playlist there is no id to report, so the error broadcast
    				// carries neither a filename nor a playlist id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			//
    			// Save current playlist
    			//
    			setStatus(PlaylistStatus.SAVING);

    			// A null current playlist or a missing filename makes savePlaylist report
    			// ERROR_SAVING.
    			final Playlist playlist = Podcast24405_PlaylistManager.getCurrentPlaylist();;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
    		} else if (ACTION_CANCEL.equals(action)) { 
    			//
    			// Cancellation is handled in onStartCommand
    			//
    		}
    	}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues the cancel intent, and onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The field and the preference are always updated together, so in-service and static readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_PREF_KEY, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS_PREF_KEY)) {
			// The stored string must be the name of a PlaylistStatus constant, because valueOf
			// throws for any other value. A missing key yields UNKNOWN.
			result = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist aLinkList) {
		currentPlaylist = aLinkList;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
        	try {
        		// The time is taken before reading, so age is measured from the start of the read.
        		long now = System.currentTimeMillis();
				loader.read(this, filename);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long age = now - loader.timestamp;
	        		// Example with maxAge 86400000: a timestamp 90000000 ms before now gives an
	        		// age greater than maxAge, so the result is STALE and null is returned. A
	        		// timestamp in the future gives a negative age and is also stale.
	        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        			//Playlist too old
	        			setStatus(PlaylistStatus.STALE);
	        			return result;
	        		} else {
	        			result = loader.toPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.cachePlaylist(result);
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

        return result;
	}

	private void savePlaylist(Playlist aPlayList, String filename) {
		// Every rejected input and every failed write falls through to ERROR_SAVING and an error
		// broadcast carrying the filename.
		if (aPlayList != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced by a writer for this playlist, which is what lets
			// onDestroy recognise a write in progress.
			loader = new Playlist.PlaylistFile(aPlayList);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is reported here, so callers must call setStatus with the
		// outcome before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
}
