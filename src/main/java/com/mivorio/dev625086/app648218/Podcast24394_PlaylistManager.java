/*
 * Runs playlist work on a background queue: loading a stored playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. Each request
 * arrives as an Intent action and is handled in turn by onHandleIntent, while ACTION_CANCEL is
 * caught earlier in onStartCommand so it can flag work already in progress. Progress is kept in a
 * status field mirrored to SharedPreferences, so the static readStatus helpers can query it from
 * any Context. Results go out as local broadcasts, and the loaded or expanded playlist is kept in
 * a static field shared with callers.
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

public class Podcast24394_PlaylistManager extends IntentService {
    public Podcast24394_PlaylistManager() {
        super("Podcast24394_PlaylistManager");
    }

    /**
     * Builds an ACTION_LOAD request for this service. Without the explicit max-age extra,
     * onHandleIntent would fall back to one day and could reject an older file as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /* A max. age of 0 accepts the stored playlist regardless of its age. */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name is built from this string. It is a static method call, so
     * the static field initializers below can use it even though they are declared after it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Error broadcasts carry EXTRA_STATUS, so a receiver tells the failed operation apart by the
     * status name, such as ERROR_SAVING or CANCELLED_EXPANDING.
     */
    public static final String BROADCAST_ERROR = getPrefix() +
            "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
            "broadcast.PLAYLIST_SAVED";

    /* Extras use a prefix without the "Podcast24394." part. */
    private static final String EXTRA_PREFIX = "com.mivorio.dev625086.app648218.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24394.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * 1000*60*60*24 = 86,400,000. It is computed in int arithmetic and fits well under the int
     * limit of about 2.1 billion before being widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy run on the main thread. The same holds for the loader, the expander and the
     * cancelled flag below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is read and replaced through the
     * accessors below. A successful load or expansion replaces it, and ACTION_EXPAND and
     * ACTION_SAVE both work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper without holding the service. It returns UNKNOWN when no status has been
     * stored yet; otherwise the stored enum name is parsed back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private static final String STATUS = "STATUS";

    /**
     * Updates the in-memory field that broadcasts report and the persisted copy that readStatus
     * reads, so the two stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = null;

        prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are simply left out of the Intent, so receivers must expect EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID to be missing.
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

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while the worker may still be reading, writing or building.
        // Marking the loader or expander cancelled lets that work stop at its next check.
        if (status != PlaylistStatus.SAVING) {
            /* We don't cancel the loader while a save is in progress. */
            if (playlistLoader != null && (playlistLoader.isReading() ||
                    playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isAdding() ||
                playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null when loading is cancelled, fails, is stale, finds no file or hits an
     * IOException. On cancel no status is set here, so the status stays LOADING; hasFailed() sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();

                playlistLoader.read(this, filename);
                // On cancellation nothing is set here. onHandleIntent then sees the loader as
                // cancelled and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    /* Loading was cancelled or failed. */
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAge = currentTime - playlistLoader.timestamp;

                    // A max age of zero or less disables the check. A negative age means the
                    // stored timestamp lies in the future and is treated as stale. Example: max
                    // age 86,400,000 and a file stamped 172,800,000 ms ago gives 172,800,000 >
                    // 86,400,000, so the status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        /* Stored playlist is too old. */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The freshly built playlist is handed to AudioService's cache before
                        // onHandleIntent publishes it as currentPlaylist.
                        AudioService.cachePlaylist(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist and reports either BROADCAST_PLAYLIST_SAVED or an error broadcast with
     * ERROR_SAVING. A null playlist, or a null or empty filename, fails before anything is
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean fail = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            fail = true;
        } else {
            // SAVING is set before the writer is created, so onDestroy sees it and does not mark
            // the writer cancelled partway through the write.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    fail = true;
                }
            }
        }

        if (fail) {
            // The error broadcast repeats the filename when one was given. A null filename is
            // simply left out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String filename;
        long maxAgeMillis;
        boolean saveAfterExpanding;
        String playlistId;
        boolean fail = false;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the caller omits the extra.
                // createLoadIntent always supplies 0, which disables the age check.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    fail = true;
                } else {
                    /* This method may update the status of the PlaylistManager. */
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }

                // The cancellation check is skipped when the filename was missing, so that case
                // keeps ERROR_LOADING instead of becoming CANCELLED_LOADING.
                if (!fail && (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))) {
                    /* A cancellation request has been received. */
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    fail = true;
                }

                // Only a missing filename or a cancellation produces BROADCAST_ERROR. NOT_FOUND,
                // STALE and a failed read all fall through to BROADCAST_PLAYLIST_NOT_LOADED, which
                // carries the status that explains why.
                if (fail) {
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            /* Successful load. */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishes the loaded playlist for later EXPAND and SAVE requests and
                            // for getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        /* No playlist loaded. */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlistId = null;

                // Expansion adds to the playlist already held. Without one, the status becomes
                // ERROR_EXPANDING and an error broadcast carries neither filename nor id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each id names a string-array resource. A missing extra yields 0, which
                    // getStringArray would be asked to resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        /* A cancellation request has been received (from ACTION_CANCEL) */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new builder starts from the current playlist's id and title.
                                // The header fields copied below carry the rest of the metadata
                                // over, so the built playlist replaces the current one.
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.link = currentPlaylist.link;
                                    // The screen that shows its tracks goes with it (AudioService needs it).
                                    playlistExpander.itemClass = currentPlaylist.activityClassName;
                                    // The four arrays are passed together to addTracks, then
                                    // build() produces the new playlist.
                                    playlist =
                                            playlistExpander.addTracks(files, titles, descriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }

                    // Catches a cancel from onStartCommand or onDestroy that arrived while tracks
                    // were being added or built.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        /* A cancellation request has been received. */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        fail = true;
                    }

                    if (fail) {
                        broadcastError(null, playlistId);
                    } else {
                        // A null result means no playlist was built, so the status becomes
                        // ERROR_EXPANDING.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService's cached copy is updated before the broadcast, so
                            // receivers see the same playlist the audio side holds.
                            AudioService.updateCachedPlaylist(playlist);

                            /* Successful expansion. */
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save uses the new playlist and runs after the EXPANDED
                            // broadcast. Receivers therefore hear of the expansion first and of
                            // the save or its failure afterwards.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If nothing was loaded or expanded,
                // savePlaylist receives null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand(). */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf();
            }
        }

        // The superclass still queues the Intent, including ACTION_CANCEL, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
