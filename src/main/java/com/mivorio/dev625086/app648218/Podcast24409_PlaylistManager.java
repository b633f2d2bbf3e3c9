/*
 * Runs playlist loading, expanding and saving as queued background jobs, started by intents whose
 * action picks the job, and reports each outcome to local broadcast receivers. Every stage change
 * goes through setStatus, which keeps the status in a field and also commits it to private shared
 * preferences, so other components can poll it through the static getStatus helpers without
 * binding to the service. A loaded or expanded playlist is kept in a static field that the expand
 * and save jobs then read, so an expand needs an earlier successful load or a setCurrentPlaylist
 * call. A cancel intent is acted on as soon as it arrives, setting flags that the running job
 * checks between its steps.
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

public class Podcast24409_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.CANCEL";

    /**
     * These extra keys serve both incoming job intents and outgoing broadcasts; receivers read the
     * filename, status name and playlist id under these exact strings, whose prefix differs from
     * the action and broadcast names.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String INTENT_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_PLAYLIST_ERROR = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.ERROR";
    private static final String INTENT_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Used as the load max age only when the intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 86400000L;

    /**
     * Static, so it outlives a single service instance; successful load and expand jobs replace
     * it, and the expand and save jobs read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; it holds the file reader during a load and the file writer
     * during a save.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts take their status extra
     * from here, so a status must be set before its broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24409_PlaylistManager() {
        super("Podcast24409_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check, so a load started from this intent
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent (ACTION_LOAD, null, context, Podcast24409_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read finished uncancelled and unfailed and the file is
     * fresh, and caches it in AudioService; otherwise it returns null and leaves the reason in the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        PlaylistStatus loadingFailureStatus;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the age is measured from when the load began rather
                // than from when it finished.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A max age of zero or less disables the staleness check
                    boolean stale = false;
                    long age = now - playlistLoader.timestamp;
                    // Example: with the default max age of 86,400,000 ms and a file timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the load is STALE; a
                    // timestamp later than now gives a negative age and is also treated as stale.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        stale = true;
                    }
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.cachePlaylist(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without changing status.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass.
                loadingFailureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                loadingFailureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadingFailureStatus);
        }
        return playlist;
    }

    /**
     * Reads the status the service last committed, so it works from any component, even while no
     * service instance is running; with no stored value it gives UNKNOWN. Enum.valueOf throws if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper con) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it writes through a new file wrapper, then reports SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus ps) {
        status = ps;
        // Persisting here means the polling helpers see every transition, not just final results.
        saveStatus("STATUS", ps);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent(INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so by the time setStatus returns the new status is
                // already stored for getStatus callers.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent (INTENT_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper con) {
         return (getStatus(con) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading (ContextWrapper con) {
        PlaylistStatus st = getStatus(con);
        // EXPANDING counts as loading here, and isSaving also counts it as saving, since an expand
        // may end with a save.
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving (ContextWrapper con) {
        PlaylistStatus st = getStatus(con);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file read or write is marked cancelled unless the last status was SAVING, in which
        // case the loader is left as is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isAdding() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Each action sets its starting status first, so pollers see it at once; the service
        // handles these intents one at a time on its worker thread.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour default; an explicit 0 from createLoadIntent turns
            // the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_PLAYLIST_MAX_AGE_MS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAge);
            // A load cancelled mid-read returns null without a status change, so it is caught here
            // and turned into CANCELLED_LOADING before the null check could report it as not
            // loaded.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Reached for STALE, NOT_FOUND and ERROR_LOADING results; the status extra tells
            // receivers which one applied.
            if (pl == null) {
                Intent pnlintent = new Intent (INTENT_PLAYLIST_NOT_LOADED);
                pnlintent.addCategory(Intent.CATEGORY_DEFAULT);
                pnlintent.putExtra(EXTRA_STATUS, status.name());
                pnlintent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(pnlintent);
                return;
            }
            if (pl != null) {
                Intent plintent = new Intent (INTENT_PLAYLIST_LOADED);
                plintent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a receiver that reacts to the loaded broadcast
                // finds the new playlist through getCurrentPlaylist.
                currentPlaylist = pl;
                plintent.putExtra(EXTRA_FILENAME, filename);
                plintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcaster.sendBroadcast(plintent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so the cancel and error broadcasts below still carry the id of the
            // playlist being expanded.
            String playlistID = playlist.id;
            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // A null filename also passes this test, so the save flag is read; savePlaylist later
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist exp = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder starts from the current playlist's id and title and copies its
                    // metadata, so the expanded playlist keeps the same identity with tracks added
                    // from the four string-array resources.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesRes);
                        String[] titles = resources.getStringArray(titlesRes);
                        String[] des = resources.getStringArray(descriptionsRes);
                        String[] types = resources.getStringArray(trackTypesRes);
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.link = playlist.link;
                        playlistExpander.itemClass = playlist.activityClassName;
                        exp = playlistExpander.addTracks(files, titles, des, types).build();
                    }
                }
            }

            // Checked after build because onStartCommand can cancel the builder while addTracks or
            // build is still running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            // On success the AudioService cache and currentPlaylist are updated and the expanded
            // broadcast is sent before any save, so a save failure is reported separately and does
            // not undo the expansion.
            if (exp != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.updateCachedPlaylist(exp);
                Intent iexp = new Intent(INTENT_PLAYLIST_EXPANDED);
                iexp.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = exp;
                iexp.putExtra(EXTRA_PLAYLIST_ID, exp.id);
                broadcaster.sendBroadcast(iexp);
                if (save) {
                    savePlaylist(exp, filename);
                }
            }
            else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist pl = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment, which may be the result of an
            // earlier expand.
            savePlaylist(pl, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service after cancelling; onDestroy then also cancels any loader or
                // builder still marked as working.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
