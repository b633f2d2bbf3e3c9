/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist into a full track list from string-array resources, and saves a playlist to a
 * file. Each step records its progress through setStatus, which keeps the status in a volatile
 * field and also commits it to private SharedPreferences, so other components can query it through
 * readStatus and the is helpers without binding to the service. Results go out as local
 * broadcasts. A loaded or expanded playlist becomes the static currentPlaylist that later EXPAND
 * and SAVE requests work on, so a load, an expand or setCurrentPlaylist must set it first. A
 * CANCEL intent is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks after each step.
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

public class Podcast24416_PlaylistManager extends IntentService
{
	// Actions that may be passed to this service.
	private static final String ACTION_PREFIX =
		getPackagePrefix() + "action.";
	/**
	 * Each action is the package prefix plus "action." and a verb, and onHandleIntent matches the
	 * incoming action against these with equals.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras that may be passed to this service.
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev625086.app648218.PlaylistManager.extra.";

	// The name of the file to work with.
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// The ID of a playlist.
	static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	// Whether or not to save the playlist after expanding it.
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
		"SAVE_AFTER_EXPANDING";

	// The maximum age of a loaded file.  Older files count as stale.
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
		"MAX_AGE_MILLISECS";

	// The ID of the resource for an array of file names.
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
		"FILES_RES_ID";

	// The ID of the resource for an array of titles.
	static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	// The ID of the resource for an array of descriptions.
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
		"DESCRIPTIONS_RES_ID";

	// The ID of the resource for an array of track types.
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
		"TRACK_TYPES_RES_ID";

	// Broadcasts that may be sent from this service.
	private static final String BROADCAST_PREFIX =
		getPackagePrefix() + "broadcast.";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this app's process see
	 * them; the error and not-loaded broadcasts carry the status name in EXTRA_STATUS so receivers
	 * can tell why.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX +
		"ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** A value indicating the status of our work. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** The playlist we're working on. */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/** The file containing the playlist we're working on. */
	private volatile Playlist.PlaylistFile playlistFile;
	/** The object used to expand tracks for the playlist we're expanding. */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Assigned in onCreate; every broadcast method uses it, so none may run before onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Builds a LOAD intent that targets this service explicitly; its max age of 0 overrides the
	 * one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent i = new Intent(ACTION_LOAD, null, context,
			Podcast24416_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Accept a file of any age.
		return i;
	}

	/**
	 * Load a playlist from the specified file.
	 * @param fileName The name of the file to load.
	 * @param maxAgeMillis The maximum age we'll accept for the file,
	 * in milliseconds, or 0 or less to accept a file of any age.
	 * @return A playlist based on the named file, or null if we couldn't load
	 * the file or the file was too old.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMillis)
	{
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so a slow read does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				// A cancelled load returns null and leaves the status as it was, normally
				// LOADING; a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long ageMillis = now - playlistFile.timestamp;
					// Example with maxAgeMillis 86400000: a file stamped 90000000 ms ago gives
					// ageMillis 90000000 and is STALE, and a timestamp later than now gives a
					// negative age, also STALE; with maxAgeMillis 0 neither check applies.
					if (maxAgeMillis > 0L &&
						(ageMillis < 0L || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a file that passes the age check becomes a Playlist and is cached
						// in AudioService; a stale one leaves result null, so the caller
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.cachePlaylist(result);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before the wider IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status last committed by saveStatus from the same preferences file and returns
	 * UNKNOWN when nothing is stored yet; it needs only a context, so it works whether or not the
	 * service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			"com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string is an enum name written by saveStatus, which valueOf turns back
			// into the constant.
			result = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns a constant literal, which is why the static field initializers above can call it.
	 */
	public static String getPackagePrefix()
	{
		return "com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager.";
	}

