/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file and
 * check its age, expand intents build a fuller playlist from string-array resources and can then
 * save it, and save intents write the current playlist to a named file. Each step records progress
 * through setStatus, which stores the status in a field and in shared preferences so other
 * components can poll it with readStatus and the isLoading, isExpanding and isSaving helpers.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field shared through getCurrentPlaylist. Cancel intents are handled in onStartCommand, which
 * marks the active loader and expander cancelled.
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

public class Podcast24418_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Extra keys use a prefix that differs from ACTION_PREFIX, so receivers must use these
	 * constants rather than build keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Broadcast actions extend the action prefix, and each broadcast also carries the DEFAULT
	 * category, so receivers filter on these full strings.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Name of the shared-preferences file that holds the last status under KEY_STATUS.
	 */
	private static final String STATUS_PREFIX = "com.mivorio.dev625086.app648218.Podcast24418.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written by a cancel intent in onStartCommand and read by the worker thread in
	 * onHandleIntent; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts report its name and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent file reader or writer, kept so a cancel or onDestroy can mark it cancelled
	 * mid-read or mid-write.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set in onCreate, so broadcasts can only be sent once the service exists.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	 
	 
	static void setCurrentPlaylist(Playlist playlistIn)
	{
		currentPlaylist = playlistIn;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

  
	public Podcast24418_PlaylistManager() {
		super("Podcast24418_PlaylistManager");
	}

	
	/**
	 * Sets a max age of zero, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra falls back to one day, 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a starting status, does
	 * its work, then broadcasts a result or an error that carries the filename or playlist id it
	 * knows.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(this.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The playlist becomes current before the broadcast, so a receiver
							// calling getCurrentPlaylist sees it.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}
					else {
						// Reached for NOT_FOUND, STALE or ERROR_LOADING; the status name lets
						// receivers tell these apart.
						final Intent intent2 = new Intent();
						intent2.setAction(this.BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory("android.intent.category.DEFAULT");
						intent2.putExtra(EXTRA_STATUS, this.status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(intent2);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion acts on the current playlist, so a load or setCurrentPlaylist must
				// come first; otherwise ERROR_EXPANDING is broadcast with no ids.
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {		
					Playlist expandedPlaylist = null;
					final String id = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, and is then rejected
					// inside savePlaylist with ERROR_SAVING.
					final boolean save = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder takes the original id and title, and the lines below
							// copy the remaining fields, so the expanded playlist keeps the same
							// id.
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// carry the playlist's own details over to the expanded copy
								this.expander.description = playlistToExpand.description;
								this.expander.imageUrl = playlistToExpand.imageUrl;
								this.expander.author = playlistToExpand.author;
								this.expander.link = playlistToExpand.link;
								this.expander.itemClass = playlistToExpand.activityClassName;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is caught only here, after
					// the work, and is reported with the id captured before expansion.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.updateCachedPlaylist(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastintent = new Intent();
							broadcastintent.setAction(this.BROADCAST_PLAYLIST_EXPANDED);
							broadcastintent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							broadcastintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastintent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	
	/**
	 * Serves both SAVE and expand-then-save. It writes through a new PlaylistFile stored in loader
	 * so a cancel can reach it, then broadcasts PLAYLIST_SAVED with the filename, or an error.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((pl == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistFile(pl);
		if (this.loader == null) {
			return;
		}
		try
		{
			this.loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, with the
	 * reason left in status. A cancelled read sets no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try
			{
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.loader.read(this, filename);
				if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// a positive maxAge rejects files older than that, or dated in the future
				long d2 = now - this.loader.timestamp;
				if ((maxAge > 0L) && ((d2 < 0L) || (d2 > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.cachePlaylist(playlist);
				return playlist;
			}
			catch (FileNotFoundException localFileNotFoundException)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Each status change goes to the field and, through saveStatus, to shared preferences, so
	 * other components can read it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when no status is stored. The stored string is parsed with valueOf, so it
	 * must match a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFIX, 0);
		if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
			retval = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	
	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows
	 * setStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFIX, 0);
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

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Unless a save is under way, a loader that is still reading or writing is marked cancelled. A
	 * builder that is still adding or building is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
				this.loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
		}
		if ((this.expander != null) && ((this.expander.isAdding()) || (this.expander.isBuilding()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker. The intent still goes to super, so it is also queued and reaches
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each error broadcast carries the current status name; filename and playlist id are added
	 * only when they are not null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(this.BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(this.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here; isSaving below also counts it, since an expand request can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
}
