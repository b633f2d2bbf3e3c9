/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which writes a
 * PlaylistStatus to a volatile field and to private SharedPreferences, so other components can
 * poll it with readStatus and the is-helpers. The loaded or expanded playlist sits in a static
 * field shared by all instances. Expand and save both read that field, so a load (or
 * setCurrentPlaylist) must supply a playlist before they have anything to work on. Cancel intents
 * are caught in onStartCommand on the main thread, which marks the in-flight file or builder as
 * cancelled while the worker is still busy.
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
 * An {@link android.app.IntentService} subclass for loading, saving, and
 * expanding playlists in a background thread. Results are reported through
 * local broadcasts, and the current status is kept in SharedPreferences.
 */
public class Podcast24420_PlaylistManager extends IntentService
{
	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it; broadcastError copies its name into error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned by the worker before building starts, so onStartCommand and onDestroy on the main
	 * thread can cancel a build in progress; volatile makes the new reference visible to them.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Replaced at the start of each load or save so that a cancel arriving mid-operation flags the
	 * file currently being read or written.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * True once a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast is sent through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions in Intents can be delivered to this IntentService
	 */
	private static final String ACTION_BASE = "com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


	/**
	 * Broadcasts are used to deliver results to the rest of the app.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Carries status.name(), so receivers can tell which outcome, such as STALE or NOT_FOUND,
	 * caused a not-loaded or error broadcast.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFIX = "com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager";
	/**
	 * Key under which saveStatus stores the status name and readStatus looks it up.
	 */
	private static final String STATUS = "STATUS";


	public Podcast24420_PlaylistManager()
	{
		super("Podcast24420_PlaylistManager");
	}

	/**
	 * Creates and returns an Intent for loading a playlist
	 * @param filename the filename for retrieving the playlist
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Podcast24420_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is. This
		// replaces the one-day default that onHandleIntent uses when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Loads a playlist synchronously in the current thread or returns null.
	 * @param filename the filename for retrieving the playlist
	 * @param maxAgeMillisecs maximum age of the stored playlist; 0 accepts any age
	 * @return the current playlist in the playlistFile or null.
	 */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMillisecs
	)
	{
		Playlist playlist = null;
		// Stored in the field rather than a local so that onStartCommand can mark this read as
		// cancelled while it runs.
		playlistFile = new Playlist.PlaylistFile();

		if(playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so time spent on the read itself does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled load returns null without touching the status, which stays at the
				// LOADING set by onHandleIntent; a failed one sets ERROR_LOADING.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Example: with maxAgeMillisecs 86,400,000 (one day) and a timestamp
					// 90,000,000 ms before now, age exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative age and is also treated as stale.
					long age = now - playlistFile.timestamp;
					// maxAgeMillisecs == 0 loads playlistFile whenever possible
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// Only the fresh path converts the file and hands the playlist to the
						// AudioService cache; the stale path returns before either happens.
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.cachePlaylist(playlist);
					}
				}
				else if(playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
		// Null covers the stale, not-found, failed and cancelled cases; the status written above
		// tells them apart.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored string that is not the name of
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted value rather than the field. They report whatever status
	 * was last committed, and that value stays as written after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the dotted name prefix of this service
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * The playlist lives in a static field, so it is shared by every instance and persists between
	 * service runs within the process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is written first for in-process readers, then the preference is committed, so
		// external callers see the change once this returns.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * @param filename the file to save to; null or empty reports an error
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null
			&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.write(this, filename);
				// Success returns here, so the error lines below run only after a failed
				// validation or an IOException from write.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is attached so that receivers can distinguish, for example,
		// CANCELLED_LOADING from ERROR_SAVING. Filename and playlist id are added only when they
		// are non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, which suits the worker thread and guarantees the
				// status is stored before the next step runs.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A read or write is flagged as cancelled only when the status is not SAVING, so a write
		// in progress while the status is SAVING is not marked cancelled on destroy.
		if(status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isReading() || playlistFile.isWriting()))
		{
			playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		if(playlistExpander != null
			&& (playlistExpander.isAdding() || playlistExpander.isBuilding()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String intentAction = intent.getAction();
			if(ACTION_LOAD.equals(intentAction))
			{
				// LOADING is stored before the extras are checked, so the is-helpers report the
				// request even when it fails validation straight away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24*60*60*1000 = 86,400,000 ms. Intents built by
				// loadIntent pass 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel sources turns the result into CANCELLED_LOADING via an
				// error broadcast, even if a playlist was loaded.
				if(!cancelled
					&& (playlistFile == null || !playlistFile.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())
					)
				{
					if(playlist != null)
					{
						// broadcast result
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the current one, which later expand and
							// save requests read.
							Podcast24420_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason the load returned null, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(intentAction))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Podcast24420_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// Each of these must be a string-array resource id; a missing extra yields 0.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int customsResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving is requested only when the flag is set and the filename is not empty.
					// A null filename with the flag set still yields true, and savePlaylist then
					// reports ERROR_SAVING.
					if("".equals(filename)
						|| !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = false;
					}
					else
					{
						saveAfterExpanding = true;
					}
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if(currentPlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The builder is stored in the field before tracks are added, so a
							// cancel arriving during addTracks or build can reach it.
							playlistExpander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.title
							);
							if(playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] customs = resources.getStringArray(customsResource);
								// The header fields are copied from the current playlist, so the
								// expanded playlist keeps its metadata; only the tracks come from
								// the four resource arrays.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.link = currentPlaylist.link;
								playlistExpander.itemClass = currentPlaylist.activityClassName;
								playlist = playlistExpander
								.addTracks(files, titles, descriptions, customs)
								.build();
							}
						}
					}
					// A cancellation during building takes precedence over any playlist that build
					// returned.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(playlist != null)
					{
						// EXPANDED is set and broadcast before the optional save, so receivers of
						// the expanded broadcast may then see the status change to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.updateCachedPlaylist(playlist);
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast24420_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// This branch runs when there is no current playlist, so no playlist id can be
					// attached.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(intentAction))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saving always writes the shared current playlist; the intent supplies only the
				// target filename.
				Playlist playlist = Podcast24420_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(intentAction))
			{
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy with an earlier request. The cancel intent itself still reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// The flag is never reset, so any load or expand handled later by this same
				// instance is reported as cancelled.
				cancelled = true;
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
