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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand instead. Every status change is also written to SharedPreferences so
 * that other components can query it through readStatus.
 */
public class Podcast24408_PlaylistManager extends IntentService {
    /**
     * Shared across the whole process. It holds the last playlist loaded or expanded, and SAVE and
     * EXPAND both operate on it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast24408_PlaylistManager() {
        super("Podcast24408_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Podcast24408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error; status is set
     * for all but a cancel. j is the maximum age in ms, and j <= 0 accepts any age.
     */
    private Playlist loadPlaylist(String str, long j) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the duration of the load itself is not counted
            // toward the file's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, str);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long j2 = loader.timestamp;
            long j3 = currentTimeMillis - j2;
            // A negative age, meaning a timestamp in the future, is also stale. Example:
            // j=86400000, now=100000000, timestamp=10000000 gives age 90000000, which is over j,
            // so the file is STALE.
            if (j > 0 && (j3 < 0 || j3 > j)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh, fully loaded playlist reaches the AudioService cache.
            AudioService.cachePlaylist(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts; the preference copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void putStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24408.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                // commit() writes synchronously, so the new status is persisted before the worker
                // moves on.
                edit.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String str) {
        Object obj = (playlist == null || str == null || "".equals(str)) ? null : 1;
        if (obj != null) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", str);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the in-memory status, so callers set the status before calling this.
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
        if (str != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev625086.app648218.Podcast24408.PlaylistManager", 0);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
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
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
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
                String stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long longExtra = intent.getLongExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once without touching the loader.
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                } else {
                    Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                    // Cancellation wins over the load result, even when a playlist came back.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (loadPlaylist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = loadPlaylist;
                        intent1.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", stringExtra);
                        intent1.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", stringExtra);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // Rebuilds the loaded playlist from four string-array resources whose IDs are
                // taken from extras, each defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist playlist2 = null;
                if (playlist != null) {
                    String str = playlist.id;
                    int intExtra = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                    String str2 = "";
                    // Saves only when the flag is true and the filename is not empty; a null
                    // filename passes here and is then rejected in savePlaylist.
                    Object obj = str2.equals(stringExtra2) || !intent.getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? null : 1;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                Playlist.PlaylistBuilder playlistBuilder = expander;
                                // Author, artwork and the screen that shows the tracks carry
                                // over from the loaded playlist; tracks come only from the
                                // resource arrays.
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.itemClass = playlist.activityClassName;
                                playlist2 = playlistBuilder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build wins over a successfully built
                    // playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.updateCachedPlaylist(playlist2);
                            Intent intent1 = new Intent();
                            intent1.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = playlist2;
                            intent1.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            broadcastManager.sendBroadcast(intent1);
                            // The status sequence here is EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (obj != null) {
                                savePlaylist(playlist2, stringExtra2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, str);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Handled here on the main thread, because onHandleIntent would only receive CANCEL after
        // the current intent had finished.
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Never reset, so it stays true for the rest of this service instance.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy repeats the cancellation for any loader or expander still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, i, i2);
    }
}
