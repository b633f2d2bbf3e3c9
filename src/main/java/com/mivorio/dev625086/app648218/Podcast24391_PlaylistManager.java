/*
 * Loads, expands and saves a playlist as queued background work in an IntentService, and reports
 * each outcome through local broadcasts. Callers send an action intent (buildLoadIntent builds a
 * load request), and onHandleIntent passes it to loadPlaylist, to the builder-based expand path or
 * to savePlaylist, one request at a time on the worker thread. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static query helpers can read progress from
 * other components without a service instance. The loaded or expanded playlist is kept in a static
 * field and also pushed into AudioService's cache. A cancel request arrives through onStartCommand
 * on the main thread and flags the loader or builder that is running.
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

public class Podcast24391_PlaylistManager extends IntentService
{
	
    /**
     * Request actions that onHandleIntent dispatches on; CANCEL is also acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.action.CANCEL";
    
    // Intent actions that we broadcast
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.broadcast.ERROR";
	
    // Extras for Intents
    public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
    /**
     * Zero turns off the age check in loadPlaylist; a load intent without this extra gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays that are read with getStringArray and passed to addTracks in
     * files, titles, descriptions, track types order.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the PlaylistStatus name current when the broadcast was sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
    
    
    // Sends the local broadcasts
    private LocalBroadcastManager broadcastManager;
    
    // Worker thread stuff for loading and saving
    private volatile Playlist.PlaylistFile loader;

    // Worker thread stuff for expanding
    private volatile Playlist.PlaylistBuilder expander;
    
    // Set when a cancel request arrives
    private volatile boolean cancelled;
    
    // Playlist staticly available so that all of the components that need
    // access to it can get it.
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; setStatus also persists it. onDestroy reads this field,
     * and error and not-loaded broadcasts copy its name, so the status must be set before those
     * are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
	
	public Podcast24391_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast24391_PlaylistManager");
		
	}
	
	// Intent-building helpers
    static Intent buildLoadIntent(Context context, String filename)
    {
    	// Explicit intent aimed at this service; a max age of 0 means a load built here never ends
    	// as STALE.
    	Intent intent = new Intent(ACTION_LOAD,null,context,Podcast24391_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    
	
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		// The clock is read before the file, so read time does not count toward the playlist's
		// age.
		final long currentTimestamp = System.currentTimeMillis();

    	Playlist playlist = null;
    	// Kept in a field so onStartCommand and onDestroy can cancel the read while it runs.
    	loader = new Playlist.PlaylistFile();
	    try
	    {
	    	if (loader != null)
	    	{
				loader.read(this, filename);
	    		// A cancelled read that did not fail leaves the status at LOADING and returns
	    		// null; onHandleIntent then sees the cancel and reports it.
	    		if (!loader.isCancelled() && !loader.hasFailed())
	    		{
					final long age = currentTimestamp - loader.timestamp;
	    			// Example: maxAge 86,400,000 (one day) and a file stamped 25 hours ago gives
	    			// age 90,000,000, so STALE; a stamp in the future gives a negative age and is
	    			// also STALE.
	    			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// Only a fresh playlist reaches the audio service cache.
	    				AudioService.cachePlaylist(playlist);
	    			}
	    		}
	    		else if (loader.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	}
	    } 
	    catch (final FileNotFoundException e)
	    {
	    	// Caught before IOException because FileNotFoundException is its subclass.
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } 
	    catch (final IOException e)
	    {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    } 
	    
	    return playlist;
    }
    
      
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			// The stored string was written by setStatus with name(), so valueOf maps it back to
			// the same constant.
			theStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return theStatus;
    }
    
	public static String getPrefsName()
    {
    	return "com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager.";
    }
	
    /**
     * Lets other components replace the shared playlist that later EXPAND and SAVE requests read.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
    	currentPlaylist = newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
    	if (playlist != null && filename != null && !filename.equals(""))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing the loader lets a cancel reach the writer, though onDestroy leaves it
    		// alone while the status is SAVING.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader == null) return;
        	try
			{
				loader.write(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastSaved(filename);
        		return;
			}
			catch (IOException e)
			{
		    	e.printStackTrace();
			}
    	}
    	// Reached on rejected input or after an IOException from the write.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	// Persisting each change keeps readStatus in step with the in-memory status.
    	saveStatus("STATUS", newStatus);
    }
    
    private void broadcastSaved(String filename)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so a readStatus right after this returns sees the new value.
     */
    private void saveStatus(String name, PlaylistStatus newStatus)
    {
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24391.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
		    SharedPreferences.Editor editor = sharedPrefs.edit();
		    if (editor != null)
		    {
		    	editor.putString(name, newStatus.name());
		    	editor.commit();
		    }
		}
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status that explains the failure, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }
    
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Reads the persisted status, so any component can ask without holding a reference to the
     * service.
     */
    static boolean isExpanding (ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
    	PlaylistStatus theStatus = readStatus(contextWrapper);
    	return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
    	PlaylistStatus theStatus = readStatus(contextWrapper);
    	return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
    }
    
	@Override
    public void onCreate()
    {
    	
		super.onCreate();
    	// Created before any intent is handled, since every broadcast path uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// Stop any current load, unless a save is in progress
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
    	{
    		loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
    	}
    	// Stops an expansion that is still adding tracks or building.
    	if (expander != null && (expander.isAdding() || expander.isBuilding()))
    	{
    		expander.cancel();
    	}

		super.onDestroy();
    }

    
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded first so isLoadingOrExpanding reports true during the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age means one day (24*60*60*1000 = 86,400,000 ms).
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
		    		// Cancellation is checked before the result, so a playlist read during a
		    		// cancel is discarded rather than published.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		      			broadcastError(filename, null);
						return;
		    		}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on a successful load.
							currentPlaylist = playlist;
							intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentPlaylistLoaded);
						}
					}
					else
					{
						// A null result without a cancel leaves the status loadPlaylist set, such
						// as NOT_FOUND, STALE or ERROR_LOADING.
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static playlist so the rest of the step works on one
				// object.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
		    		final String playlistId = playlist.id;
		    		
		    		Resources resources = null;
		    		int filesResId = 0; // 0 means invalid
		    		int titlesResId = 0; // 0 means invalid
		    		int descriptionsResId = 0; // 0 means invalid
		    		int trackTypesResId = 0; // 0 means invalid
		    		String filename = ""; // "" means not set
		    		boolean saveAfterExpanding = false; // whether to save to the given filename after expanding
		    		// Each resource id defaults to 0 when its extra is absent.
		    		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A missing filename extra gives null, which passes the empty-string test;
		    		// savePlaylist then rejects it with ERROR_SAVING.
		    		saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    		Playlist newPlaylist = null;
		    		// A cancel that arrived before expansion started publishes nothing new.
		    		if (cancelled)
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		      			broadcastError(null, playlist.id);
		    		}
		    		else if (playlist != null)
		    		{
		    			resources = getResources();
		    			if (resources != null)
		    			{
		    				// Stored in the field so onStartCommand and onDestroy can cancel it
		    				// mid-build.
		    				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		    				if (expander != null)
		    				{
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			// The new playlist keeps the old title, description, image URL and
				    			// item class, and only the tracks come from resources.
				    			expander.title = playlist.title;
				    			expander.description = playlist.description;
				    			expander.imageUrl = playlist.imageUrl;
				    			expander.itemClass = playlist.activityClassName;
				    			newPlaylist = expander
				    						.addTracks(files, titles, descriptions, trackTypes)
				    						.build();
		    				}
		    			}
		    		}
		    		// Checked after building, so a build cancelled partway is never cached or
		    		// broadcast.
		    		if (expander != null && expander.isCancelled())
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		      			broadcastError(null, playlistId);
						return;
		    		}
		    		
					if (newPlaylist != null)
					{
						// Update the playlist to be service-wide
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// The cache is updated before currentPlaylist and the broadcast, so
			    		// receivers that ask the audio service see the new tracks.
			    		AudioService.updateCachedPlaylist(newPlaylist);
			    		if (newPlaylist != null)
			    		{
			    			Intent intentPlaylistExpanded = new Intent();
			    			intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
			    			intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = newPlaylist;
			    			intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    			broadcastManager.sendBroadcast(intentPlaylistExpanded);
			    		}
			    		if (saveAfterExpanding)
			    		{
			    			// Saving runs in the same worker call, so the expanded broadcast
			    			// always comes before the saved or error broadcast.
			    			savePlaylist(newPlaylist, filename);
			    		}
					}
					else
					{
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
					}
					return;
				}
				
	    		// No current playlist to expand.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and then moves to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
    	// Runs on the main thread when the intent arrives, while onHandleIntent may still be busy
    	// with an earlier request, so cancelling here reaches work that is already running.
    	if ( intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    	    	if (loader != null)
    	    	{
    	    		loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
    	    	}
    	    	if (expander != null)
    	    	{
    	    		expander.cancel();
    	    	}
    	    	stopSelf(); // don't leave a dangling service hanging around
    		}
    	}

		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where
		// that branch has nothing to do.
		return super.onStartCommand(intent, flags, startId);
    }

}
