/*
 * Runs the podcast playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloaded files, asks Podcast24401_PlaylistManager to load, expand or save the playlist,
 * and shows the tracks through a PlaylistAdapter in a RecyclerView. onStart binds both services
 * and registers four local broadcast receivers. onStop unbinds and unregisters them, saves an
 * expandable playlist and cancels the cache sync task, so service and receiver fields can be null
 * outside that window. Once the service plays this playlist, both share one Playlist object, and a
 * CacheSyncTask reconciles each row's cache status with the files on disk and the player. Track
 * context menus map group ids to ringtone setting, sharing, downloads, playback control and a
 * track-info dialog whose fetch state is kept across recreation.
 */
package com.mivorio.dev625086.app648218;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Main activity for the playlist
 */
public class Podcast24401 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, switched on by onCreateDialog and onPrepareDialog.
     * TRACK_INFO_DIALOG shows the collected track information; TRACK_INFO_PROGRESS_DIALOG is the
     * indeterminate wait, and preparing it starts the fetch that later replaces it with the info
     * dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Set by audioConnection when the bind completes and cleared only in onDestroy. After onStop
     * unbinds, it can still hold the old reference while audioServiceBound is false, so code that
     * tests this field alone does not prove the service is bound.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and nulled in onStop after unbinding. CacheSyncTask reads it once
     * into a local because onStop can null it on the main thread while the task runs in the
     * background.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All four receivers are registered and unregistered through it, so they
     * hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started reconciliation task. Each start replaces this reference, and
     * onStop cancels the task held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Category passed to Analytics.trackEvent for refresh and play events; getAnalyticsEventName
     * also builds on it.
     */
    private static final String ANALYTICS_EVENT_BASE = "Podcast";

    // Brings the cache status of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Constructor
         */
        public CacheSyncTask() {

        }

        /**
         *
         * Called in the worker thread to run the background task
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Becomes true whenever a cache entry's flag or status is changed. onPostExecute uses
            // it to decide whether the list must be redrawn.
            boolean rv = false;
            // Read once, since onStop may null the field on the main thread while this runs.
            final AudioCacheService audioCacheService = Podcast24401.this.audioCacheService;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task returns false, which leaves the list as it is.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            } else {
                // Both storage checks are taken once per run. Readability decides whether a cache
                // file can count as present; writability decides whether queued items may start
                // downloading.
                boolean hasDownloadPermission = StorageUtils.isExternalStorageReadable();
                boolean allowAutoDownload = StorageUtils.isExternalStorageWritable();
                // With a player bound, the loop does the file checks and also corrects playback
                // statuses. Stale PLAYING or STREAMING entries are stopped, and the current track
                // is set from the live player state.
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty().
                    // That does not matter, because every use of isCurrentItem below is paired
                    // with a test of isPlaylistPlaying.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int audioListCount = playlist.size();
                    // isCancelled is checked before each item, so cancel from onStop ends the run
                    // between items. The size is read once, so items added during a run are not
                    // visited.
                    for (int i = 0; i < audioListCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        // A null entry is skipped and the loop goes on to the next index.
                        if (audioItem == null) {
                            continue;
                        }
                        // Cache entries are keyed by the item's url in every call to the cache
                        // service.
                        String key = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (audioCacheService.isInCache(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            // A flagged entry claims a local file. The flag is cleared when the
                            // file cannot be confirmed, for example when storage is not readable,
                            // the entry has no file name, or the file was removed.
                            if (cacheItem.flagged) {
                                // True only if storage is readable, the entry names a non-empty
                                // file, and a file exists at the path the cache service builds
                                // from that name.
                                boolean hasLocalCache = hasDownloadPermission
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!hasLocalCache) {
                                    audioCacheService.setFileFlag(key, false);
                                    rv = true;
                                }
                            } else {
                                // An unflagged DOWNLOADED entry is flagged when its file is found,
                                // or reset to NONE when it is not, so the row stops offering a
                                // file that is gone. Either outcome changes the row, so rv is set
                                // in both cases.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean hasLocalCache = hasDownloadPermission
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasLocalCache) {
                                        audioCacheService.setFileFlag(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    rv = true;
                                }
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // A QUEUED entry starts its download here when storage is writable.
                            // Items that are not downloadable, or are live streams, are left
                            // queued.
                            if (allowAutoDownload
                                    && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                // Auto Download
                                if (audioItem.isDownloadable() && !audioItem.isLiveStream()) {
                                    audioCacheService.download(audioItem.url, false);
                                }
                            } else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                    || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING entry is stale when this playlist is not
                                // playing or the entry is not the current track. Example: track 3
                                // was streaming and the service moved on to track 4; track 3
                                // becomes STOPPED here, and track 4 is set below.
                                if (!isPlaylistPlaying
                                        || !isCurrentItem) {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    rv = true;
                                }
                            }
                        }
                        // The current track's status follows the player: STREAMING while playing
                        // and prepared, PLAYING while playing and not yet prepared, PAUSED while
                        // paused. Any other state leaves it unchanged. This step runs whether or
                        // not the url was found in the cache above.
                        if (isPlaylistPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isPrepared()) {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                }
                                rv = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                rv = true;
                            }
                        }
                    }
                } else {
                    // No audioService at this time, just handle cache file status
                    int audioListCount = playlist.size();
                    // Same file checks as in the branch above, without playback statuses or auto
                    // downloads, since there is no player to compare with.
                    for (int i = 0; i < audioListCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.url;
                        if (audioCacheService.isInCache(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.flagged) {
                                boolean hasLocalCache = hasDownloadPermission
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!hasLocalCache) {
                                    audioCacheService.setFileFlag(key, false);
                                    rv = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean hasLocalCache = hasDownloadPermission
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasLocalCache) {
                                        audioCacheService.setFileFlag(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    rv = true;
                                }
                            }
                        }
                    }
                }
            }

            return rv;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A cancelled task touches no views. Otherwise the list is redrawn only when some
            // entry changed, since notifyDataSetChanged rebinds every row.
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The playlist on screen. Once audioConnection adopts the service's instance, this field and
     * the service refer to the same object, so shuffle and repeat changes made here also reach
     * playback.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    // Display elements
    private SeekBar seekBar;
    /**
     * Set in onCreate. The service callbacks, receivers and playTrack call getAdapter on it
     * without a null check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last swatch color reported to onToolbarSwatchReady other than -1.
     */
    private int toolbarColor;

    /**
     * The last player error text. It is shown in the track title view and saved as StatusText so
     * onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * A ringtone request waiting on a permission or settings screen: the request code (1, 2 or 3)
     * and the track index, both -1 when nothing is waiting. onActivityResult and
     * onRequestPermissionsResult resume from these values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches for the ringtone, notification and alarm items. When one is false, its
     * context item is not added and its group does nothing in onContextItemSelected.
     */
    private boolean ringFeat = true;
    private boolean notifFeat = true;
    private boolean alarmFeat = true;
    /**
     * Set when the non-configuration instance is retained, and reset in onPause.
     */
    private boolean configRetained;

    /**
     * Share in the track context menu (group 4) and share in the options menu; when false, the
     * item is not added or is removed.
     */
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;

    /**
     * blinkTimer toggles this on each tick. The time view is shown when the value was true before
     * the toggle and hidden when it was false.
     */
    private boolean blinkVisible = false;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean audioServiceBound = false;
    // Avoids a second bind while the AudioService is still connecting
    private boolean audioServiceStarted = false;

    /**
     * Filled from AppUtils.getAppThemeId in onCreate while it is -1, and used to get the app name
     * for share text.
     */
    int podcastId = -1;

    // Track to play once the playlist is ready, or -1
    private int autoPlayTrack = -1;
    /**
     * Display rotation read at the end of onCreate, or -1 if no display was returned.
     */
    private int screenRotation = -1;

    /**
     * Default play mode from PodcastPreferences, read again on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Status and progress controls
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. onStop and playTrack clear it so the next use finds the
     * view again.
     */
    private TextView trackTitleView;

    /**
     * One Toast reused for the repeat and shuffle messages, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    private int defaultSwatchColor = -536870913;
    private int fallbackSwatchColor = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. Track-info results go through it so dialogs are changed on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Wraps the play intent in an immutable service PendingIntent. Download-and-play (group 11)
     * hands it to the cache service together with the download request.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        // With no flag but FLAG_IMMUTABLE (which Android 12 and later demand), an existing
        // PendingIntent with the same request code and an equal intent (extras not compared) is
        // returned with its old extras. Callers pass RequestCodes.next() so each request gets its own.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, and the title when it is
     * not empty. A PendingIntent that asks the manager to load Podcast24401_playlist.json is
     * attached under PLAYLIST_LOAD_INTENT.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {

        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this activity writes to audioService.playerType
        // throughout.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24401_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", trackTitle);
        }

        Intent loadIntent  = Podcast24401_PlaylistManager.createLoadIntent(context, "Podcast24401_playlist.json");
        // The load PendingIntent gets its own RequestCodes.next() code. With an equal code and an
        // equal intent, an earlier PendingIntent would be returned with its old extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }



    /**
     * Adopts the bound AudioService. An idle service is handed this playlist; a service already on
     * the same playlist lends this screen its playlist object. Then cache statuses are reconciled
     * and any pending autoplay or first play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {

                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this playlist with caching
                // on. A service busy with a different playlist is left as it is.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // Same playlist in the service: adopt the service's instance
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Taking the service's instance keeps a single object for both, so the
                        // current index and playback state shown in the rows are the ones the
                        // service changes.
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // Runs now that the player state is known. If the cache service is not bound yet,
                // the task returns at once, and cacheConnection runs another sync later.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A requested autoplay track wins over the default start at track 0. Both clear
                // playlistNeedsLoad so playback is not started twice by updateRecyclerView(). As
                // there, it starts only when the service is stopped, or paused on another playlist.
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist and autoPlayTrack is 2, so
                // mayStart is true and track 2 plays. If it were paused on this playlist, nothing
                // would start, and the request is dropped all the same.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistNeedsLoad = false;
                } else if (playlistNeedsLoad) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    playlistNeedsLoad = false;
                }
            }
            // Rebuilds the options menu so goto_current_track can appear now that the service is
            // known.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its old reference.
            audioServiceBound = false;
        }
    };
    /**
     * Bound and binding flags for the cache service, matching the pair used for AudioService.
     * onStart uses them to avoid binding twice.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it. onStart repeats both calls when the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24401_cache.dat");

            // Caching in the player is switched on only when it is playing this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // From here on, the adapter reads each row's cache status through the service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // A sync runs on each cache connection, since rows may show statuses from before the
            // bind.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }

        }
        // The adapter loses its cache source so rows stop reading from a service that has gone.
        @Override public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * True when the track resources let the manager expand the playlist. In that case the playlist
     * is loaded or expanded through the manager and saved in onStop; otherwise onCreate builds it
     * directly from the resources.
     */
    private boolean playlistExpandable;

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static current-playlist slot before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.action.SAVE",
                null, this, Podcast24401_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24401_playlist.json");
        Podcast24401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a LOAD of Podcast24401_playlist.json with maxAgeMilliseconds as its maximum age. The
     * outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.action.LOAD",
                null, this, Podcast24401_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24401_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Gives the manager a playlist with only name, source, play order, repeat OFF and item class,
     * then asks it to fill that playlist from the four track resource arrays and save the result.
     * Refresh progress starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24401_PlaylistManager.class);

        // Set minimal details in the PlaylistManager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24401/podcast_playlist_11";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // getPlayOrder keeps the current shuffle mode through a refresh.
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24401_Episode";
        Podcast24401_PlaylistManager.setCurrentPlaylist(builder.build());

        // Expand the playlist in the PlaylistManager and save it
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24401_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24401_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24401_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24401_track_types);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24401_playlist.json");
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * When true, the first moment both playlist and service are ready starts track 0, unless an
     * autoplay track was asked for. It is cleared once handled, so the start happens at most once.
     */
    private boolean playlistNeedsLoad;

    /**
     * Creates the adapter on the first call; later calls only swap in the current playlist and
     * cache source. The saved scroll position is then restored. Once both playlist and service
     * exist, a pending autoplay or first play is handled with the same start rule as
     * audioConnection.
     */
    private void updateRecyclerView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, episode click listener and context menu listener.
            // audioCacheService can still be null here; cacheConnection sets it on the adapter
            // later.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast24401);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Runs after each data change, so the list returns to the row saved by savePlaybackState.
        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // A requested autoplay track is used up even when the service is busy with this playlist,
        // so it is not retried on a later call.
        if (autoPlayTrack >= 0) {
            boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on another playlist. A
            // service that is playing, or paused on this playlist, is left alone.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isOurPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!playlistNeedsLoad) {
            return;
        } else {
            boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isOurPlaylist)) {
                playTrack(0);
            }
        }
        playlistNeedsLoad = false;
    }

    /**
     * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {

        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                // Without a playlist, the service's own play order is used.
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    // Receives broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so playback
            // from another screen does not move this seek bar or redraw these rows.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so play and pause indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text only while the seek bar is
                // known; onStop clears it.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.formatTime(progress);
                    setTimeText(currentTime);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // A player error replaces the track title with its message and is kept in
                // statusText for recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Stores the text before looking up the view, so it is saved even when no title view is found.
     */
    private void setStatusText(String errorMessage) {

        this.statusText = errorMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(errorMessage);
        }
    }

    /**
     * True only when a service is known, this screen has a playlist, and the service's playlist is
     * the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Status changes redraw the rows. A deleted file of this playlist shows a toast. A load of
     * either cache file reruns the sync. An error with text is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // indexOf gives -1 for a url that is not in this playlist, so deleting files
                    // of other playlists shows no toast.
                    int track = playlist.indexOf(fromUri);
                    if (track != -1) {
                        Toast.makeText(Podcast24401.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Only the two cache files this screen uses, the shared one and its own merged
                // one, start a new sync.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24401_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24401.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and filled by onPrepareDialog each time the
     * dialog is shown.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. They are filled when a fetch ends and saved in
     * onSaveInstanceState, so onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched. Non-null means a fetch is in progress; it is
     * saved as GettingTrackInfo and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of the last stream whose information could not be read, compared by isNewBadHtml.
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open. Its OK button or a cancel clears it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands a freshly loaded playlist to the AudioService, keeping the current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Acts only with a bound service and a non-null new playlist. The service's current item
        // is kept when the list is replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the object this screen shows, no index repair is
                // needed. Otherwise the new copy must be the same playlist, or the method returns
                // without touching the service.
                if (!audioPlaylist.isSame(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one actually playing.
                    // If not, the playing item is looked up in the new list, first as an item and
                    // then by url. Example: the service is at index 5, the item there is not the
                    // playing episode, and that episode sits at 3 in the new list, so the new
                    // current index becomes 3.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSameItem(audioPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOfItem(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's state is copied so the rows drawn from the new object show the
                // real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Callers pass the screen's playlist, so after this the service and the screen share
            // one object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // Receives broadcasts from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded or expanded playlist replaces the screen's playlist. A failed load starts
            // an expansion. An ERROR_EXPANDING status stops the refresh progress.
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Taken before the playlist is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or is on the old one.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with repeat OFF. Shuffle keeps the current order, which
                // getPlayOrder also reads before the swap.
                Playlist.RepeatMode repeatMode7 = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // The manager hands over its result through its static current playlist, not
                // through the intent.
                Playlist localPlaylist = Podcast24401_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {

                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode7;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateRecyclerView();
                    // A loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // A service that was idle or on the old playlist now plays from the new
                    // object.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that cannot be loaded is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode7 = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist localPlaylist = Podcast24401_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {

                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode7;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateRecyclerView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress stops once expansion has finished, whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name PlaylistStatus does
                    // not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * the SoundBoardActivity preferences, and shows message in the shared toast when it has text.
     * Menu choices pass null for a silent change; the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the setting for when the Service isn't running
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the UI thread and returns whether the write
                // succeeded.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons go to one listener, which tells them apart by its which argument. A back press
     * or outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }
    /**
     * True for a url that differs from the last one recorded as failing. A null url is never new.
     */
    private boolean isNewBadHtml(String failedUrl)
    {
        return failedUrl != null && !failedUrl.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package. Its result comes back to onActivityResult under request code 50, which resumes the
     * ringtone flow. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean rv = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                /* API 23 */) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

    /**
     * Second step of the ringtone flow, after write-settings. Below Android 10 it makes sure
     * storage write permission is held, explaining first when the system asks for that, and then
     * sets the sound. The request code is reused as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void checkPermissionThenSetRingtone(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // From Android 10 the sound goes into the media store without the permission (and it is
        // no longer granted).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After the rationale dialog, the permission is requested only on OK, using the stored
            // pending request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24401.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // The callback method gets the result of the request.
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes 1, 2 and 3 set the ringtone, notification and alarm sound, matching
                // context groups 1 to 3. Any other code sets nothing but still clears the pending
                // request.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for a ringtone, that the device has telephony. The
     * first failure is shown as a toast and ends the call. Otherwise SetRingtoneService is started
     * with the item, the playlist's asset folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {

        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (!isExternalStorageMounted) {
            // getRingtoneTypeName throws for any type other than ringtone, notification or alarm;
            // every caller here passes one of those three.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            String errorMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem itemToSet = null;
        if (playlist.isValidIndex(trackIndex)) {
            itemToSet = playlist.getItem(trackIndex);
        }

        if (itemToSet == null) {
            String errorMessage = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (itemToSet.isLiveStream()) {
            String errorMessage = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;

        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", itemToSet);
        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);

        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a reported PHONE_TYPE_NONE
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int type) {
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means external storage is mounted for reading and writing.
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        return storageMounted;
    }

    /**
     * Selects the track, hands the playlist to the service, and starts a PLAY for that index,
     * resuming from the cache's saved position when there is one. Nothing is sent when the adapter
     * has no item at the index or no service is known.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The index is set on the playlist before the service check, so the selection moves
            // even when playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);

        // The action and class come from the service itself, so the intent reaches the running
        // AudioService.
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

        // Example: a saved value of 65000 is sent as SEEK_TO 65000, and a saved 0 as SEEK_TO 0.
        int startPosition = 0;
        if (audioCacheService != null) {
            int fileSize = audioCacheService.getSavedPosition(audioItem.url);
            // Any value of 0 or more from getSavedPosition is sent as the start position. A negative
            // value leaves SEEK_TO out.
            if (fileSize >= 0) {
                startPosition = fileSize;
                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", startPosition);
            }
        }

        startService(intent);
        // Clearing the title view makes setStatusText look it up again.
        trackTitleView = null;

        // When the service is not currently bound, the same intent is used to bind.
        // audioServiceStarted stops onStart from binding a second time while this bind is pending.
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Looks up the time view lazily and does nothing when the layout has none.
     */
    private void setTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * On each tick, flips the time view between visible and invisible while the view is known.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible)
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then posts itself again after
     * 1000 ms while the service is playing. It stops once playback stops, the service is gone or
     * the seek bar is null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentTime = TimeFormatter.formatTime(currentPosition);
                    setTimeText(currentTime);
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gives podcast_event: the base in lower case followed by _event.
     */
    private static String getAnalyticsEventName() {

        String rv = ANALYTICS_EVENT_BASE.toLowerCase() + "_event";
        return rv;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, track title, time and ad views that
        // onCreate and the helpers look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static ParentChecker decides reachability with the material key.
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex) {
        // -1 leaves toolbarColor unchanged.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items. If a refresh
     * started before the menu existed, its progress starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action, refreshMenuItem stays null, which startRefreshProgress
        // treats as a menu that is not ready.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when an Options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that open a screen set intent and share the launch at the end. Playlist items
        // return false when there is no playlist, which hands the item to the superclass.
        Intent intent = null;
        boolean rv = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the playing index only when the service plays this
                // playlist and has a current index; otherwise a toast says there is no current
                // track.
                if (playlist != null && audioService != null) {
                    boolean isInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isInPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast24401_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The episode screen gets the playlist through the manager's static slot;
                        // the intent carries only the index.
                        Podcast24401_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    String errorMessage = getString(R.string.no_current_track);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    rv = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    rv = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    rv = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices change only the playlist object. The service sees them while it
                // shares that object.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    rv = false;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    rv = false;
                }
                break;
            case R.id.refresh:
                // Scroll and player state are saved before the playlist is rebuilt from the
                // resources.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_EVENT_BASE, "Refresh", "Podcast24401");
                break;
            case R.id.share:

                // When the service is active, the share text is its now-playing text (unless that
                // is the no-track string) followed by the current url. Otherwise it comes from the
                // playlist's current item. If both give nothing, the app name is used.
                boolean isInService = (audioService != null)
                        && audioService.isActive();
                String nowPlaying = "";
                if (isInService) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            // Stop is sent straight to the service whether or not it plays this playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
            rv = true;
        }

        // rv is false only for playlist items chosen without a playlist; those then go to the
        // superclass.
        return rv || super.onOptionsItemSelected(item);
    }

    /**
     * Formats title (album, artist, date) url, leaving out empty parts and the parentheses when
     * all three are empty, then wraps the result in the listening_to string. Example: title T, no
     * album, artist A and a date give T (A, formatted date) url. Without a title only the url is
     * used, and with neither the wrapper gets an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String rv = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                rv = audioItem.title;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasDate = audioItem.publishedDate != null && audioItem.publishedDate.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    rv += " (";
                    if (hasAlbum) {
                        rv += audioItem.album;
                        if (hasArtist) {
                            rv += ", " + audioItem.artist;
                        }
                        if (hasDate) {
                            // The date shows without a time, with the month abbreviated, in the
                            // device locale. DateParser.parse must return a Date here, as getTime
                            // is called on it.
                            Date parsed = DateParser.parse(audioItem.publishedDate);
                            rv += ", "
                                    + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasArtist) {
                            rv += audioItem.artist;
                            if (hasDate) {
                                Date parsed = DateParser.parse(audioItem.publishedDate);
                                rv += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else if (hasDate) {
                            Date parsed = DateParser.parse(audioItem.publishedDate);
                            rv += DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    rv += ")";
                }

                if (rv.length() > 0) {
                    rv += " ";
                }
                rv += audioItem.url;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                rv = audioItem.url;
            }
        }

        rv = getString(R.string.listening_to, rv);
        return rv;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context items carry the track index as their item id and the action as their group id,
        // as onCreateItemContextMenu adds them.
        int trackIndex = item.getItemId();
        int groupId = item.getGroupId();
        // An item with id -1 belongs to no track and goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Sound groups check write-settings first. Without that grant, the user is sent to the
            // system screen, and the request resumes in onActivityResult.
            case 1:
                if (ringFeat) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notifFeat) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmFeat) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Shares the same text format as the options menu share, built for the chosen
                // track.
                if (showShareItem) {
                    AudioItem audioItem = null;
                    String errorMessage = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.isLiveStream()) {
                        // A fresh code per request keeps each pending play intent separate, as
                        // noted at createPlayPendingIntent.
                        int requestCode = RequestCodes.next();
                        String audioTitle = audioItem.title;
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioTitle, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(ANALYTICS_EVENT_BASE, "Play", "Podcast24401");
                        } else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream or play
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_EVENT_BASE, "Play", "Podcast24401");
                break;
            case 16:
                // Pause the current Playlist Item if this is the active playlist & track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isActiveIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isActiveIndex(trackIndex)) {

                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // If it's the active track then go to the start
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isActiveIndex(trackIndex)) {

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String filename7 = playlist.getUrl(trackIndex);
                            int progress = 0;
                            audioCacheService.setProgress(filename7, progress);
                        }

                        refreshList = true;
                    } else {
                        // Otherwise reset the saved position
                        if (audioCacheService != null) {
                            String filename7 = playlist.getUrl(trackIndex);
                            int progress = 0;
                            audioCacheService.setProgress(filename7, progress);
                            refreshList = true;
                        }
                    }
                    // Rows are redrawn only when something was reset, since rewind items show only
                    // with a position past 0.
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play,
     * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     * Without a bound cache service only groups 1 to 4 and 6 are offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        boolean inPlaylist;

        // An invalid index, or no playlist, adds nothing to the menu.
        if (playlist==null || !playlist.isValidIndex(trackIndex)){
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Cache-dependent items appear only with a bound cache service. The first branch covers
        // downloadable remote items with no cached file; the second covers local or already cached
        // items.
        if (audioCacheService != null) {
            if (audioItem != null && audioItem.isDownloadable()
                    && !audioItem.isLocalFile()
                    && !audioCacheService.hasCachedFile(audioItem.url)) {

                if (downloadActionsEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.url);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also withheld while streaming. Example:
                        // STOPPED offers both 11 and 12, while STREAMING offers only 12.
                        canDownload = (status != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.url)
                                != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService != null
                        && audioCacheService.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
                    // Cancel appears only while the item is downloading.
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.url);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = (status != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);
                }
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                inPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaylistTrack = inPlaylist && playlist.isActiveIndex(trackIndex);
                // In this branch, pause, stop and rewind follow the live service. In the cached
                // branch below, they follow playlist.playbackState.
                if (isPlaylistTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Rewind needs a position past 0: the live position for the active track, the
                // saved position for any other.
                if (isPlaylistTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                inPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaylistTrack = inPlaylist && playlist.isActiveIndex(trackIndex);
                // Play is offered unless this is the active track of the playing playlist in state
                // Playing. Pause is offered for Playing or Preparing, and stop for every state but
                // Stopped.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isPlaylistTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlaylistTrack) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when a cached file exists, so local assets without a cache
                // entry do not get it.
                if (audioItem != null && audioCacheService.hasCachedFile(audioItem.url)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Sound, share and info items are added for every valid track, cached or not.
        if (ringFeat) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notifFeat) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification);
        }
        if (alarmFeat) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm);
        }
        if (showShareItem) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. If the grant is now present and a
        // request is waiting, the flow continues at the storage permission step; otherwise the
        // waiting request is dropped.
        if (requestCode == 50) {
            // Must match canWriteSettings()
            boolean canStartWriteSettings = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.System.canWrite(this);
            if (canStartWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Codes 1 to 3 name the sound type as in checkPermissionThenSetRingtone. The track
            // comes from pendingTrackIndex, which was stored before the request.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later result cannot reuse the old track
        // index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info fetch and dialog contents, the dialog's scroll offset while it shows,
     * the refresh flags and the status text. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView7 = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView7 != null) {
                // The offset is taken from the live dialog, so onPrepareDialog can scroll back to
                // it after recreation.
                trackInfoScrollY = scrollView7.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The refresh item, whose expanded action view shows progress. It is null until the menu is
     * built, and also when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu acts on
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed from its resources; onCreateOptionsMenu keeps the
     * refresh item only then.
     */
    private boolean needRefreshAction;

    /**
     * Example: an expansion started from onCreate runs before the menu exists, so only the flag is
     * set, and the progress appears when the menu is created.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred start, so a finished expansion does not show as running when the
     * menu appears later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads an autoplay track from the
     * intent, then gets the playlist. When the resources allow it, the playlist is loaded or
     * expanded through the manager; otherwise it is built directly. If the manager is already
     * loading or expanding, only the refresh flags and progress are restored, and the playlist
     * arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24401_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it skips a
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1) {
            podcastId = AppUtils.getAppThemeId(this);
        }

        // Restore previous state (including Dialogs) if it was saved
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved player error is shown again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent, played once playlist and service are both
            // ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotif = intent.getBooleanExtra("fromNotification", false);
        }

        playlistNeedsLoad = false;
        // The load or build is skipped while the manager is still busy, so a running expansion is
        // not started twice.
        if (!Podcast24401_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(this,
                    R.array.Podcast24401_track_types,
                    R.array.Podcast24401_track_files);
            if (playlistExpandable) {
                // The playlist receiver expands the playlist if it can't be loaded
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. onRestart passes the same value.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || pendingTrackItem != null) {
                    // Don't allow the list to change underneath the dialog
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Build the list of tracks directly if it is not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24401/podcast_playlist_11";
                // Builds the track list straight from the four resource arrays, with the same
                // name, source, order, repeat and item class as expandPlaylist uses.
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Podcast24401_track_files,
                        R.array.Podcast24401_track_titles,
                        R.array.Podcast24401_track_descriptions,
                        R.array.Podcast24401_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24401_Episode";
                playlist = trackBuilder.build();
                updateRecyclerView();
            }
        } else {

            // After recreation the refresh flags come from the saved state; on a fresh start they
            // are derived from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this,
                        R.array.Podcast24401_track_types,
                        R.array.Podcast24401_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows progress; a load in progress does not.
            boolean isProcessing = Podcast24401_PlaylistManager.isExpanding(this);
            if (isProcessing) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Negative positions are ignored. Otherwise the episode screen opens for that index, with the
     * playlist passed through the manager's static slot, and the launch goes through AdLoader.
     */
    @Override
    public void onEpisodeClick(int position) {

        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24401_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24401_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(Podcast24401.this, new IntentLauncher(Podcast24401.this, intent));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track under the same condition that onOptionsItemSelected checks
        // before opening the episode screen.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isInPlaylist && currentTrack != -1) {
                    hasCurrentTrack = true;
                }
            }
            gotoItem.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the pending item. audioService is nulled here, not in
        // onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the row saved by savePlaybackState in this activity's private preferences, or
        // to row 0 when none was saved.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the scroll position and information about the player state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty; row 0 is
            // saved then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences audioState = this.getPreferences(MODE_PRIVATE);
            if (audioState != null) {
                SharedPreferences.Editor editor = audioState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playbackState must be non-null here, since its name is read.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, reloads the ad and reads the manager's stored
        // status. EXPANDED starts a new expansion; SAVED starts a load with the one-day limit; any
        // other status changes nothing.
        if (playlistExpandable) {

            AdLoader.reload();

            PlaylistStatus playlistStatus = Podcast24401_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {

        // Binds AudioService, and starts and binds AudioCacheService, unless each is already bound
        // or binding. Then it registers the four receivers not yet registered. onStop undoes each
        // of these.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The started flag covers the gap between bindService and onServiceConnected.
        if (!audioServiceBound && !audioServiceStarted) {
            // Avoids a second bind while the service is connecting
            audioServiceStarted = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
                    this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds. BIND_ADJUST_WITH_ACTIVITY lets its process importance follow whether this
            // activity is visible.
            startService(startServiceIntent);
            bindService(startServiceIntent, cacheConnection,
                       Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (audioCacheBound && audioCacheService != null) {
            // If the cache service stayed bound, its cache files are selected again, as in
            // cacheConnection.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24401_cache.dat");
        }

        // Broadcasts from AudioCacheService
        if (audioCacheServiceReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            // An intent matches only if every category it carries is in the filter, so broadcasts
            // with no category or only DEFAULT get through.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Broadcasts from AudioService
        if (audioServiceReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24401.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast24401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling ends the sync at its next isCancelled check, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The started flag is reset with the bound flag so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter drops the cache source before the service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Called while audioCacheService is still set; the reference is nulled a few steps later.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            // With the field null, CacheSyncTask and the menus treat the cache as absent until the
            // next bind.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
                    setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Force the views to be looked up again
        trackTitleView = null;
        seekBar = null;

        // Collapses any expanded refresh view and drops a deferred start.
        stopRefreshProgress();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        // Play starts the playlist's current index in the service. Pause and stop go straight to
        // the service. Prev and next move the service when it plays this playlist, or else only
        // the selection. The shuffle and repeat indicators cycle their modes and show a toast.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The playlist's current index is sent as it is, including -1 when none is
                        // selected.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_EVENT_BASE, "Play", "Podcast24401");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            case R.id.prev:
                // Without playback of this playlist, only move the selection
                if (isPlayingThisPlaylist()) {
                    Intent rewindIntent = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(rewindIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle7Mode;
                String message;
                // Flips between SEQUENTIAL and SHUFFLE based on the order getPlayOrder reports.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle7Mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle7Mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = shuffle7Mode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeat7Mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat7Mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the info dialog around an inflated view that onPrepareDialog fills, and the
        // progress dialog whose cancel stops a running fetch. Other ids go to the superclass.
        Dialog dialog = null;
        switch(id) {

            // Shows the collected track information
            case TRACK_INFO_DIALOG:
                LayoutInflater mInflater = LayoutInflater.from(this);
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing either way marks the dialog as not showing, so recreation
                            // does not bring it back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does work only while a fetch is running. removeDialog
                        // discards the dialog, so the next showDialog builds and prepares a fresh
                        // one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the info dialog, fills each section from the fields and hides the heading, divider
        // and text of any empty one. For the progress dialog, starts the fetch: stream info for a
        // live stream that has not failed before, asset metadata for a local asset, remote
        // metadata for anything else.
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the no-title string instead of a blank.
                        if (trackInfoTitle==null || trackInfoTitle.length() == 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeaderDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream details and description follow one rule:
                    // heading, divider and text are visible when the value is non-empty, and all
                    // three are GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistHeaderDivider != null) {
                            artistHeaderDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistHeaderDivider != null) {
                            artistHeaderDivider.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeaderDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum!=null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumHeaderDivider != null) {
                            albumHeaderDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumHeaderDivider != null) {
                            albumHeaderDivider.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeaderDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearHeaderDivider != null) {
                            yearHeaderDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearHeaderDivider != null) {
                            yearHeaderDivider.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeaderDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast!=null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeaderDivider != null) {
                            shoutcastHeaderDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastHeaderDivider != null) {
                            shoutcastHeaderDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeaderDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeaderDivider != null) {
                            descriptionHeaderDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the new text has been laid out; the
                            // stored offset comes from onSaveInstanceState or is 0 for a new
                            // result.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scroll to the stored position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionHeaderDivider != null) {
                            descriptionHeaderDivider.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // The pending item is read once. With none, the error runnable below closes the
                // dialog.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.isLiveStream()) {
                        // Only query a stream that hasn't already failed
                        if (isNewBadHtml(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Podcast24401StreamInfoListener(this, trackItem));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{trackItem.url});
                            return;
                        }
                        // A stream that failed before skips the query and shows its title and
                        // description with no stream details.
                        fetchTrackInfo(trackItem, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new Podcast24401TrackInfoResultCallback(this, trackItem);
                    if (trackItem.isLocalAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = trackItem.url;
                            String folder = playlist.assetDir;
                            // The asset path is folder/url, or just url when the playlist has no
                            // asset folder. Example: folder audio and url ep1.mp3 give
                            // audio/ep1.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for an asset it cannot open, which is
                            // handled below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            // The failed fetch is ended before posting, so state saved on
                            // recreation holds no fetch.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted so the item's own info replaces the progress dialog
                                // after showDialog has finished with it.
                                handler.post(new Podcast24401ShowTrackInfoRunnable(this, trackItem));
                            }
                            return;
                        }
                    }
                    // Any item that is neither a live stream nor a local asset is fetched remotely
                    // by url.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.url});
                    return;
                }
                // Without a pending item the progress dialog is closed again right away, with the
                // error toast.
                if (handler != null) {
                    handler.post(new Podcast24401TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Update Info displayed for a stream: title and server statistics.
     */
    void fetchTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        // Marks the fetch as ended at once. The dialog swap runs on the handler, so it happens on
        // the UI thread after the current call returns.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo = "";
                    String newTrackName = "";
                    // Compared by reference with StreamInfo.empty(). With data, the title gets two
                    // line breaks and the now-playing text when there is any, and the stream
                    // section lists online state, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (streamInfo != null && streamInfo!=StreamInfo.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (streamInfo.getNowPlaying().length() > 0) {
                            newTrackName = trackItem.title + EOL + EOL + streamInfo.getNowPlaying();
                        } else {
                            newTrackName = trackItem.title;
                        }
                        String status = "";
                        // online is read as a flag: any non-zero value shows the online string.
                        if (streamInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo = status + EOL
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + EOL
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + EOL
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + EOL
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        newTrackName = trackItem.title;
                    }
                    trackInfoTitle = newTrackName;
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream results have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Static switch for the download items, groups 11 and 12, in the context menu.
     */
    private static boolean downloadActionsEnabled = true;

    /**
     * Ends the fetch once its result is in, as fetchTrackInfo does: the track-info helpers
     * (Podcast24401TrackInfoResultCallback, Podcast24401ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    static void clearTrackInfo(Podcast24401 podcast) {
        podcast.metadataTask = null;
        podcast.pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at its top, as fetchTrackInfo leaves it.
     */
    static void updateTrackInfoView(Podcast24401 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    static void refreshTrackInfoMenu(Podcast24401 podcast) {
    }
}
