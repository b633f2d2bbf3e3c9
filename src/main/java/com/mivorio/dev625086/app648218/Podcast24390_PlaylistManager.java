/*
 * An IntentService that loads a playlist from a file, adds tracks to the current playlist from
 * string-array resources ("expanding" it), and saves it. Queued intents are handled one at a time
 * on a worker thread. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so static helpers such as isLoadingOrExpanding can check progress from other
 * components. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. The static current playlist links the steps, so a load or
 * setCurrentPlaylist must come before an expand or save has anything to work on, and a cancel
 * intent is intercepted in onStartCommand.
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

public class Podcast24390_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand compare intent actions against these; createLoadIntent
     * builds the load intent.
     */
    private static final java.lang.String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.CANCEL";
    private static final java.lang.String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.EXPAND";
    private static final java.lang.String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.LOAD";
    private static final java.lang.String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.action.SAVE";
    /**
     * These broadcast actions are sent through LocalBroadcastManager with the DEFAULT category, so
     * only receivers registered in this process for the matching action see them.
     */
    private static final java.lang.String BROADCAST_ACTION_ERROR = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.ERROR";
    private static final java.lang.String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final java.lang.String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final java.lang.String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final java.lang.String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every resource-id extra is read with a default of 0, so an expand intent needs all four ids
     * to name real string arrays.
     */
    private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final java.lang.String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
    private static final java.lang.String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    private static final java.lang.String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final java.lang.String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
    private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final java.lang.String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
    private static final java.lang.String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 86400000 ms is 24 hours. handleLoad uses it when the intent has no max-age extra.
     */
    public static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;
    private static final java.lang.String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager";
    /**
     * getKeyPrefix returns this; the status itself is stored under the bare key PREFS_STATUS in
     * the PREFS_NAME file.
     */
    private static final java.lang.String PREFS_PREFIX = "com.mivorio.dev625086.app648218.Podcast24390.PlaylistManager.";
    private static final java.lang.String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared through getCurrentPlaylist
     * and setCurrentPlaylist. handleLoad and handleExpand replace it when they succeed.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while the
     * worker thread reads them. Nothing in this class resets cancelled, so once it is set it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile Playlist.PlaylistFile playlistStore = null;
    /**
     * UNKNOWN only in memory; the persisted status keeps whatever value was last committed,
     * possibly by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast24390_PlaylistManager() {
        super("Podcast24390_PlaylistManager");
    }

    /**
     * The preference is written with commit, so getStatus called from another component sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatusPref(PREFS_STATUS, playlistStatus);
    }

    /**
     * Returns the playlist or null, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * read leaves the status at LOADING for handleLoad to resolve. For example, with maxAge
     * 86400000 and a file written 25 hours ago, age is 90000000, so the result is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        // The store is put in the field before reading so that a cancel arriving mid-read can mark
        // it CANCELLED.
        this.playlistStore = new Playlist.PlaylistFile();
        if (this.playlistStore != null) {
            try {
                // The time is taken before the read, so the age reflects when loading began, not
                // how long reading took.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.read(this, fileName);
                // A failed read is marked ERROR_LOADING here; handleLoad checks the store's
                // cancelled flag and decides what to report.
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    if (this.playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive max age rejects files older than it (or dated in the future).
                long age = currentTimeMillis - this.playlistStore.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // On success the playlist is also handed to AudioService's cache before it is
                // returned.
                playlist = this.playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.cachePlaylist(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch branches reach here, and the method then returns null.
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, with
     * a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the store alone, so destroying the service
        // does not mark a running write as cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field makes this writer the store that onStartCommand marks CANCELLED if a
        // cancel arrives.
        this.playlistStore = new Playlist.PlaylistFile(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, with 0 (MODE_PRIVATE) as the mode, and returns UNKNOWN when no
     * status was ever recorded. setStatus is the only writer and stores enum name() values, so
     * valueOf receives a valid constant name. Because the value persists until the next setStatus,
     * it shows the last recorded step, not whether the service is running.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The current status name goes in the error broadcast so receivers can tell which step failed.
     * The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Works on the static current playlist and reports ERROR_EXPANDING at once if there is none. A
     * save is requested when the save flag is true and the file name is not empty. A missing file
     * name still requests it, and savePlaylist then reports ERROR_SAVING.
     */
    private void handleExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // The id is taken before expansion so error broadcasts can name the source playlist.
        String playlistId = playlist.id;
        boolean saveAfter = false;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfter = true;
        }
        Playlist expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        // Cancellation is checked before the result, so a cancelled expansion is never published,
        // even if the builder returned a playlist.
        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.updateCachedPlaylist(expanded);
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                // The current playlist is replaced before the broadcast is sent, so a receiver
                // calling getCurrentPlaylist gets the expanded one.
                currentPlaylist = expanded;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfter) {
                savePlaylist(expanded, fileName);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * The four resource arrays are passed in this order: files, titles, descriptions, track types.
     * The builder is kept in a field so onStartCommand and onDestroy can cancel it. Metadata and
     * the screen that shows the tracks are copied from the source playlist.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // A cancel that arrives before expansion starts is reported here and null is returned.
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if (this.playlistExpander == null) {
            return null;
        }
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
        playlistBuilder.description = playlist.description;
        playlistBuilder.author = playlist.author;
        playlistBuilder.imageUrl = playlist.imageUrl;
        playlistBuilder.link = playlist.link;
        playlistBuilder.itemClass = playlist.activityClassName;
        return playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
    }

    /**
     * After the load, any cancellation gives CANCELLED_LOADING. A playlist gives a LOADED
     * broadcast and leaves the status at FRESH. Otherwise a NOT_LOADED broadcast carries the
     * status loadPlaylist set.
     */
    private void handleLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent sends 0 here, which turns off the age check in loadPlaylist because
        // that check needs a positive max age.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
        if (fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // A builder from an earlier expand request in this instance that was cancelled also
        // counts, so its cancel flag discards the load result too.
        if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
        } else if (playlist != null) {
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
    }

    public static String getKeyPrefix() {
        return PREFS_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 means loadPlaylist accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other components set the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper without binding
     * to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it is created before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or a non-SAVING write in progress is marked cancelled, and a builder still adding
        // or building is cancelled, so the worker can stop once the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
            this.playlistStore.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isAdding() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (!ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not queued, so it can interrupt the running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is set on the main thread while the worker may be busy. handleLoad and
            // expandPlaylist read it to report cancellation.
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the status name under the given key with the same private mode that getStatus reads.
     * The boolean returned by commit is not checked.
     */
    private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
}
