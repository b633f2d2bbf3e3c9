/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. onHandleIntent
 * picks the job from the intent action (the shared prefix plus LOAD, EXPAND or SAVE) and records
 * each step through setStatus, which updates the field and a SharedPreferences entry. It then
 * reports the outcome with local broadcasts. The static currentPlaylist holds the result of a load
 * or expand and is the input to expand and save, so those two act on whatever an earlier LOAD or
 * setCurrentPlaylist left there. CANCEL is handled in onStartCommand on the main thread, which
 * marks the running loader or builder through the volatile fields.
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

public class Podcast24395_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is written by a successful LOAD or
	 * EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcastError copies
	 * it into the STATUS extra, so every path sets the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the file operation in progress as
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true here, so once CANCEL arrives every later LOAD or EXPAND on this
	 * instance ends as cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; all results go out through it as in-process broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Podcast24395_PlaylistManager() { super("Podcast24395_PlaylistManager"); }
	
	/**
	 * Every action and broadcast name is built from this prefix, e.g. prefix + "action.LOAD"; the
	 * extra keys use a different fixed string.
	 */
	public static String getPrefixString(){
		return "com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.";
	}

	/**
	 * Sets MAX_AGE_MILLISECS to 0, which switches off the age check in loadPlaylist, unlike the
	 * 24-hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context contextWrapper, String filename) {
        Intent intent = new Intent(getPrefixString() + "action.LOAD",
                null, contextWrapper, Podcast24395_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * load without an exception leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist out = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null){
			try {
	    		// The time is taken before the read, so age is measured from the start of the
	    		// load.
	    		long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())){
					long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms old, age
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative age and is also stale.
					if ((maxAgeMilliSecs > 0L) && ((age < 0) || (age > maxAgeMilliSecs))){
						out = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						out = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// A fresh playlist goes to AudioService as well as back to the caller.
						AudioService.cachePlaylist(out);
					}
				} else if (playlistLoader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return out;
	}

	/**
	 * Reads the persisted status, so other components can poll progress without binding to the
	 * service; returns UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus out = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager",Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))){
			out = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
        return out;
    }

	/**
	 * Lets callers provide the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist value) {
	    currentPlaylist = value;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))){
			setStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				boolean success = false;
	            try {
	                playlistLoader.write(this, filename);
	                success = true;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
			    if (success){
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
						// Returning here keeps the success path from reaching the error status and
						// broadcast below.
						return;
			    }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
	    status = value;
		// The status is persisted on every change so readStatus reflects it outside this instance.
		saveStatusPref("STATUS", value);
    }

	private void broadcastPlaylistSaved(String filename) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(getPrefixString() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null){
				prefEditor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the job moves
				// on.
				prefEditor.commit();
			}
		}
    }

	/**
	 * The STATUS extra comes from the field; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefixString() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
		if (filename != null){
			broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null){
			broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus current = readStatus(contextWrapper);
	    // EXPANDING counts as loading here and also as saving in isSaving, so both report true
	    // during an expand.
	    return ((current == PlaylistStatus.LOADING) ||
                (current == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus current = readStatus(contextWrapper);
	    return ((current == PlaylistStatus.SAVING) ||
                (current == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a read is marked cancelled, and the builder is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING){
			if (playlistLoader != null){
				if (playlistLoader.isReading() || playlistLoader.isWriting()){
					playlistLoader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null){
			if (playlistExpander.isAdding() || playlistExpander.isBuilding()){
				playlistExpander.cancel();
			}
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefixString() + "action.LOAD").equals(action)) {
				// LOADING is recorded before the filename check, so even an invalid request passes
				// through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
				// The default is 24 h = 86,400,000 ms; the cast to long happens before the
				// multiplication.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24 * 60 * 60 * 1000);
				if ((filename == null) || ("".equals(filename))){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist parsed = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load and wins over its result, so a parsed
					// playlist is dropped if any cancel flag is set.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
							((playlistExpander != null) && playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (parsed != null){
							if (parsed != null){
							    Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(getPrefixString() + "broadcast.PLAYLIST_LOADED");
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist already see the new playlist.
								currentPlaylist = parsed;
	                            broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", parsed.id);
	                            broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
						    // The STATUS extra tells receivers why nothing was loaded, for example
						    // STALE, NOT_FOUND or ERROR_LOADING.
						    Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefixString() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((getPrefixString() + "action.EXPAND").equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local variable so the whole expansion works on one playlist even if
				// the static field changes meanwhile.
				Playlist playlist = currentPlaylist;
				Playlist returnList = null;
				if (playlist != null){
					String playlist_id = playlist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename other than ""; a null filename
					// passes this test, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpand = ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field before building so a CANCEL arriving mid-build can
							// reach it.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the id, title and metadata of the current
								// one and gets tracks from the four resource arrays.
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.link = playlist.link;
								// The screen that shows its tracks goes with it (AudioService needs it).
								builder.itemClass = playlist.activityClassName;
								returnList = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build wins over any list the builder returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (returnList != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						AudioService.updateCachedPlaylist(returnList);
						playlist = returnList;
						if (playlist != null) {
						    Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefixString() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the current playlist before receivers are
							// notified.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							// The save runs inside the same job, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
		            // With no current playlist there is nothing to expand, and the error broadcast
		            // carries neither filename nor id.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
				}
			} else if ((getPrefixString() + "action.SAVE").equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
			    // Saves whatever currentPlaylist holds at this point, set by an earlier load,
			    // expand or setCurrentPlaylist.
			    savePlaylist(currentPlaylist, filename);
			} else if ((getPrefixString() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, as soon as the service is started with it;
		// in onHandleIntent it would only be seen after the queued jobs ahead of it had finished.
		if ((intent != null) && (getPrefixString() + "action.CANCEL").equals(intent.getAction())){
			cancelled = true;
			if (playlistLoader != null){
				playlistLoader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
			}
			if (playlistExpander != null){
				playlistExpander.cancel();
			}
			Podcast24395_PlaylistManager.this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
