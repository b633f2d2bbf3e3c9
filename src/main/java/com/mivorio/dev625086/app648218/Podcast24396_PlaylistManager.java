/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on the
 * action. LOAD reads a file through Playlist.PlaylistFile and checks its age, EXPAND rebuilds the
 * static current playlist with tracks from resource string arrays, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus in a field and in shared preferences, so other
 * components can poll it through the static helpers. CANCEL is handled in onStartCommand by
 * flagging the service, file and builder, which the worker checks after each step returns.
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

public class Podcast24396_PlaylistManager extends IntentService
{
	private static final String PREFERENCES_NAME =
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager";
	private static final String LOAD_ACTION =
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION =
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION =
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.CANCEL";
	private static final String EXPAND_ACTION = 
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_LOADED_ACTION = 
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = 
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String NOT_LOADED_ACTION = 
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = 
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = 
		"com.mivorio.dev625086.app648218.Podcast24396.PlaylistManager.broadcast.ERROR";
	private static final String STATUS_KEY = "STATUS"; 
	private static final String FILENAME_EXTRA = 
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = 
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = 
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID_EXTRA = 
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_EXTRA = 
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS_EXTRA =
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic; it applies only
	 * when a load intent lacks the extra, and buildLoadIntent always supplies 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static so it outlives each service instance; successful load and expand broadcasts and
	 * setCurrentPlaylist write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; once set, cancelled stays true for the life of
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Last status set by this instance; broadcastError and broadcastNotLoaded copy its name into
	 * STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getPreferencesName()
	{
		// Ends with a dot: callers send it as the playlist manager prefix, and AudioService
		// appends "broadcast.PLAYLIST_LOADED" and the like to it.
		return PREFERENCES_NAME + ".";
	}

	public Podcast24396_PlaylistManager()
	{
		super("Podcast24396_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				// Set before the filename is checked so that isLoadingOrExpanding reports true at
				// once, even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
					DEFAULT_MAX_AGE_MILLISECS);
				// A null filename leads to an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel that lands during the
					// read wins even if a playlist came back.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// Covers stale, not-found and load-error results. If load failed inside
						// PlaylistFile, status is ERROR_LOADING here.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through expansion.
				Playlist current = currentPlaylist;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = current.id;
					Playlist expandedPlaylist = null;
					
					// Each id defaults to 0 when absent, and 0 is not a valid resource id, so
					// callers must pass all four arrays.
					final int filesResId = 
						intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId =
						intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId =
						intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId =
						intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String filename = 
						intent.getStringExtra(FILENAME_EXTRA);
					// Only an empty filename forces false; a null filename still reads the extra,
					// and savePlaylist later rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename)) ?
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) :
							false;
							
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while addTracks or build is running.
							playlistBuilder =
								new Playlist.PlaylistBuilder(current.id,
									current.title);
							if (playlistBuilder != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = 
									res.getStringArray(descriptionsResId);
								String[] trackTypesStrings = 
									res.getStringArray(trackTypesResId);
		
								// Header fields are copied from the current playlist, so only the
								// track list is new.
								playlistBuilder.author = current.author;
								playlistBuilder.imageUrl = current.imageUrl;
								playlistBuilder.description = current.description;
								playlistBuilder.link = current.link;
								// ... and the screen that shows its tracks.
								playlistBuilder.itemClass = current.activityClassName;
								
								expandedPlaylist = 
									playlistBuilder.addTracks(filenames, titles,
										descriptions, trackTypesStrings).build();
							}
						}
					}

					// A builder cancelled during addTracks or build reports CANCELLED_EXPANDING
					// even if build returned a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Order: the status becomes EXPANDED, AudioService's cached copy is
						// replaced, and the broadcast sets currentPlaylist; any save then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.updateCachedPlaylist(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever load, expand or setCurrentPlaylist last stored; if that is null,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here on the main thread because a queued intent would reach onHandleIntent
			// only after the current work finished; super still queues it, and onHandleIntent
			// ignores it.
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// This leads to onDestroy, which also cancels a file read or builder step that is
				// still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the file is left alone so that an in-progress write can finish.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && 
				(playlistFile.isReading() || playlistFile.isWriting()))
			{
				playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
		}
		
		if ((playlistBuilder != null) && 
			(playlistBuilder.isAdding() || playlistBuilder.isBuilding()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns null when the file is cancelled, has an error, is stale or is missing. Each of
	 * these sets a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{		  
			try
			{
				long currentTime = System.currentTimeMillis();
				playlistFile.read(this, filename);

				// read can return normally after a cancel or a failure, so the file's own state
				// decides the outcome.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING :
						PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: timestamp 1000 and now 5000 give age 4000; with maxAge 3600 the
					// file is STALE. A negative age, from a timestamp in the future, is stale too,
					// and maxAge of 0 or less skips the check.
					long age = currentTime - playlistFile.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.cachePlaylist(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so Java requires this catch to come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				 e.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field points onDestroy's cancel check at this write.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads from preferences rather than the field, so any context sees the last status any
	 * instance committed; valueOf throws IllegalArgumentException for a stored name that matches
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFERENCES_NAME, 0);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			status =
				PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so the new status is persisted before the broadcast that
	 * usually follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist()
	{
	  return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any readable file loads.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context,
			Podcast24396_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		
		return intent;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = 
			getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can use the status to tell why nothing was loaded.
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Null arguments leave their extras out, so receivers must check whether each one is present.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// As with loading, the static playlist is updated before the broadcast goes out.
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sent only after write returns without IOException and the status is SAVED.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
