/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying a filename, playlist id or status
 * name. Every state change goes through setStatus, which also writes the status name to private
 * SharedPreferences so the static helpers can report progress to other components. Load and expand
 * results become the static currentPlaylist, which later expand and save intents read, so a
 * playlist must be loaded or set through setCurrentPlaylist first. Cancel intents are acted on in
 * onStartCommand, which flags the volatile loader and expander while the worker is still running.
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

public class Podcast24410_PlaylistManager
	extends IntentService
{
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last persisted status; onDestroy reads it to decide whether a file operation may
	 * be interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces and uses these objects.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_LOADED_PLAYLIST_AS = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_LOADED_PLAYLIST = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.action.CANCEL";
	
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager";
	
	private static final String PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = "com.mivorio.dev625086.app648218.Podcast24410.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_OFFLINE_DURATION_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";

	public Podcast24410_PlaylistManager()
	{
		super("Podcast24410_PlaylistManager");
	}

	/**
	 * A max offline duration of 0 turns off the age check in loadPlaylist, so a file of any age
	 * loads; without this extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,null,context,Podcast24410_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_OFFLINE_DURATION_MILLISECS,0L);
		return intent;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so the file write can finish; only a read or write started
		// by a load is marked cancelled.
		if (status!=PlaylistStatus.SAVING)
		{
			if (loader != null&&(loader.isReading()||loader.isWriting()))
				loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}

		if (expander != null&&(expander.isAdding()||expander.isBuilding()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxOfflineDuration = intent.getLongExtra(EXTRA_MAX_OFFLINE_DURATION_MILLISECS,86400000L);
				Playlist playlist = null;
				
				if(filename==null||"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else
				{
					playlist = loadPlaylist(filename,maxOfflineDuration);
					
					// Any of the three cancel flags turns the result into a CANCELLED_LOADING
					// error, even when a playlist was read successfully.
					if(!cancelled&&(loader==null||!loader.isCancelled())&&(expander==null||!expander.isCancelled()))
					{
						// A null playlist means loadPlaylist has already set the reason
						// (NOT_FOUND, STALE or ERROR_LOADING), and broadcastNotLoaded passes that
						// status name on.
						if(playlist!=null)
							broadcastLoaded(playlist,null,filename);
						else
							broadcastNotLoaded(filename);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
			} 
			else if (ACTION_EXPAND_LOADED_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if(loadedPlaylist!=null)
				{
					String loadedPlaylistId = loadedPlaylist.id;
					// All four ids must name string arrays, since 0 is not a valid resource id for
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test; savePlaylist then
					// rejects the null name and broadcasts ERROR_SAVING.
					final boolean saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)&&!"".equals(saveAsFilename);
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,loadedPlaylist.id);
					}
					else if(loadedPlaylist!=null)
					{
						Resources rsrcs = getResources();
						
						if(rsrcs!=null)
						{
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,loadedPlaylist.title);

							if(expander!=null)
							{
								final String[] files = rsrcs.getStringArray(filesResId);
								final String[] titles = rsrcs.getStringArray(titlesResId);
								final String[] descriptions = rsrcs.getStringArray(descsResId);
								final String[] trackTypes = rsrcs.getStringArray(trackTypesResId);

								// The builder starts from the id and name only, so the other
								// playlist fields are copied across.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.link = loadedPlaylist.link;
								expander.itemClass = loadedPlaylist.activityClassName;
								expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes)
																 .build();
							}
						}
					}

					
					// Checked before the success branch, so a cancel during addTracks or build
					// wins even if build returned a playlist.
					if(expander!=null&&expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,loadedPlaylistId);
					}
					else if(expandedPlaylist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist replaces the audio service's cached copy, and
						// broadcastExpanded makes it current; an optional save follows, so the
						// final status becomes SAVED or ERROR_SAVING instead of EXPANDED.
						AudioService.updateCachedPlaylist(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);

						if(saveExpandedPlaylist)
							savePlaylist(expandedPlaylist,saveAsFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} 
			else if (ACTION_SAVE_LOADED_PLAYLIST_AS.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist falls through to ERROR_SAVING and an
				// error broadcast.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			}
			else if (!ACTION_CANCEL.equals(action)) 
			{
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running job at once instead of waiting behind it.
		if(intent!=null&&ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;

			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The superclass queues every intent, including cancel ones, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status is committed synchronously, so readStatus in another component sees each change
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS",this.status);
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled; the status shows which,
	 * and a plain cancel leaves it at LOADING. Example: with a one-day limit of 86400000 ms and a
	 * file stamped 90000000 ms before now, age exceeds the limit, so the status becomes STALE and
	 * nothing is cached. A timestamp later than now gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxOfflineDuration)
	{
		Playlist playlist = null;
			
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.read(this,filename);
				
				if(!loader.isCancelled()&&!loader.hasFailed())
				{
					final long age = now - loader.timestamp;

					if (maxOfflineDuration > 0&&(age<0||age>maxOfflineDuration))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.cachePlaylist(playlist);
					}
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The new writer replaces loader so a cancel intent can reach it. Null or empty arguments and
	 * IOException all end in ERROR_SAVING with an error broadcast; only a completed write returns
	 * early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist!=null&&filename!=null&&!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			
			if(loader==null)
				return;

			try
			{
				loader.write(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	private void broadcastLoaded(Playlist loadedPlaylist, Playlist expandedPlaylist, String filename)
	{
		if(loadedPlaylist!=null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The one caller passes a null expanded playlist, so the loaded playlist becomes
			// current and its id is broadcast.
			currentPlaylist = loadedPlaylist = expandedPlaylist!=null?expandedPlaylist:loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME,filename);
			intent.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}				
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why nothing was loaded.
		intent.putExtra(EXTRA_STATUS,this.status.name());
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if(playlist!=null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,this.status.name());
		
		if(filename!=null)
			intent.putExtra(EXTRA_FILENAME,filename);

		if(playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);

		broadcaster.sendBroadcast(intent);		
	}

	/**
	 * Appends a dot to the base name; status is stored under the name without the dot.
	 */
	public static String getPrefsName()
	{
		return SHARED_PREFERENCES_NAME+".";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Gives UNKNOWN until the first setStatus call stores a value; the stored string is always an
	 * enum name written by putStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		
		if(prefs!=null&&prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		
		if(prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor!=null)
			{
				editor.putString(key,value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * This helper and the two below read the persisted status rather than the field, so any
	 * component with a ContextWrapper can ask without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other code install a playlist that later expand and save intents will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
