package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * step's status is written to SharedPreferences so the static isLoading/isSaving checks can read
 * it without a bound service. Results go out as local broadcasts.
 */
public class Podcast24417_PlaylistManager extends IntentService {
    /**
     * Static so a playlist loaded by one intent is still there for a later EXPAND or SAVE, even if
     * the service instance has been destroyed in between.
     */
    static private Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistFile loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24417_PlaylistManager() {
        super("Podcast24417_PlaylistManager");
    }

    /**
     * @param context  Context used for the Intent's component.
     * @param filename Filename for cached playlist.
     *
     * @return Intent that will launch a PlaylistManager task.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.LOAD", null,
                context, Podcast24417_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any cached file is accepted.
        // Without this extra, onHandleIntent uses a default of 86400000 ms.
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the cached {@link Playlist} from file.
     *
     * @param filename        Filename for a cached Playlist.
     * @param refreshAgeLimit If a cached file exists, but it is older than this many milliseconds, then the status is
     *                        set to stale and no Playlist is returned.  Zero or less disables the age check.
     *
     * @return null if no usable cached Playlist exists.
     */
    private Playlist loadPlaylist(final String filename, final long refreshAgeLimit) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            // Failed for some unknown reason.
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is read before the file is opened, so the age is measured from when the
            // load started.
            final long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long playlistAgeMillis = now - loader.timestamp;
                // A negative age means the stored timestamp is in the future; it is treated as
                // stale. Example: limit 86400000, age 90000000 gives STALE and nothing is read.
                if (refreshAgeLimit > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > refreshAgeLimit)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.cachePlaylist(playlist);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the last status the Service has recorded.
     *
     * @param context Context used to read the SharedPreferences.
     *
     * @return The status enumerator that was saved, or {@link PlaylistStatus#UNKNOWN} if it hasn't been set.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Status is stored by enum name, so renaming a PlaylistStatus constant makes
                // valueOf throw for a previously saved value.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return   Prefix for the Service's names.
     */
    static public String getPrefix() {
        // Ends with a dot so callers can append a name directly.
        return "com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast24417_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist object
     * @param playlist  The Playlist object to save.
     * @param filename  The filename to use for saving.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Status is set before the broadcast because broadcastError copies the current status into
        // the Intent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Write the Playlist to the file
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param status    Sets the status, and saves it to SharedPreferences
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the status extra in broadcasts; the stored copy feeds readStatus in
        // other components.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent saved = new Intent();
        saved.setAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Saves a String-encoded Enumerator to SharedPreferences
     *
     * @param key   The SharedPreferences key to store the value under.
     * @param value The Enumerator value to store in SharedPreferences.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // If we can't load a saved Playlist, or expand one, then broadcast a failure.
        final Intent notLoaded = new Intent();
        notLoaded.setAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.ERROR");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever setStatus recorded last, so callers must set the status first.
        notLoaded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notLoaded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notLoaded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(notLoaded);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context   Context used to read the saved status.
     *
     * @return True if expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context   Context used to read the saved status.
     *
     * @return True if loading or expanding.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context   Context used to read the saved status.
     *
     * @return True if saving or expanding.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent always runs
        // after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the Service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Interrupt the file task, unless it is saving the playlist.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    // The service is going away mid-task. Marking the active read or write as
                    // cancelled stops it, but a save is left to finish.
                    loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an intent on the IntentService's worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String LOAD_FILENAME = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (LOAD_FILENAME == null || "".equals(LOAD_FILENAME)) {
                    // If the user failed to pass in a filename, then report the error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(LOAD_FILENAME, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(LOAD_FILENAME, maxAgeMillis);
                // A cancel arrives on the main thread while the load runs. The load finishes, and
                // its result is discarded here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(LOAD_FILENAME, null);
                    return;
                }
                // Here the playlist is null because it was stale, not found or failed to read. The
                // status extra tells which.
                if (playlist == null) {
                    // This intent didn't fail, it just didn't return a Playlist.
                    // Broadcast a playlist not loaded intent.
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", LOAD_FILENAME);
                    broadcastManager.sendBroadcast(notLoaded);
                } else {
                    if (playlist != null) {
                        // Broadcast the loaded Playlist
                        final Intent expanded = new Intent();
                        expanded.setAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist get
                        // this playlist.
                        setCurrentPlaylist(playlist);
                        expanded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", LOAD_FILENAME);
                        expanded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Keeps the unexpanded playlist. The variable playlist is later replaced by the
                // expansion result.
                final Playlist source = playlist;
                final String playlistId = playlist.id;
                // All four ids must be supplied. 0 is never a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                } else {
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] arrayOfFiles = resources.getStringArray(filesResId);
                                final String[] arrayOfTitles = resources.getStringArray(titlesResId);
                                final String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist before expand,
                                // which uses only the arrays passed in.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.itemClass = playlist.activityClassName;
                                playlist =
                                        expander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes)
                                                .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // Checked after expand because a cancel can arrive from onStartCommand while it
                // runs.
                if (expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.updateCachedPlaylist(playlist);
                        if (playlist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded form.
                            setCurrentPlaylist(playlist);
                            expanded.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Runs after the EXPANDED broadcast. The status then moves to SAVING, so
                        // isExpanding turns false while the file is written.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // If we can't load a saved Playlist, or expand one, then broadcast a failure.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded or expanded first, this is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called each time the Service is started.  A cancel request stops the running tasks and the Service; every
     * Intent is then passed on to the base class, which directs it to {@link #onHandleIntent}.
     *
     * @return The value to return from onStartCommand in the IntentService.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can stop a task
            // already running on the worker thread.
            if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.CANCEL".equals(action)) {
                // Never reset. Any LOAD or EXPAND this instance handles afterwards reports a
                // cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Must be called for every intent, or IntentService never queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