	/**
	 * Sets the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * IntentService needs a name for its worker thread, passed to super.
	 */
	public Podcast24416_PlaylistManager()
	{
		super("Podcast24416_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get the broadcast manager for broadcasting our various results.
		broadcastManager =
			android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marking the file CANCELLED stops a read or write in progress, but this is skipped while the
	 * status is SAVING, so a save keeps running.
	 */
	@Override
	public void onDestroy()
	{
		// Shut down the playlist file if it's busy, unless we're saving.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isReading() || playlistFile.isWriting()))
		{
			playlistFile.state =
				Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		// Shut down the expander.
		if (playlistExpander != null && (playlistExpander.isAdding() ||
			playlistExpander.isBuilding()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so a SAVE queued
	 * after an EXPAND sees the playlist the expand produced.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to one day; createLoadIntent always sends 0
				// instead.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L); // One day.
				// A null or empty name fails at once with ERROR_LOADING, without touching any
				// file.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist loadedPlaylist =
						loadPlaylist(fileName, maxAgeMillis);
					// Any of the three cancel signals (the flag, a cancelled file or a cancelled
					// expander) turns the outcome into CANCELLED_LOADING, even when a playlist was
					// read.
					if (!cancelled && (playlistFile == null ||
						!playlistFile.isCancelled()) &&
						(playlistExpander == null ||
						!playlistExpander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							broadcastPlaylistLoaded(fileName, loadedPlaylist);
						}
						else
						{
							broadcastPlaylistNotLoaded(fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so later changes to the static field do not affect this
				// expansion.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept for the error broadcasts below, which identify the playlist by its ID.
					final String errorPlaylistID = originalPlaylist.id;
					// All four IDs must name string arrays; Resources.getStringArray throws
					// Resources.NotFoundException for an ID it cannot find, such as the default 0.
					final int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Used only when EXTRA_SAVE_AFTER_EXPANDING is true, as the name under which
					// the expanded playlist is saved.
					final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// Save only if asked to and the file name isn't empty.
					final boolean reallySave = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips building entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else
					{
						final Resources r = getResources();
						if (r != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(
								originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] fileNames =
									r.getStringArray(filesResID);
								final String[] titles =
									r.getStringArray(titlesResID);
								final String[] descriptions =
									r.getStringArray(descriptionsResID);
								final String[] trackTypes =
									r.getStringArray(trackTypesResID);
								// The builder starts from the original's ID and title and copies
								// its source, description, activity class name and image URL
								// before the tracks are added.
								final Playlist.PlaylistBuilder expander =
									playlistExpander;
								expander.source = originalPlaylist.source;
								expander.description =
									originalPlaylist.description;
								expander.itemClass = originalPlaylist.activityClassName;
								expander.imageUrl = originalPlaylist.imageUrl;
								expandedPlaylist =
									expander.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a build cancelled midway reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null &&
						playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and listeners both receive the expanded playlist.
						AudioService.updateCachedPlaylist(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save runs only after the EXPANDED broadcast, so listeners hear of
						// the new playlist before it is written; savePlaylist then moves the
						// status to SAVING and on to SAVED or ERROR_SAVING.
						if (reallySave)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING if there is no playlist or no file name.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * A successful write returns early after broadcasting PLAYLIST_SAVED; a missing playlist or
	 * name, or a write that throws, falls through to the error lines at the end.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every change is committed to preferences right away, so readStatus in other components sees
	 * each step, for example LOADING and then FRESH.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistLoaded(final String fileName,
		final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes the shared current playlist before listeners are told,
			// so a receiver that calls getCurrentPlaylist gets it.
			Podcast24416_PlaylistManager.currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, fileName);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Here the status is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Podcast24416_PlaylistManager.currentPlaylist = expandedPlaylist;
			i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Either identifier may be null, and only the non-null ones are added; loads pass a file name,
	 * expansions pass a playlist ID.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			i.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev625086.app648218.Podcast24416.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step starts.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so any component with a context
	 * can use them.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = Podcast24416_PlaylistManager.readStatus(
			context);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = Podcast24416_PlaylistManager.readStatus(
			context);
		result = status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = Podcast24416_PlaylistManager.readStatus(
			context);
		result = status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is why CANCEL can
	 * interrupt work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state =
						Playlist.PlaylistFile.CacheState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to IntentService and queued; the queued
		// CANCEL does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
