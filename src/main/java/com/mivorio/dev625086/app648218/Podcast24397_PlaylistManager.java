/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a stored
 * playlist file and checks its age. EXPAND rebuilds the current playlist with tracks taken from
 * four string-array resources, and can chain into a save. SAVE writes the current playlist to a
 * file. The static currentPlaylist links these steps, so EXPAND and SAVE work on whatever the last
 * LOAD, EXPAND or setCurrentPlaylist left there; every status change is also written to private
 * shared preferences, which the static query methods read, while CANCEL bypasses the queue in
 * onStartCommand.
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

public class Podcast24397_PlaylistManager extends IntentService {

    /**
     * LOAD takes EXTRA_FILENAME and EXTRA_MAX_AGE; a max age of zero or less disables the
     * freshness check.
     */
    static final String ACTION_LOAD   = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.LOAD";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String ACTION_EXPAND        = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.EXPAND";
    /**
     * EXPAND reads four resource IDs naming string arrays; an absent extra reads as 0, which
     * getStringArray cannot resolve and answers with Resources.NotFoundException, so callers
     * supply all four.
     */
    static final String EXTRA_FILES_RES_ID   = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID  = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Honoured only together with a non-empty EXTRA_FILENAME in the same intent.
     */
    static final String EXTRA_SAVE_AFTER   = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.SAVE";
    static final String EXTRA_FILENAME       = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";

    static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so they reach only receivers registered in
     * this process.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager.broadcast.ERROR";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts, letting receivers tell apart not
     * found, stale, cancelled and failed cases.
     */
    static final String EXTRA_STATUS  = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID    = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";

    static final String TAG = "com.mivorio.dev625086.app648218.Podcast24397.PlaylistManager";
    /**
     * The preferences file is named after TAG; getStatus reads the same file, so writer and
     * readers must keep using this name.
     */
    private static final String PREFS_NAME = TAG;

    static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never cleared, so once set, later LOAD and EXPAND intents on this instance report
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so a CANCEL in onStartCommand, or onDestroy, can reach the file task or
     * builder that is currently running.
     */
    private volatile Playlist.PlaylistFile   playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives single intents and service instances in the same process; EXPAND and
     * SAVE take it as their input.
     */
    private static Playlist currentPlaylist;

    public Podcast24397_PlaylistManager() {
        super("Podcast24397_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service, ready for startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent( ACTION_LOAD, null,
                        context,
                        Podcast24397_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // no age limit on the stored playlist
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStorage != null) && (playlistStorage.isReading() || playlistStorage.isWriting())) {
            // cancel background task if it's not a save
            playlistStorage.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }
        // A builder still adding or building tracks is cancelled, which EXPAND reports as
        // CANCELLED_EXPANDING when it checks isCancelled after building.
        if (playlistExpander != null && (playlistExpander.isAdding() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, one day; createLoadIntent sends 0,
                // meaning no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: even a playlist that loaded fully is dropped,
                // currentPlaylist is left unchanged and CANCELLED_LOADING is reported.
                if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled())
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,  null);
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so a receiver calling
                        // getCurrentPlaylist finds the loaded playlist; status stays FRESH as set
                        // by loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist stored, for example STALE when the file
                        // is older than maxAge or NOT_FOUND when it does not exist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
                // first; without one the result is ERROR_EXPANDING.
                final Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String incompletePlaylistId = incompletePlaylist.id;
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "" with SAVE_AFTER true gives save false; a non-empty filename
                // with SAVE_AFTER true gives true.
                final boolean save = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));
                Playlist playlist = null;
                // A CANCEL that arrived before this point skips building, so no new builder is
                // created and playlist stays null.
                if (cancelled) {
                    // cancelled before expansion started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, incompletePlaylist.id);
                } else if (incompletePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the incomplete playlist's id and title, so the
                        // expanded playlist replaces it under the same id.
                        playlistExpander =
                                new Playlist.PlaylistBuilder( incompletePlaylist.id,
                                                     incompletePlaylist.title);
                        if (playlistExpander != null) {
                            // carry the existing playlist attributes over to the expanded playlist
                            final String[] paths = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResID);
                            playlistExpander.author = incompletePlaylist.author;
                            playlistExpander.imageUrl = incompletePlaylist.imageUrl;
                            playlistExpander.description = incompletePlaylist.description;
                            playlistExpander.link = incompletePlaylist.link;
                            // ... and the screen that shows its tracks.
                            playlistExpander.itemClass = incompletePlaylist.activityClassName;
                            // The arrays go to addTracks in the order paths, titles, descriptions,
                            // track types; build() produces the playlist that replaces
                            // currentPlaylist below.
                            playlist = playlistExpander.addTracks(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // if cancelled during expansion, give that broadcast the priority
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, incompletePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast, as a fresh
                    // load does through cachePlaylist.
                    AudioService.updateCachedPlaylist(playlist);
                    // sent regardless of save
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then a SAVED or ERROR broadcast, and status moves on to SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, incompletePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist makes savePlaylist report
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loads and is fresh; otherwise returns null and leaves the
     * reason in status. A cancelled load returns null without changing status; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus;
        // Kept in the field so onStartCommand and onDestroy can mark this read CANCELLED from the
        // main thread.
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // now is taken before reading, so time spent reading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistStorage.read(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp two days old, age is 172800000
                    // and the result is STALE; a timestamp ahead of now gives a negative age,
                    // which is stale too unless maxAge is zero or less.
                    final long age = now - playlistStorage.timestamp;
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh playlists are handed to AudioService.
                        AudioService.cachePlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning here skips the setStatus below, which runs only when an exception
                // chose newStatus.
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, otherwise it goes straight to
     * ERROR_SAVING; either way exactly one SAVED or ERROR broadcast is sent.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistStorage so a CANCEL can mark it; onDestroy leaves it running while
            // status is SAVING.
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.write(this, filename);
                    // saved becomes true only if write returns without throwing.
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand( final android.content.Intent intent,
                               final int flags, final int startId) {
        // CANCEL is handled here so that it takes effect while a worker task is still running
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread while onHandleIntent may be mid-task on the worker;
                // the volatile fields make these changes visible there.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any storage or builder
                // work still in progress apart from a save.
                stopSelf();
            }
        }
        // The CANCEL intent still goes through super, so it is queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change goes both to the field, used by broadcasts, and to preferences, used by
     * the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference(PREF_STATUS, newStatus);
    }

    private void putStatusPreference(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so a later getStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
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
     * Reads the stored status from any context and returns UNKNOWN when nothing was stored;
     * valueOf maps a stored name back to its constant and throws on a name that matches none.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return TAG + ".";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use; it is kept only in
     * memory.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read preferences, so they reflect the last stored status even when the service
     * is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
