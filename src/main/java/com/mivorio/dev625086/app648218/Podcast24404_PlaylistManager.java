/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through a PlaylistFile and checks its age, EXPAND rebuilds the current playlist from
 * string-array resources with a PlaylistBuilder, and SAVE writes the current playlist back out.
 * Every step goes through setStatus, which writes the status to shared preferences so that
 * getStatus, isLoading and the other static helpers can read it from other components. The
 * playlist that was last loaded or expanded is kept in a static field shared by all instances. A
 * CANCEL action, handled in onStartCommand on the main thread, flags the loader or builder that is
 * working at that moment.
 */
package com.mivorio.dev625086.app648218;

import static com.mivorio.dev625086.app648218.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24404_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file where setStatus stores the "STATUS" key and getStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast send whatever value it holds at that moment.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Kept as a field rather than a local so that onStartCommand and onDestroy can reach the
	 * object that is reading or writing and mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by the CANCEL action. onHandleIntent checks it after loading and
	 * before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Keep a reference to the currently loaded and expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	public Podcast24404_PlaylistManager() {
		super("Podcast24404_PlaylistManager");
	}
	
	
	/**
	 * Get an intent for loading the specified playlist file.
	 * 
	 * @param context
	 * @param filename
	 * @return The intent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// The action string must match the LOAD branch in onHandleIntent, or the intent is
		// ignored.
		final Intent loadIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.LOAD",
				null, context, Podcast24404_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check, because loadPlaylist compares ages only
		// when maxAgeMillis > 0. Without this extra, onHandleIntent would apply its one-day
		// default.
		loadIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	
	/**
	 * Load the playlist from the specified file.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return The playlist object, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null when the file is missing, unreadable or stale. It also returns null when
		// the loader ends cancelled or failed; a failed read sets ERROR_LOADING.
		Playlist p = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read matches neither branch, so the status stays LOADING and null is
				// returned. onHandleIntent then sees loader.isCancelled() and reports
				// CANCELLED_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Check that the playlist we loaded is "fresh"
					// enough ...
					final long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age 90000000 > 86400000 gives STALE and p stays null. A timestamp later than
					// now gives a negative age, which also counts as stale.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist is too old ...
						setStatus(STALE);
					}
					else {
						p = loader.toPlaylist(this);
						setStatus(FRESH);
						// Store the playlist in the audio service ...
						AudioService.cachePlaylist(p);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfe) {
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from write all end in
	 * ERROR_SAVING and an ERROR broadcast. Only a completed write sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean handled = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			
			// Replaces the loader field, so a CANCEL or onDestroy arriving during the write acts
			// on this writer.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null)
				return;

			try {
				loader.write(this, filename);
				setStatus(SAVED);
				broadcastSaved(filename);
				handled = true;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		if(!handled) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Get a reference to the current playlist
	 * @return The current playlist, or null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The field is static, so the value is shared by every instance and by callers outside the
	 * service. onHandleIntent also assigns it directly after a successful load or expand.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.";
	}
	
	/**
	 * Reads the playlist status from the
	 * shared preferences store. The returned status is the
	 * stored status of the PlaylistManager, not just the view
	 * that this instance has of the status.
	 * 
	 * @return The playlist status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		// Falls back to UNKNOWN when no status has been stored. valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				final String s = prefs.getString("STATUS", UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	/**
	 * Updates both the in-memory field, which feeds broadcast extras, and the shared preferences
	 * that the static readers use.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the worker
				// moves on. This blocking is done on the worker thread, since every setStatus call
				// comes from onHandleIntent or its helpers.
				prefsEditor.commit();
			}
		}
	}
	
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as loading here as well.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == SAVING || status == EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can rely on it being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If loading/expanding then cancel ...
		if(status != SAVING) {
			if(loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		if(expander != null && (expander.isBuilding() || expander.isAdding()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		if("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(LOADING);
			
			// An intent from buildLoadIntent carries 0 in the max-age extra, so the freshness
			// check is skipped for it.
			final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
			// Default maximum age is one day
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			Playlist p = null;
			// A missing or empty filename fails at once, without creating a loader.
			if(filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				p = loadPlaylist(filename, maxAgeMillis);

				// If cancelled then clean up
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if(p != null) {
						if(p != null) {
							// Broadcast a message to the activity with the new playlist data.
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist changes only when a load succeeds.
							currentPlaylist = p;
							loadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
		} else if("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(EXPANDING);
			// Expansion works only on the static current playlist, so an earlier LOAD must have
			// succeeded. Otherwise the ERROR broadcast carries neither a filename nor an id.
			Playlist orig = (currentPlaylist != null ? currentPlaylist : null);
			if(orig == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = (orig != null ? orig.id : null);
			// All four resource ids default to 0, so the sender must supply every one for the
			// getStringArray calls below to find a resource.
			final int filesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
			// An empty filename disables saving. A null filename still takes the flag from the
			// intent, and savePlaylist then reports ERROR_SAVING.
			boolean saveAgain = "".equals(filename) ? false :
				intent.getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// Now resolve any dynamic tracks.
			Playlist p = null;
			
			if(cancelled) {
				// Cancelling ...
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, orig != null ? orig.id : null);
			} else if (orig != null) {
				final Resources res = this.getResources();
				if(res != null) {
				///////////////////////////////////////////
				// Build the playlist.
				expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
				if(expander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					// Just copy identity over from current playlist ...
					expander.title = orig.title;
					expander.author = orig.author;
					expander.description = orig.description;
					expander.shuffleMode = orig.shuffleMode;
					// ... and the screen that shows its tracks.
					expander.itemClass = orig.activityClassName;
					p = expander.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
				}
			}
			
			// Handle cancellation (done in a different thread)
			if(expander != null && expander.isCancelled()) {
				// Cancelling ...
				setStatus(CANCELLED_EXPANDING);
				// The builder can be cancelled from onStartCommand while build() runs on the
				// worker, so cancellation is checked again after building.
				broadcastError(null, id);
			} else if(p != null) {
				// On success the status moves to EXPANDED, and then to SAVING and SAVED or
				// ERROR_SAVING if a save was requested.
				setStatus(EXPANDED);
				if(p != null) {
					AudioService.updateCachedPlaylist(p);
					// Broadcast a message to the activity with the expanded playlist.
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					expandedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// If the save flag is set, save again.
				if(saveAgain)
					savePlaylist(p, filename);
			} else {
				// Reached when nothing was built without a cancel, for example when getResources
				// returned null.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(SAVING);
			// Get the current playlist
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		}
	}
	
	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Runs on the main thread, so CANCEL can flag the loader and builder while onHandleIntent is
	 * still working on the worker thread. The CANCEL intent is still passed to super, so it is
	 * queued too and later reaches onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel any loading/expanding playlist ...
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is read from the field at call time, so callers set the failure status before
		// calling. The filename and id extras are added only when they are non-null.
		broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
