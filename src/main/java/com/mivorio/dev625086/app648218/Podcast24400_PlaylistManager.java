/*
 * Runs playlist loading, expanding and saving as queued intents on one background worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can ask isLoading, isSaving or isExpanding
 * even when no instance is alive. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read. A LOAD, or a call to setCurrentPlaylist, must
 * therefore come before them. ACTION_CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the active loader or expander that the worker thread checks.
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
 * IntentService hands intents one at a time to onHandleIntent on its worker thread, while
 * onStartCommand and onDestroy run on the main thread; the fields both sides touch are volatile
 * for that reason.
 */
public class Podcast24400_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file; the current status is stored in it as an enum name under the
     * key "STATUS".
     */
    public static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";

    /**
     * Assigned in onCreate; every broadcast helper uses it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used for reading in loadPlaylist and replaced for writing in savePlaylist, so a cancel
     * reaches whichever file operation is current.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true only by ACTION_CANCEL and not cleared anywhere in this class, so it stays set
     * for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Sends a max age of 0, which loadPlaylist treats as no limit; without this extra,
     * onHandleIntent falls back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(android.content.Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24400_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when the read succeeds and the saved timestamp is young enough.
     * Otherwise it returns null with the reason left in status. Example: maxAge 86400000 and a
     * file written 90000000 ms ago gives an age above the limit, so the status is STALE and the
     * result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        if ((loader = new Playlist.PlaylistFile()) != null) {
            try {
                // Captured before the read, so time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A timestamp later than now gives a negative age, which is STALE unless
                    // maxAge is non-positive.
                    long age = now - loader.timestamp;
                    // A non-positive maxAge accepts a saved playlist of any age
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The fresh playlist is also handed to AudioService's cache.
                        AudioService.cachePlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when none is stored. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Null playlist, null filename and empty filename all give ERROR_SAVING plus an error
     * broadcast, and nothing is written. On success the status goes SAVING, then SAVED, then a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the preferences in step; the write is a synchronous commit on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    public Podcast24400_PlaylistManager() {
        // The string names the worker thread.
        super("Podcast24400_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save, with status SAVING, is left alone; an active read or write in any other
        // status is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }
        if ((expander != null) && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename, so readers see LOADING while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING. A
                    // null playlist otherwise means STALE, NOT_FOUND or ERROR_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once, so a concurrent change to currentPlaylist does not affect this
                // expand.
                final Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist destination = null;
                if (source != null) {
                    playlistId = source.id;
                    // The resource-id extras default to 0, which is never a valid resource id, so
                    // callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded. With a null filename and the flag true,
                    // this is true, and savePlaylist later reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                // The four string arrays are passed to addTracks in this order.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.link = source.link;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                // ... and the screen that shows its tracks.
                                expander.itemClass = source.activityClassName;
                                destination = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building wins over any destination produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (destination != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The AudioService cache is updated before receivers are told.
                        AudioService.updateCachedPlaylist(destination);
                        broadcastPlaylistExpanded(destination);
                        if (saveAfterExpanding) {
                            savePlaylist(destination, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing was loaded or set yet, this is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels an active reader or
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the playlist in currentPlaylist before sending, so a receiver can fetch it with
     * getCurrentPlaylist; null input sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast24400_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends only the filename; the playlist itself stays in currentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, it replaces currentPlaylist first, then sends only the
     * playlist id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast24400_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always sends the current status name. The filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the caller continues, for
     * example before the matching broadcast goes out.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }
}
