/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService,
 * picking the job from the action of each intent, whose names share the getPrefix() prefix. Each
 * step records a PlaylistStatus both in the status field and under the "STATUS" key in private
 * SharedPreferences, so the static readStatus helpers can check progress from other components.
 * Results go out as local broadcasts. The static loadedPlaylist links the jobs: a successful LOAD
 * fills it, EXPAND reads it and replaces it, and SAVE writes it. CANCEL is acted on in
 * onStartCommand on the main thread, which is why the fields it touches are volatile.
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

public class Podcast24408_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getLoadedPlaylist; it stays null until a LOAD or EXPAND succeeds.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and broadcastError read it on threads other than the worker
     * thread that writes it through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current file read or write so that a cancel or destroy on another thread can mark
     * it CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the current builder so that a cancel or destroy can call cancel() on it while tracks
     * are being added or built.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast24408_PlaylistManager() {
        super("Podcast24408_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so loadPlaylist accepts a file of any age. A LOAD intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Podcast24408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error; status is set
     * for all but a cancel. maxAge is the maximum age in ms, and maxAge <= 0 accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before the file, so the age is measured from when reading began.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, fileName);
            // A cancelled read returns null without setting a status, which leaves onHandleIntent
            // to report CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long timestamp = loader.timestamp;
            long age = currentTimeMillis - timestamp;
            // A negative age, meaning a timestamp in the future, is also stale. Example:
            // maxAge=86400000, now=100000000, timestamp=10000000 gives age 90000000, which is over
            // maxAge, so the file is STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The playlist is cached in AudioService before the caller stores it in
            // loadedPlaylist.
            AudioService.cachePlaylist(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        // Must use the same file name as readStatus, or the static helpers would always see
        // UNKNOWN. Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24408.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // canSave is null for a null playlist or a null or empty file name, and that case falls
        // through to ERROR_SAVING. A successful write returns early, while an IOException also
        // falls through to the error path.
        Object canSave = (playlist == null || fileName == null || "".equals(fileName)) ? null : 1;
        if (canSave != null) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the status first. Null
     * file names and ids are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24408.PlaylistManager", 0);
        // With no stored key the result is UNKNOWN. A stored string that names no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return "com.mivorio.dev625086.app648218.Podcast24408.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here because every broadcast in onHandleIntent relies
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file operation is not marked CANCELLED while the status is SAVING, so an ongoing save
        // can finish. A read in progress, or a write under any other status, is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }
        if (expander != null && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING and never reaches
                // loadPlaylist.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result. If the cancel flag was set after
                    // a successful read, the job still reports CANCELLED_LOADING and
                    // loadedPlaylist keeps its old value.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // loadedPlaylist is set before the broadcast, so receivers can call
                        // getLoadedPlaylist right away.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status carried here is whatever loadPlaylist set: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND needs loadedPlaylist from an earlier LOAD; without it the job ends with
                // ERROR_EXPANDING and a broadcast that has neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // These four resource ids default to 0 when the extras are missing, and
                    // getStringArray would then throw Resources.NotFoundException, so callers
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                    String emptyFileName = "";
                    // saveAfter is non-null only when SAVE_AFTER_EXPANDING is true and the file
                    // name is not "". A null file name still passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    Object saveAfter = emptyFileName.equals(fileName) || !intent.getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? null : 1;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = expander;
                                // Author, artwork and the screen that shows the tracks carry
                                // over from the loaded playlist; tracks come only from the
                                // resource arrays.
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.itemClass = playlist.activityClassName;
                                expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the builder was cancelled during expansion, the job reports
                    // CANCELLED_EXPANDING. Otherwise a null result, such as when no Resources were
                    // available, gives ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.updateCachedPlaylist(expanded);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces loadedPlaylist before the broadcast,
                            // so a later SAVE, or the save just below, writes the expanded tracks.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                            if (saveAfter != null) {
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if loadedPlaylist or the
                // file name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // CANCEL takes effect at once instead of waiting behind the running job. The intent is
        // still queued, and onHandleIntent ignores it.
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels whatever file operation or
            // builder is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
