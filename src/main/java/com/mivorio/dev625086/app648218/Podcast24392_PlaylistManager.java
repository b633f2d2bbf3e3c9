/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step's status in shared preferences and reports results through local broadcasts. LOAD reads a
 * file through Playlist.PlaylistFile, can reject it by age, and stores the result as the static
 * current playlist. EXPAND rebuilds that playlist with tracks from four resource string arrays and
 * can then save it, while SAVE writes the current playlist. Static helpers let other components
 * read the saved status, and a CANCEL intent is handled in onStartCommand on the main thread so it
 * takes effect while queued work is still running.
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

public class Podcast24392_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service. A successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread during cancellation.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast24392_PlaylistManager() {
        super("Podcast24392_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, which applies only to positive
     * values. A LOAD intent built without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.LOAD", null,
                context, Podcast24392_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, stale file, missing file or read failure, and sets a matching status
     * for all of these except cancel. A successful load is also cached in AudioService. For
     * example, with maxAge 86400000 and a file stamped 90000000 ms before now, fileAge exceeds
     * maxAge, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        fileHandler = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (fileHandler != null) {
            try {
                // The time is taken before the read, so time spent reading is not counted as part
                // of the file's age.
                long now = System.currentTimeMillis();
                fileHandler.read(this, filename);
                // Returns here before the age check; only a failed read sets a status.
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    if (fileHandler.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (Playlist) null;
                }

                // a positive maxAge rejects files that are older than it or dated in the future
                long fileAge = now - fileHandler.timestamp;
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return (Playlist) null;
                }

                playlist = fileHandler.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.cachePlaylist(playlist);
            } catch (FileNotFoundException iox) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant. The preferences name and
     * the mode 0 (MODE_PRIVATE) must match those in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    public static String getKeyPrefix() {
        return "com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, for example a SAVE before any load, or a null or empty filename fails at
     * once with ERROR_SAVING and an error broadcast. Otherwise the status goes from SAVING to
     * SAVED, or to ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistFile(playlist);

        if (fileHandler == null) {
            return;
        }

        try {
            fileHandler.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the stored preference in step. broadcastError and the
     * PLAYLIST_NOT_LOADED reply send the in-memory value, so the status must be set before those
     * broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when non-null. The STATUS extra always
     * carries the current in-memory status.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Treats EXPANDING as saving too, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an in-progress read or write as cancelled, but leaves the file handler alone while
        // the status is SAVING.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isReading() || fileHandler.isWriting())) {

            fileHandler.state = Playlist.PlaylistFile.CacheState.CANCELLED;
        }

        if (expander != null && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                // Falls back to one day (86400000 ms) when the extra is absent. Intents from
                // createLoadIntent always carry 0, which disables the check.
                long age = intent.getLongExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, age);
                    // Even a successfully loaded playlist is not announced if a cancel arrived
                    // during the load. In that case CANCELLED_LOADING overwrites the status
                    // loadPlaylist set, such as FRESH.
                    if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent response = new Intent();
                                response.setAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                response.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
                                response.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(response);
                            }
                        } else {
                            // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING. That status is sent so receivers can tell why the
                            // load failed.
                            Intent response = new Intent();
                            response.setAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS", status.name());
                            response.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(response);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so a call to setCurrentPlaylist during expansion does
                // not change the playlist being expanded.
                Playlist playlistCopy = currentPlaylist;

                if (playlistCopy != null) {
                    String playlistID = playlistCopy.id;
                    Playlist expanded;

                    // All four IDs must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for any other ID, including the default 0, and
                    // nothing here catches it.
                    int filesResID = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still passes this test when the
                    // flag is set. savePlaylist then rejects it with ERROR_SAVING after the
                    // EXPANDED broadcast.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                        expanded = null;
                    } else {
                        if (playlistCopy == null) {
                            expanded = null;
                        } else {
                            Resources res = getResources();
                            if (res == null) {
                                expanded = null;
                            } else {
                                // The builder is stored in the field so onStartCommand and
                                // onDestroy can cancel it. The new playlist keeps the ID, title
                                // and metadata of the current one and takes its tracks from the
                                // resource arrays.
                                expander = new Playlist.PlaylistBuilder(playlistCopy.id, playlistCopy.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(typesResID);

                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.description = playlistCopy.description;
                                    builder.imageUrl = playlistCopy.imageUrl;
                                    builder.author = playlistCopy.author;
                                    builder.link = playlistCopy.link;
                                    builder.itemClass = playlistCopy.activityClassName;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    expanded = null;
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel that lands while the builder is working
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expanded != null) {
                            // Steps run in order: status, AudioService cache, current playlist,
                            // broadcast, then the optional save. Because the current playlist is
                            // replaced first, a later SAVE intent writes the expanded version.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.updateCachedPlaylist(expanded);
                            if (expanded != null) {
                                Intent response = new Intent();
                                response.setAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                response.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(response);
                            }

                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist, so an
                    // error is reported with no filename or ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is current at the moment this intent is handled, which may be the
                // result of an earlier EXPAND.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent joins the worker queue.
     * That lets CANCEL set the flag and stop file or builder work right away. The CANCEL intent is
     * still passed to super and later reaches onHandleIntent, which does nothing with it, and
     * stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistFile.CacheState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
