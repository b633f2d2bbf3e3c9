/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers without binding to the service. The static current playlist is set when a
 * load or expand succeeds, and expand and save read it, so a successful load (or
 * setCurrentPlaylist) must come before either. A cancel intent is acted on in onStartCommand on
 * the main thread, not in the queue, through volatile flags and the in-flight file and builder
 * objects.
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

public class Podcast24401_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev625086.app648218.Podcast24401";

    private static final String ACTION_KEY = "PlaylistManager.";
    /**
     * ACTION ends with a dot, so constants built from it read as ACTION_PREFIX +
     * ".PlaylistManager.action.LOAD" and so on.
     */
    private static final String ACTION = ACTION_PREFIX + "." + ACTION_KEY;

    private static final String BROADCAST_KEY = "broadcast.";

    // Extras use the package prefix without the "Podcast24401" part
    private static final String EXTRA_KEY = "com.mivorio.dev625086.app648218." + ACTION_KEY + "extra.";

    public static final String ACTION_LOAD = ACTION + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION + "action.CANCEL";

    public static final String BROADCAST_LOADED = ACTION + BROADCAST_KEY + "PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION + BROADCAST_KEY + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION + BROADCAST_KEY + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION + BROADCAST_KEY + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION + BROADCAST_KEY + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_KEY + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_KEY + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY + "MAX_AGE_MILLISECS";

    // Action prefix without its trailing dot
    private static final String SHARED_PREF_NAME = ACTION.substring(0, ACTION.length() - 1);
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Last status passed to setStatus; the error and not-loaded broadcasts copy its name, and
     * onDestroy reads it from the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and by callers of the static accessors; replaced by the loaded and
     * expanded broadcast paths.
     */
    private static Playlist currentPlaylist;

    /**
     * The file and builder of the current job are kept in fields so onStartCommand and onDestroy
     * can mark them cancelled while onHandleIntent is still using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set by a cancel intent and never reset, so every later load or expand handled by this same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Podcast24401_PlaylistManager() {
        super("Podcast24401_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check; an intent without
     * the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24401_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name, as
     * written by saveStatus, back through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
            String statusName = preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is handled here because onHandleIntent would only see it after the running
        // job; super still enqueues the intent, but onHandleIntent has no branch for it and
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file is not cancelled during SAVING, so a write already under way is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isAdding() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000L);
                playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancel signals overrides whatever status loadPlaylist set
                    // and turns the result into an error broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastLoaded(fileName, playlist);
                    } else {
                        // The broadcast carries the status loadPlaylist left, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding rebuilds the current playlist's tracks from string-array resources
                // named by the intent's four resource IDs.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPlaylist.id;
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int itemTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int itemDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int itemTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResId);
                                String[] itemTitles = resources.getStringArray(itemTitlesResId);
                                String[] itemDescriptions = resources.getStringArray(itemDescriptionsResId);
                                String[] itemTrackTypes = resources.getStringArray(itemTrackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.title = currentPlaylist.title;
                                builder.source = currentPlaylist.source;
                                builder.link = currentPlaylist.link;
                                builder.itemClass = currentPlaylist.activityClassName;
                                playlist = builder.addTracks(fileNames, itemTitles, itemDescriptions, itemTrackTypes).build();
                            }
                        }
                    }
                    // Checked again after build, because a cancel can reach the builder while
                    // addTracks or build is running.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service's copy is refreshed before broadcastExpanded replaces
                        // the current playlist and notifies receivers.
                        AudioService.updateCachedPlaylist(playlist);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist or a missing
                // name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path; stale, cancelled, failed, missing and unreadable
     * files all give null with the status set to match, except a cancelled read, which leaves
     * LOADING for onHandleIntent to override.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long timestamp = playlistFile.timestamp;
                    long age = now - timestamp;
                    // With maxAge 86,400,000 and a file stamped 100,000,000 ms ago, age exceeds
                    // maxAge and the status becomes STALE; a stamp in the future gives a negative
                    // age and is treated as stale too; maxAge 0 or less accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to the audio service's cache.
                        AudioService.cachePlaylist(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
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
     * Success returns early after SAVED and its broadcast; a null playlist, a null or empty name,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field and the preference are always updated together so in-process broadcasts and
     * readStatus callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefKey, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new status.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String fileName, Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending so a receiver that calls
            // getCurrentPlaylist gets the one named by the playlist ID extra.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as broadcastLoaded: the expanded playlist becomes current before
            // receivers are told its ID.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is always included; the file name and playlist ID are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
