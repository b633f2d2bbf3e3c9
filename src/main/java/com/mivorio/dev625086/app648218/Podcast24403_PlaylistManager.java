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
 * Manages the loading, expanding and saving of playlists
 * <p>You can control the action of the PlaylistManager by using normal Android Intents.</p>
 *
 * <p>In particular the PlaylistManager can broadcast the following Intents:</p>
 * <ol>
 *   <li>{@link #ACTION_PLAYLIST_LOADED}: this is sent after loading a new playlist</li>
 *   <li>{@link #ACTION_PLAYLIST_EXPANDED}: this is sent after a playlist is expanded</li>
 *   <li>{@link #ACTION_PLAYLIST_SAVED}: this is sent after a playlist is saved</li>
 *   <li>{@link #ACTION_PLAYLIST_NOT_LOADED}: this is sent if the requested playlist fails to load</li>
 *   <li>{@link #ACTION_ERROR}: this is sent if there is an error or a cancellation while loading, expanding or saving</li>
 * </ol>
 */
public class Podcast24403_PlaylistManager extends IntentService {
    // Object that can load and save playlists
    private volatile Playlist.PlaylistFile loader;
    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread. These fields are volatile so a cancel made there is seen by the running work.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance: IntentService stops itself once its queue is
     * empty, but the playlist stays while the process lives.
     */
    private static Playlist currentPlaylist;  // the most recently built/loaded playlist

    // Actions supported by this intent service:
    private static final String ACTION_PREFIX =
            "com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts that are sent by the manager
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras carried by the intents and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Extras for expanding playlists
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Prefs names
    private static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Gets the prefix used for playlist manager intents
     * @return the prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates a new playlist manager
     */
    public Podcast24403_PlaylistManager() {
        super("Podcast24403_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist
     * @param context Calling context
     * @param filename Name of the file to load
     * @return A new intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null, context, Podcast24403_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
        // to a one day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);    // load regardless of age
        return intent;
    }

    /**
     * Loads a playlist if it is not stale
     *
     * @param filename Name of the file to load
     * @param maxAgeMillis Max age of the saved playlist, 0 for no limit
     * @return A playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Create a loader for the saved playlist
        loader = new Playlist.PlaylistFile();
        if(null != loader) {
            try {
                // Taken before the load, so the time the load itself takes does not count towards
                // the age.
                long now = System.currentTimeMillis();

                // Do the load
                loader.read(this, filename);

                // If the load was cancelled or finished, we are done
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                // If we are expecting a version less than 'maxAgeMillis' old and the one we loaded is
                // older, mark it as stale and return nothing
                long age = now - loader.timestamp;
                // With maxAgeMillis 86400000 (one day), a file saved 25 hours ago has age 90000000
                // and is STALE. A negative age means savedAt lies after now, which is also treated
                // as stale. A limit of 0 skips the check entirely.
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Load playlist
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.cachePlaylist(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException because FileNotFoundException is a
                // subclass. A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /***
     * Reads the status of the playlist cache from the shared preferences
     * @param context Caller
     * @return PlaylistStatus.UNKNOWN if not found otherwise the previously saved state
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Try to recover cache status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status lives in shared preferences so the static is* queries can read it from any
        // ContextWrapper without reaching this service instance.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(null != prefs) {
            if(prefs.contains(PREF_STATUS)) {
                // Stored values are enum names, so renaming a PlaylistStatus constant makes
                // valueOf throw for a value saved earlier.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Set the current playlist
     * @param pl The playlist
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Write to a file
        if (null != playlist && null != filename && !"".equals(filename)) {
            // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
            // plus an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(null != loader) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below, which every other route reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Every status change updates both the field and the preferences, so broadcasts and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String prefname,PlaylistStatus status) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(null != prefs) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(prefname, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so callers must call setStatus before
        // broadcastError.
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if(null != filename)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(null != id)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Get the current playlist
     * <p>This is updated by loading or expanding a playlist.</p>
     * @return The current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /***
     * Are we currently expanding the playlist
     * @param context Caller
     * @return true if expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /***
     * Are we currently loading or expanding the playlist
     * @param context Caller
     * @return true if loading or expansion is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /***
     * Are we currently saving or expanding the playlist
     * @param context Caller
     * @return true if saving or expansion is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so an ongoing save is allowed to
        // run on when the service is destroyed.
        if(status != PlaylistStatus.SAVING && null != loader && (loader.isReading() || loader.isWriting())) {
            // cancel the load or save
            loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }
        if(null != expander && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to a max age of one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if(null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any source wins over a playlist that finished loading, and the
                    // result is then discarded.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, and before
                            // the broadcast, so receivers calling getCurrentPlaylist get the new
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist (for example STALE or NOT_FOUND) tells
                        // receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from currentPlaylist. If no playlist has been loaded or
                // set, it ends in ERROR_EXPANDING with no id.
                Playlist original = currentPlaylist;
                if(null != original) {
                    String id = original.id;
                    // Callers must supply all four string array resource ids. A missing extra
                    // reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean mustSave = ! "".equals(saveToFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,original.id);
                    } else {
                        if (null != original) {
                            Resources res = getResources();
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while it builds.
                            if (null != res && null != (expander = new Playlist.PlaylistBuilder(original.id, original.title))) {
                                String[] mediaFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Metadata not held in the resource arrays is copied over from the
                                // original playlist.
                                expander.link = original.link;
                                expander.author = original.author;
                                expander.imageUrl = original.imageUrl;
                                expander.itemClass = original.activityClassName;
                                playlist = expander.addTracks(mediaFiles, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel takes priority even if build returned a playlist.
                    if (null != expander && expander.isCancelled() ){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                    } else if(null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.updateCachedPlaylist(playlist);

                        if (null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist see the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens after the expanded broadcast, so status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if(mustSave) {
                            savePlaylist(playlist,saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);

            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so a cancel reaches work already
            // running instead of waiting in the queue behind it.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // If loading or saving, cancel it
                if(null != loader) {
                    loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }

                // If expanding the playlist, cancel the expansion
                if(null != expander) {
                    expander.cancel();
                }

                // Stopping triggers onDestroy, which repeats the cancellation for a loader or
                // expander that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
