/*
 * Loads a playlist from a cached file, builds an expanded playlist from string-array resources,
 * and saves playlists to a file, reporting each outcome through local broadcasts. Work intents run
 * one at a time on the worker thread in onHandleIntent, which records progress through setStatus;
 * the status lives in a volatile field and in SharedPreferences, so the static helpers such as
 * isLoading can read it from any context. The static currentPlaylist is shared between calls: LOAD
 * and EXPAND replace it on success, while EXPAND and SAVE read it, so one of those must run or
 * setCurrentPlaylist be called first. CANCEL is caught in onStartCommand, on the main thread, and
 * flags the running loader and expander.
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

public class Podcast24413_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the single "STATUS" key, and the base of
     * getKeyPrefix.
     */
    private static final String SHARED_PREFS_NAME_PREFIX = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager";
    public final static String ACTION_LOAD = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.LOAD";
    public final static String ACTION_CANCEL = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.CANCEL";
    public final static String ACTION_EXPAND = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.action.SAVE";
    //Broadcast intents sent from this service
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev625086.app648218.Podcast24413.PlaylistManager.broadcast.ERROR";
    //Action Extra data names
    public final static String EXTRA_STATUS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //Service data
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One object serves both reading and writing; each load or save replaces it, and cancel and
     * onDestroy change its state.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after loading and before building an
     * expanded playlist.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    public Podcast24413_PlaylistManager() {
        super("Podcast24413_PlaylistManager");
    }

    /**
     * Static helper method to create an Intent to start this IntentService to load a playlist
     *
     * @param context Context for the IntentService
     * @param fileName Name of the playlist's file
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent, so it always reaches this service no matter what other receivers
        // declare the action.
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast24413_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without
        // this extra falls back to one day in onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Attempts to load the playlist from its cached file. If maxAgeMillisecs is positive and
     * the cached file is older than that, the playlist is marked as stale and null is returned.
     *
     * @param playlistFile Name of the playlist
     * @param maxAgeMillisecs Number of milliseconds that the cached playlist is valid for
     * @return Playlist
     */
    private Playlist loadPlaylist(String playlistFile, final long maxAgeMillisecs) {
        // A null result means nothing was loaded; the status set here tells the caller why.
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return result;
        }
        try {
            // The start time is taken before the read, and the file's age is measured from it.
            // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms earlier, the age exceeds
            // the limit and the result is STALE with null; a timestamp in the future gives a
            // negative age and is also STALE.
            long taskStartTime = System.currentTimeMillis();
            loader.read(this, playlistFile);
            // When the read was cancelled without failing, no status is set here, so it stays
            // LOADING and the caller detects the cancellation itself.
            if (!loader.isCancelled() && !loader.hasFailed()){
                long fileAgeInMillisecs = taskStartTime - loader.timestamp;
                if (maxAgeMillisecs > 0){
                    if (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeMillisecs) {
                        //Cached playlist is outdated
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist is handed to AudioService; stale or failed loads never
                // reach it.
                AudioService.cachePlaylist(result);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns the status stored in the SharedPreferences used to save playlist statuses
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME_PREFIX, 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for an unknown name; saveStatusPref only
            // ever stores name() of a constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the prefix used by the playlist manager's action names
     * @return Key prefix
     */
    public static String getKeyPrefix() {
        // The prefix followed by a dot.
        return SHARED_PREFS_NAME_PREFIX + ".";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents read.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the write and drops through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null){
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from also reaching the error reporting
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when the write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the stored preference in step; broadcastError and onDestroy read the
     * field, while the static helpers read the preference.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void saveStatusPref(String prefName, PlaylistStatus playlistStatus){
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME_PREFIX, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefName, playlistStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must call setStatus first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null){
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns true if the Playlist Manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it answers for the service even from a different context.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the Playlist Manager is either loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // during an expansion.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the Playlist Manager is either saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Every broadcast uses this manager; onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any send.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a write in progress is left to finish rather than being
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
        }

        // Stops a build still running when the service is destroyed.
        if (expander != null && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a cache older than one day (86400000 ms) counts as stale;
                // createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loaded = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first, so a playlist that did load is still
                    // discarded if cancel arrived; && binds tighter than ||, so each null check
                    // guards only its own call.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        //Broadcast: Loading cancelled
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = loaded;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later change to the static field does not affect this run.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // All four extras must name string-array resources; the default 0 names none,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name forces saveAfter to false. A null name still lets the
                    // extra decide, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = !"".equals(fileName) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expanded = null;
                    // A cancel received before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null){
                            expander = new Playlist.PlaylistBuilder(current.id,
                                    current.title);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The builder gets the current playlist's id, title and metadata,
                                // so the expanded playlist keeps the same id that receivers
                                // already know.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.author = current.author;
                                builder.link = current.link;
                                builder.description = current.description;
                                builder.imageUrl = current.imageUrl;
                                builder.itemClass = current.activityClassName;
                                // The four arrays are passed as read, in matching order, to
                                // addTracks.
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }
                    // A cancel during the build is reported even if build returned a playlist,
                    // because this check comes before the expanded check.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            //Force update of cached playlist after it's expanded
                            AudioService.updateCachedPlaylist(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers get that
                            // first and then PLAYLIST_SAVED or ERROR.
                            if (saveAfter) {
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before reading the shared playlist; savePlaylist sets it again only when the
                // input is valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist saveMe = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveMe, fileName);
            } else if (ACTION_CANCEL.equals(action)){
                //Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            // onStartCommand runs on the main thread while an earlier intent may still be in
            // onHandleIntent, which is how a cancel reaches running work instead of waiting in the
            // queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.CacheState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancel on the loader and
                // expander.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, and in onHandleIntent a CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
