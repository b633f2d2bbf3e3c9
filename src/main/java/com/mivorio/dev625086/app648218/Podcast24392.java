/*
 * Displays a podcast episode list in a RecyclerView and routes row taps, per-row context-menu
 * actions and player buttons to a bound audio playback service and a bound audio cache (download)
 * service. The playlist is either built directly from resource arrays or obtained from a playlist
 * manager service, which loads, expands and saves a JSON file and reports back by local broadcast;
 * PlaylistManagerReceiver then installs the result in the adapter and, when appropriate, in the
 * playback service. onStart binds both services and registers four local receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters them, so the two must stay paired. A
 * background CacheSyncTask reconciles cache entries with files on storage and with the current
 * playback state. Setting a track as ringtone passes through write-settings and storage permission
 * steps, with pendingRingtoneType and pendingTrackIndex carrying the request between them.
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

/**
 * Acts as its own click listener for the player buttons, and as the adapter's listener for row
 * taps and row context menus. Most state lives in fields shared between the lifecycle callbacks,
 * the two ServiceConnection objects, the broadcast receivers and the background CacheSyncTask, so
 * the null checks on audioService, cacheService and playlist throughout cover the windows before
 * binding and after unbinding.
 */
public class Podcast24392 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    //region Constants

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These values serve twice: as menu group ids in onCreateItemContextMenu and
     * onContextItemSelected, and as permission request codes passed to requestPermissions and
     * matched in onRequestPermissionsResult.
     */
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Group ids for the cache and transport entries of the row menu. The row position is carried
     * separately as the item id, so one group id per action is enough for onContextItemSelected to
     * dispatch.
     */
    private static final int DOWNLOAD_AND_PLAY_FILE = 11;
    private static final int DOWNLOAD_FILE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM_FILE = 14;
    private static final int PLAY_FILE = 15;
    private static final int PAUSE_FILE = 16;
    private static final int STOP_FILE = 17;
    private static final int REWIND_FILE = 18;
    private static final int DELETE_FILE = 19;

    /**
     * Ids for the managed dialogs. showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //endregion

    //region Fields

    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set when the playback service connects and cleared in onDestroy. It stays null until the
     * first bind completes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound becomes true only in onServiceConnected, while cacheStarted is set as soon as the
     * bind is requested; together they stop onStart from binding a second time while a bind is
     * still pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent reconciliation task. It is replaced on every connect or cache LOADED broadcast,
     * and onStop cancels the latest one.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Contents of the track info dialog. onSaveInstanceState writes them out and onCreate reads
     * them back, so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL equal to this value skips the remote stream-info fetch (see isNewBadHtml).
     * Volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays qualify for expansion; the playlist then comes from the
     * playlist manager and is saved back in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once the service is available, unless autoPlayTrack
     * already requested a specific one.
     */
    private boolean autoPlayFirst;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; both dialog dismiss paths reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the adapter. When the service already holds a matching playlist, this
     * field is switched to the service's instance, so changes to it also reach the service.
     */
    private Playlist playlist;
    private CacheSource playbackSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    private String statusText;

    int accentColor = -1;
    /**
     * Both pending values are -1 when no ringtone request is in progress. They carry the requested
     * type and row across the confirm dialogs, the settings screen and the permission prompt.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Reused for shuffle and repeat messages, so a new message replaces the text of the current
     * toast instead of stacking a new one.
     */
    private Toast toast = null;
    private int toolbarTitleColor = -536870913;
    private int toolbarSubtitleColor = -536870913;
    /**
     * serviceStarted is set when a bind is requested and serviceBound when it completes; onStart
     * binds only if neither is set, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Initialised to true and not reassigned in this class, so the ringtone, notification and
     * alarm menu actions always proceed into the permission checks.
     */
    private boolean ringtonePermissionPending = true;
    private boolean notificationPermissionPending = true;
    private boolean alarmPermissionPending = true;
    /**
     * Control whether the share entry is offered in the row menu and whether the toolbar share
     * item is shown as an action.
     */
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the current display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    //endregion

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();

            // Make sure the adapter holds the same playlist instance as the service.
            if (playlist != null && audioService != null) {
                Playlist playList = audioService.getPlaylist();
                // Case 1: the service holds a non-empty playlist matching ours, so ours is
                // replaced by the service's instance and the adapter is pointed at it, leaving one
                // shared object. Case 2: the service has no playlist or an empty one, so ours is
                // handed over. Case 3: the service holds a different non-empty playlist; neither
                // branch runs and the service keeps playing it.
                if (playList != null && playList.size() != 0) {
                    if (playlist.isSamePlaylist(playList)) {
                        playlist = playList;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playList);
                        }
                    }
                }
                else {
                    // Set the main playlist into the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                isCacheEnabled();

                // Update download cache info for visible buttons.
                cacheSyncTask = new CacheSyncTask();
                // A fresh task reconciles cache indicators now that the service's playing item can
                // be compared against each row.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared after one attempt so a later reconnect does not restart playback. As in
                // updateAdapter, playback starts only when the service is stopped, or paused on a
                // different playlist.
                boolean playlistMatchesServicePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playlistMatchesServicePlaylist). Example: service paused on this same playlist
                // gives false || (true && false), which is false, so no autoplay; paused on
                // another playlist gives true, so playback may start.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused()
                        && !playlistMatchesServicePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is first switched to the shared cache file, then this activity's
            // own cache file is merged into it; both steps are repeated in onStart when the
            // service is already bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24392_cache.dat");
            isCacheEnabled();

            // Caching is turned on in the playback service only while it is playing this
            // activity's playlist, so another playlist's settings are left alone.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Lets the rows query download status through the newly bound cache service.
                adapter.setCacheSource(cacheService);
            }

            // Update download cache info for visible buttons.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // After a disconnect the adapter's cache source is cleared, so rows no longer query
            // the gone service.
            playbackSource = null;
            isCacheEnabled();
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    //region Animation

    private BlinkTimer blinkTimer
        = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the current-time label between visible and invisible, producing a
            // blink; nothing happens until the label has been found.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //endregion

    //region Progress Updater

    private Runnable progressUpdater
        = new Runnable() {
        @Override
        public final void run() {
            TextView currentTimeView;
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no usable position; the bar is
                    // still set to that value and the label shows 0:00.
                    int currentPosition
                        = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // The time label is looked up once and cached in the field; onStop does
                        // not clear this cache.
                        currentTimeView = Podcast24392.this.currentTimeView;
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                            Podcast24392.this.currentTimeView = currentTimeView;
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                TimeFormatter.formatTime(currentPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        currentTimeView = Podcast24392.this.currentTimeView;
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                            Podcast24392.this.currentTimeView = currentTimeView;
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Reposts itself one second later only while playing, so the loop stops by
                    // itself on pause or stop and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Reached only when the seek bar is null.
                updatePlayerControls();
            }
        }
    };

    //endregion

    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {

        // Wraps createPlayIntent in an immutable PendingIntent that starts AudioService. The
        // caller supplies a unique requestCode so PendingIntents for different tracks are not
        // merged by the system.
        Intent intent = createPlayIntent(context, playlist,
            trackIndex, title);

        return PendingIntent.getService(context,
            requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the PLAY command for AudioService with the track index, player type, optional
     * playlist id, the playlist manager's key prefix and an optional title, plus a nested
     * PendingIntent with which the service can reload the playlist file.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String title) {

        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
            null, context, AudioService.class);
        intent.putExtra(
            "com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

        // Same player type value that the activity assigns to audioService.playerType everywhere
        // else.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

        // The playlist id is added only when a playlist exists; an empty title is also omitted
        // rather than sent as an empty extra.
        if (playlist != null) {
            intent.putExtra(
                "com.mivorio.dev625086.app648218.extra.PLAYLIST_ID",
                playlist.id);
        }

        intent.putExtra(
            "com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast24392_PlaylistManager.getKeyPrefix());

        if (title != null
            && !title.isEmpty()) {
            intent.putExtra(
                "com.mivorio.dev625086.app648218.extra.TITLE",
                title);
        }

        // Lets the service reload the playlist if it has lost it.
        Intent playListIntent =
            Podcast24392_PlaylistManager.createLoadIntent(
                context, "Podcast24392_playlist.json");

        // RequestCodes.next() supplies a new request code, so this nested PendingIntent stays
        // distinct from others built around the same load intent.
        intent.putExtra(
            "com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(
                context, RequestCodes.next(),
                playListIntent, PendingIntent.FLAG_IMMUTABLE));

        return intent;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as the list screen rather than a detail screen for the base activity.
        return false;
    }

    //region Broadcast Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TextView currentTimeView;

            // Every playback broadcast is ignored unless the service is playing this activity's
            // playlist, so updates for another playlist do not redraw this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change may alter the indicator of any row, so the whole list is rebinds.
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast carries the position, so the bar and label are updated without
                // asking the service; with no seek bar the call falls back to
                // updatePlayerControls.
                if (seekBar != null) {
                    int currentPosition
                        = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    currentTimeView = Podcast24392.this.currentTimeView;
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                        Podcast24392.this.currentTimeView = currentTimeView;
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(
                            TimeFormatter.formatTime(currentPosition));
                    }
                }
                else {
                    updatePlayerControls();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title text and is kept for saving
                // across recreation.
                String statusText
                    = intent.getStringExtra(
                    "com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    showStatusText(statusText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Decided before the playlist field is replaced: the service's playlist is updated
            // later only if it had none or held the playlist currently shown.
            boolean audioServicePlaylistSet;

            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                audioServicePlaylistSet = false;

                if (audioService != null) {
                    Playlist servicePlaylist
                        = audioService.getPlaylist();
                    if (servicePlaylist == null
                        || servicePlaylist.isSamePlaylist(playlist)) {
                        audioServicePlaylistSet = true;
                    }
                }

                // Captured while the old playlist is still in place: getPlayOrder reads its
                // shuffle mode, carrying the user's choice over, and getDefaultRepeatMode gives
                // OFF.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = getPlayOrder();

                Playlist loadedPlaylist
                    = Podcast24392_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    // The field was just assigned, so syncServicePlaylist receives the same object
                    // as the field. It must run before updateAdapter so the current index and
                    // playback state are copied in before rows are bound. savePlaylist then writes
                    // the merged result back through the manager.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (audioServicePlaylistSet) {

                        // Update the service's playlist,
                        // so that it can handle the song advancement.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    updateModeIndicators();
                    updatePlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The file does not exist, or is expired.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that the playlist is not saved here and the
                // mode indicators and player controls are not updated; the refresh animation is
                // stopped in every case, including when no playlist arrived.
                audioServicePlaylistSet = false;

                if (audioService != null) {
                    Playlist servicePlaylist
                        = audioService.getPlaylist();
                    if (servicePlaylist == null
                        || servicePlaylist.isSamePlaylist(playlist)) {
                        audioServicePlaylistSet = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = getPlayOrder();

                Playlist loadedPlaylist
                    = Podcast24392_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (audioServicePlaylistSet) {

                        // Update the service's playlist,
                        // so that it can handle the song advancement.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus constant name.
                String statusMessage
                    = intent.getStringExtra(
                    "com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING has an effect, stopping the refresh animation started by
                // refreshPlaylist; other statuses are ignored.
                if (statusMessage != null) {
                    PlaylistStatus status
                        = PlaylistStatus
                        .valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is shown and the service holds that same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //endregion

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Updates the service from newPlaylist while keeping the service's current track. Returns
        // early, touching nothing, when the service holds some unrelated playlist. When the
        // service has no playlist, newPlaylist is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the field before calling, so this compares the service's playlist
                // with newPlaylist itself. When isSame reports a match, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first by item and then by URL; for example, an item at index 4 in
                    // the old list that is now third gives index 2.
                    if (currentTrack == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOfItem(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(serviceItem.url);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An unmatched track leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The state is copied even when no track was matched. onCreateItemContextMenu
                // later reads it from playlist.playbackState instead of asking the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service was non-null and did not return early, including when
            // it had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private String formatTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.publishedDate;
                boolean hasAlbum
                    = (album != null && album.length() > 0);
                boolean hasArtist
                    = (artist != null && artist.length() > 0);
                boolean hasYear
                    = (year != null && year.length() > 0);
                // Album is listed before artist, and the date comes last in each combination;
                // commas separate only the parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " ";
                    title += "(";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            // publishedDate is parsed by DateParser and shown as an abbreviated
                            // locale date.
                            String date =
                                DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", ";
                            title += date;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            String date =
                                DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                            title += ", ";
                            title += date;
                        }
                    }
                    else if (hasYear) {
                        String date =
                            DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                        title += date;
                    }
                    title += ")";
                }
                // title is non-empty in this branch, so a space always separates it from the URL.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
                trackTitle = title;
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }

        trackTitle =
            getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    /**
     * Stores the request, then either acts at once (permission held) or asks for
     * WRITE_EXTERNAL_STORAGE. The request type doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound to set. The pending fields are cleared on the
     * immediate path and on every refusal.
     */
    private void startWithStoragePermission(int requestType, int index) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale is due, a confirm dialog explains it first; only the
            // OK button goes on to the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType is still the requestType stored above,
                                    // so the request code matches the case in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Podcast24392.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestType);
            return;
        }
        // Permission already held: the CONTEXT_SET_AS_* type maps to the matching RingtoneManager
        // type; any other value does nothing.
        switch (requestType) {
            case CONTEXT_SET_AS_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_SET_AS_ALARM_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the playlist file.
     *
     * @param maxAge The maximum age for the playlist file, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The playlist manager receives the file name and maximum age; its answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.LOAD", null,
            this, Podcast24392_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24392_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a stream and opens the info dialog. The fetch state is
     * cleared at once so onSaveInstanceState no longer saves a finished fetch; the UI work is
     * posted to the main-thread handler because this can be called from a task callback.
     */
    void showTrackInfo(final AudioItem trackItem,
                               final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfoShoutcast;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Both null and the shared empty StreamInfo fall to the else branch, which
                    // shows the title only.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator =
                            System.getProperty("line.separator");
                        String info = streamInfo.getNowPlaying();
                        // When now-playing text exists it is appended to the title after a blank
                        // line.
                        if (info.length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + info;
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Stream details are assembled as five lines: online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Album, artist and year are cleared for streams, so onPrepareDialog hides
                    // those rows; scroll starts at the top.
                    Podcast24392.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24392TrackInfoResultCallback, Podcast24392ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearCurrentTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs
     * onPrepareDialog, which fills the dialog's views from the fields.
     */
    void refreshTrackInfoView() {
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false, so a stream
     * without a URL shows empty info.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Fixed results kept for their call sites.
    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, fileName is non-empty and the path the service
     * resolves for it exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lower-cases "Podcast" and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    //region Indicators

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so this returns true
        // there.
        boolean isWritePermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWritePermission = Settings.System.canWrite(this);
        }
        else {
            isWritePermission = true;
        }
        return isWritePermission;
    }

    /**
     * Returns true when the TelephonyManager cannot be obtained, and otherwise true unless the
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneRadio = true;
        if (telephonyManager != null) {
            hasPhoneRadio = telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneRadio;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Dialog Confirmation

    /**
     * @param trackId The track's index within the playlist.
     * @param type    One of RingtoneManager.TYPE_RINGTONE,
     *                RingtoneManager.TYPE_NOTIFICATION or
     *                RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int trackId, int type) {

        // Checks run in order: external storage mounted, a playlist exists, the index is valid and
        // yields an item, the item is not a live stream, and for the ringtone type a phone radio
        // exists. Each failure shows a toast and stops.
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem valueToSet = null;
        if (playlist.isValidIndex(trackId)) {
            valueToSet = playlist.getItem(trackId);
        }
        if (valueToSet == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (valueToSet.sourceType.isStream()) {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (!hasPhoneRadio()
                    && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // The actual work is left to SetRingtoneService, which receives the item, the
                // playlist's asset folder and the RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", valueToSet);
                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return name;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons, so each caller switches on the button id; a back press
        // or outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //endregion

    private void showStatusText(String message) {
        // The message is stored so onSaveInstanceState can keep it; the title view is looked up
        // once and cached, and onStop clears that cache.
        statusText = message;
        TextView trackTitleView = this.trackTitleView;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            this.trackTitleView = trackTitleView;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as a row no longer attached to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24392_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is published through the manager's static current playlist before launch,
        // while the intent carries only the index; CLEAR_TOP reuses an existing episode screen
        // above this one.
        Podcast24392_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-row menu. Each entry uses the action constant as group id and the row
     * position as item id. Remote tracks that are not downloaded get download, stream and
     * transport entries. Local or downloaded tracks get play, pause and stop driven by
     * playlist.playbackState. Everything except the ringtone, notification and alarm entries,
     * share and track info needs the cache service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. With no cache service bound, only the
        // ringtone, notification, alarm, share and track info entries appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers remote downloadable tracks with no cached file; local files
                // and cached downloads take the else branch.
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.isLocalFile()
                    && !cacheService.hasCachedFile(trackItem.url)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // The status is read once into status inside the condition; download is
                        // offered unless the track is queued, downloading, downloaded or playing.
                        boolean canDownload = cacheService != null
                            && (status = cacheService.getStatus(trackItem.url)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the track is streaming, since it
                            // is already being heard; plain download stays available.
                            if (cacheService.getStatus(trackItem.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_FILE, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_FILE, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null
                        && cacheService.getStatus(trackItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                        && (status = cacheService.getStatus(trackItem.url)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(STREAM_FILE, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this playlist and the
                    // row is its active index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isActiveIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_FILE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the current track while playing or paused, and rewind
                    // only if the service position is past 0; for other tracks, rewind depends on
                    // a saved position in the cache.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_FILE, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(trackItem.url) > 0) {
                        menu.add(REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isActiveIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // The state comes from playlist.playbackState, which syncServicePlaylist
                    // copies from the service, rather than from a new service query.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play appears for every non-current row and for the current row unless it is
                    // playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_FILE, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_FILE, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current row in every state except Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_FILE, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(trackItem.url) > 0) {
                        menu.add(REWIND_FILE, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for this track.
                    if (trackItem != null && cacheService.hasCachedFile(trackItem.url)) {
                        menu.add(DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // These entries are added for every valid row, whether or not the cache service is
            // bound.
            menu.add(CONTEXT_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            menu.add(CONTEXT_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification);
            menu.add(CONTEXT_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm);
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    // ClickListener for the player controls.

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the shown playlist to the service first, then asks it to play the
            // playlist's current index, or 0 if there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent
                        = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    intent
                        .putExtra(
                            "com.mivorio.dev625086.app648218.extra.TRACK_INDEX",
                            playlist != null
                                ? playlist.getCurrentIndex() :
                                0
                            );
                    intent
                        .putExtra(
                            "com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
                            2
                            );
                    startService(intent);
                    // The analytics event name and title are computed but only the fixed category,
                    // action and label reach trackEvent.
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24392");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service;
                // otherwise only the shown playlist's current index moves and the rows are
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getRewindAction(),
                        null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                        audioService.getSkipAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder, which reads the
                // playlist first, then the service, and defaults to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                String shuffleText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText =
                        getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText =
                        getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(shuffleText);
                toast.show();
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist; setRepeatMode applies it to the service, the playlist and
                // preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String repeatText;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatText =
                            getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatText =
                            getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatText =
                            getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu. An id of -1 is not a row entry and is passed to the superclass.
        int trackId = item.getItemId();
        boolean handled = true;
        if (trackId != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                // Only the item is stored here; onPrepareDialog for the progress dialog starts the
                // actual fetch.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_SET_AS_RINGTONE:
                    // Without write-settings permission, the user is first sent to the system
                    // settings screen; onActivityResult resumes with the storage check once it is
                    // granted.
                    if (ringtonePermissionPending) {
                        if (canWriteSettings()) {
                            startWithStoragePermission(CONTEXT_SET_AS_RINGTONE, trackId);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_SET_AS_RINGTONE, trackId);
                        }
                    }
                    break;
                case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            startWithStoragePermission(CONTEXT_SET_AS_NOTIFICATION_SOUND, trackId);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_SET_AS_NOTIFICATION_SOUND, trackId);
                        }
                    }
                    break;
                case CONTEXT_SET_AS_ALARM_SOUND:
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            startWithStoragePermission(CONTEXT_SET_AS_ALARM_SOUND, trackId);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_SET_AS_ALARM_SOUND, trackId);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareEnabled) {
                        // Builds plain-text share content from formatTrackTitle, falling back to
                        // the app name; a missing playlist or item shows a toast and nothing is
                        // shared.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackId);
                            if (trackItem != null) {

                                // Get the proper text for the share intent.
                                String trackTitle =
                                    formatTrackTitle(trackItem);
                                if (trackTitle.length() == 0) {
                                    String appName =
                                        AppUtils.getAppName(this, accentColor);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }

                                shareIntent
                                    = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent
                                    .putExtra(Intent.EXTRA_TEXT,
                                        trackTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            // Only downloadable, non-stream tracks qualify; others are ignored
                            // without a message.
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.sourceType.isStream()) {
                                    // The download's autoplay PendingIntent later starts
                                    // AudioService with a PLAY intent for this row, so playback
                                    // begins once the file is cached.
                                    int requestCode = RequestCodes.next();
                                    PendingIntent pendingIntent =
                                        createPlayPendingIntent(this, playlist,
                                            trackId, trackItem.title,
                                            requestCode);
                                    if (pendingIntent != null) {
                                        // With the cache service bound it is called directly;
                                        // otherwise the same request goes out as a DOWNLOAD intent
                                        // to AudioCacheService with AUTOPLAY set.
                                        if (cacheService != null) {
                                            cacheService.downloadFile(trackItem.url, false,
                                                true, pendingIntent);
                                        }
                                        else {
                                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", trackItem.url);
                                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Podcast", "Play", "Podcast24392");
                                    }
                                    else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Play and stream share one path; playTrackAt decides nothing about streaming, and
                // the cache state handles it.
                case PLAY_FILE:
                case STREAM_FILE:
                    playTrackAt(trackId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24392");
                    break;
                case PAUSE_FILE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the row is the active track of this
                            // playlist in the service; otherwise the selection is ignored.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isActiveIndex(trackId)) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case STOP_FILE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isActiveIndex(trackId)) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case REWIND_FILE:
                    // For the active track, the service seeks to 0 and the cache's saved progress
                    // is reset. For other rows, only the saved progress is reset, which needs the
                    // cache service. Rows are redrawn only if something changed.
                    boolean needRefresh = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isActiveIndex(trackId)) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                AudioCacheService cacheService = this.cacheService;
                                if (cacheService != null) {
                                    String atUri = playlist.getUrl(trackId);
                                    cacheService.setProgress(atUri, 0);
                                }
                                needRefresh = true;
                            }
                            else {
                                AudioCacheService cacheService = this.cacheService;
                                if (cacheService != null) {
                                    String atUri = playlist.getUrl(trackId);
                                    cacheService.setProgress(atUri, 0);
                                    needRefresh = true;
                                }
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.sourceType.isStream()) {
                                    // Download without autoplay; the unbound fallback sends
                                    // AUTOPLAY false and no PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.url,
                                            false);
                                    }
                                    else {
                                        intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                                            trackItem.url);
                                        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                case CANCEL_DOWNLOAD:
                    // Cancel needs the bound cache service and has no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                case DELETE_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackId);
                        if (trackItem != null) {
                            // Deletes the cached file directly or, when unbound, via a DELETE
                            // intent; the DELETED broadcast later shows a toast if the URL is in
                            // this playlist.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.url);
                            }
                            else {
                                intent
                                    = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                                    trackItem.url);
                                startService(intent);
                            }
                        }

                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24392_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        // Fixed size lets the RecyclerView skip remeasuring itself when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the theme id is read once per instance.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppThemeId(this);
        }

        boolean showingTrackInfo;
        if (savedInstanceState != null) {

            // The local showingTrackInfo also becomes true when an unfinished fetch item was
            // saved, while the field keeps the saved dialog flag; both feed the maxAge choice
            // below.
            showingTrackInfo
                = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml
                = savedInstanceState.getString("LastBad7Html");
            trackInfoItem
                = (AudioItem) savedInstanceState
                .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle
                = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                = savedInstanceState.getString("TrackInfoDescription");
            // Scroll offset for the track info description, defaulting to the top.
            trackInfoScrollY
                = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText
                = savedInstanceState
                .getString("StatusText");

            // A saved status message is put back into the title view right away.
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady
                = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");

            needRefreshAction
                = savedInstanceState
                .getBoolean("NeedRefreshAction");

            playlistExpandable
                = savedInstanceState
                .getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after rotation does not restart
        // the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack
                = intent
                .getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only an explicit AutoPlayTrack extra can trigger autoplay from
        // this screen.
        autoPlayFirst = false;

        // If the manager is already loading, no second load is started; its broadcast will arrive
        // at the receiver registered in onStart.
        if (!Podcast24392_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResources(this,
                    R.array.Podcast24392_track_types, R.array.Podcast24392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms, 24 hours, normally, and 0 when a track info dialog was
                // showing or being fetched.
                loadPlaylist(
                    !this.showingTrackInfo
                        && !showingTrackInfo
                        ? 86400000L
                        : 0L);
            }
            else {
                // Non-expandable playlists are built in place from the four resource arrays, with
                // repeat off and this activity's episode class, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24392/podcast_playlist_2";
                Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this,
                        R.array.Podcast24392_track_files,
                        R.array.Podcast24392_track_titles,
                        R.array.Podcast24392_track_descriptions,
                        R.array.Podcast24392_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.MANUAL;
                loadedBuilder.shuffleMode = getPlayOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24392_Episode";
                playlist = loadedBuilder.build();
                updateAdapter();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; after recreation it came
            // from saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResources(this,
                        R.array.Podcast24392_track_types,
                        R.array.Podcast24392_track_files);
            }
            if (Podcast24392_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation is stored once; the display may be null, leaving -1.
        Display display
            = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation
                = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(
                    R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running fetch and
                        // forgets the item, so its result and saved state are dropped.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With shareShowAsAction the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareShowAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a refresh requested before the menu existed
        // starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, topAdLayout);
    }

    @Override
    public void onDestroy() {
        // A running track info fetch is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {

        // Applied in three places: the service, the shown playlist and shared preferences, so the
        // choice survives a restart.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, before the toast is shown.
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0) {
            if (repeatMessage != null && repeatMessage.length() > 0) {
                // A null or empty message, as passed from the options menu, changes the mode
                // without a toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatMessage);
                    toast.show();
                }
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Items that set intent are launched after the switch and count as handled; anything still
        // unhandled goes to the superclass.
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the refresh replaces the list, so
                // updateAdapter can restore it.
                saveScrollPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24392");
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode
                            = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode
                            = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode
                            = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode
                        = Playlist.ShuffleMode.SEQUENTIAL;
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode
                        = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String title = "";
                // While the service is active, the share text is its now-playing text, unless
                // empty or equal to the no_track string, followed by the current item's URL.
                if (audioService != null
                        && audioService.isActive()) {
                    String trackIndicator
                            = audioService
                            .getNowPlayingText();
                    if (trackIndicator != null
                            && trackIndicator.length() > 0
                            && !trackIndicator
                            .equals(
                                    getString(
                                            R.string.no_track))) {
                        title
                                = getString(
                                R.string.listening_to,
                                trackIndicator);
                    }

                    AudioItem trackItem
                            = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.url;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Otherwise the shown playlist's current item is used; with no text at all,
                    // the app name is shared instead.
                    title = formatTrackTitle(playlist.getCurrentItem());
                }

                String shareString;
                if (title.length() == 0) {
                    String appName
                            = AppUtils.getAppName(this, accentColor);
                    shareString = getString(R.string.listening_to, appName);
                }
                else {
                    shareString = title;
                }

                Intent shareIntent
                        = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent
                        .putExtra(Intent.EXTRA_TEXT,
                                shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // The episode screen opens only while the service is playing this playlist with a
                // current index; otherwise a toast appears and no activity starts.
                boolean playing = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    playing = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (!playing || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                else {
                    intent = new Intent(this, Podcast24392_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);

                    Podcast24392_PlaylistManager.setCurrentPlaylist(playlist);
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list returns to the same row, even after the process is
        // killed.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String titleText;
        TextView titleView;
        View labelView;
        View lineView;
        TextView textView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while the dialog is meant to be shown and its view exists; each
                // section is shown with its text or hidden entirely when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    titleView = (TextView) trackInfoView
                        .findViewById(
                            R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        }
                        else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleText);
                    }

                    labelView = trackInfoView
                        .findViewById(
                            R.id.artist_heading);
                    lineView
                        = trackInfoView
                        .findViewById(
                            R.id.artist_line);
                    textView
                        = (TextView)
                        trackInfoView.findViewById(
                            R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together; the same
                    // pattern repeats for album, year, stream details and description.
                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView
                                .setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView
                                .setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView
                        .findViewById(
                            R.id.album_heading);
                    lineView
                        = trackInfoView
                        .findViewById(
                            R.id.album_line);
                    textView
                        = (TextView)
                        trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView
                                .setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView
                                .setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView
                        .findViewById(
                            R.id.year_heading);
                    lineView
                        = trackInfoView
                        .findViewById(
                            R.id.year_line);
                    textView
                        = (TextView)
                        trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView
                                .setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView
                                .setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView
                        .findViewById(
                            R.id.shoutcast_heading);
                    lineView
                        = trackInfoView
                        .findViewById(
                            R.id.shoutcast_line);
                    textView
                        = (TextView)
                        trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView
                                .setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView
                                .setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView
                        .findViewById(
                            R.id.description_heading);
                    lineView
                        = trackInfoView
                        .findViewById(
                            R.id.description_line);
                    textView
                        = (TextView)
                        trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView
                                .setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling now would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView
                                .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView
                                .setVisibility(View.GONE);
                        }
                    }

                }
                break;
            // Starts the fetch for trackInfoItem along one of three paths. A live stream goes to
            // RemoteTrackInfoTask for stream info, an asset to AssetMetadataTask, and anything else
            // to RemoteMetadataTask.
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch for trackInfoItem; each path stores the running task in
                // trackInfoTask, so the progress dialog's cancel listener and onDestroy can cancel
                // it.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.sourceType.isStream()) {
                        // A URL matching lastBadHtml skips the remote fetch and shows empty stream
                        // info at once.
                        if (isNewBadHtml(trackItem.url)) {
                            trackInfoItem = trackItem;
                            RemoteTrackInfoTask downloader
                                    = new RemoteTrackInfoTask(
                                    new Podcast24392StreamInfoListener(this, trackItem));
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{trackItem.url});
                            return;
                        }
                        showTrackInfo(trackItem, StreamInfo.empty());
                        return;
                    }
                    trackInfoItem = trackItem;
                    TrackInfoCallback metadataListener
                            = new Podcast24392TrackInfoResultCallback(this, trackItem);
                    // Assets are opened from the playlist's asset folder when one is set; for
                    // folder "audio" and url "ep1.mp3" the path is "audio/ep1.mp3".
                    if (trackItem.isLocalAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.url;
                            String folder = playlist != null ? playlist.assetDir : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is filled from the item alone via the posted runnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast24392ShowTrackInfoRunnable(this, trackItem));
                            }
                            return;
                        }
                    }
                    // All other tracks, including remote files, go to RemoteMetadataTask with the
                    // URL.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.url});
                    return;
                }
                // With no item, the progress dialog is removed (with the error toast) on a later
                // pass instead of from inside its own prepare call.
                if (handler != null) {
                    handler.post(new Podcast24392TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the go-to-current-track item under the same conditions that onOptionsItemSelected
        // uses to open the episode screen.
        MenuItem gotoItem
                = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean playing = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                playing = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            if (!playing || trackIndex == -1) {
                gotoItem.setVisible(false);
            }
            else {
                gotoItem.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the CONTEXT_SET_AS_* values used by startWithStoragePermission; only a
        // first result of PERMISSION_GRANTED sets the sound.
        switch (requestCode) {
            case CONTEXT_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the configuration-change teardown; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // An unfinished fetch item is saved so onCreate can treat the dialog as still in use.
        if (trackInfoItem != null) {
            savedInstanceState
                    .putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState
                .putString("LastBad7Html", lastBadHtml);

        savedInstanceState
                .putBoolean("ShowingTrackInfo",
                        showingTrackInfo);
        // The live scroll offset is read from the dialog's scroll view, so onPrepareDialog can
        // restore it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                    = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState
                        .putInt("TrackInfoScrollY",
                                trackInfoScrollY);
            }
        }

        // All track info strings are saved, including null ones, matching the reads in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState
                .putBoolean("StartProgressWhenActionReady",
                        startProgressWhenReady);

        savedInstanceState
                .putBoolean("NeedRefreshAction",
                        needRefreshAction);

        savedInstanceState
                .putBoolean("PlaylistIsExpandable",
                        playlistExpandable);

        savedInstanceState
                .putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is refreshed from preferences on every start.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding happens only once per start/stop cycle; AUTO_CREATE creates the playback service
        // if it is not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent
                    = new Intent("com.mivorio.dev625086.app648218.audio.action.START",
                    null, this, AudioService.class);
            intent
                    .putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds,
        // and BIND_IMPORTANT raises the priority of the binding.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent
                    = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // When the cache service is already bound, the shared file switch and the merge of
            // this activity's cache file are repeated, as on first connect.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24392_cache.dat");
        }

        // Each receiver is registered with LocalBroadcastManager only if absent; onStop
        // unregisters it and nulls the field, so the next onStart registers it again.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED"
            );
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter
                = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    //region Ringtone

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, a granted permission resumes the saved
            // request with the storage check; a refusal drops it.
            case REQUEST_WRITE_SETTINGS:
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        startWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass always sees the result, even for REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // The request is stored before the dialog, since the settings screen returns to
        // onActivityResult with only REQUEST_WRITE_SETTINGS; any dismissal other than OK clears
        // it.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system write-settings page for this package.
                            intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    //endregion

    private void startRefreshAnimation() {
        boolean startProgressWhenReady;
        // Expands the refresh item's action view when the menu exists; otherwise marks it to start
        // in onCreateOptionsMenu.
        MenuItem refreshMenuItem = this.refreshMenuItem;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        MenuItem refreshMenuItem = this.refreshMenuItem;
        // Collapses the refresh item if present and cancels any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the previous color in place.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED manager status triggers a full refresh,
        // SAVED reloads the file with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {

            AdLoader.reload();

            PlaylistStatus status;
            status = Podcast24392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void refreshPlaylist() {

        // Sends EXPAND to the playlist manager with the four resource array ids and
        // SAVE_AFTER_EXPANDING; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the animation
        // started here.
        Intent intent = new Intent(
                "com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24392_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24392/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24392_Episode";
        // An empty playlist with this activity's name, order and item class is set as the
        // manager's current playlist before the intent is sent.
        Podcast24392_PlaylistManager.setCurrentPlaylist(builder.build());
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24392_track_files);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24392_track_titles);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24392_track_descriptions);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24392_track_types);
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24392_playlist.json");
        intent
                .putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24392.PlaylistManager.action.SAVE", null,
                this, Podcast24392_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24392_playlist.json");
        // The manager reads the playlist from its static current playlist, so it must be set
        // before the SAVE intent starts the service.
        Podcast24392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlayOrder() {
        // Falls back in order: the shown playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the saved first-visible row, default 0; saveScrollPosition writes the same
        // listIndex key.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, -1 is stored as 0. The playback state and current
            // index are saved too, but only when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Save and cancel come before unbinding; requestSaveCache runs while cacheService still
        // holds the bound instance, since the field is nulled right after.
        super.onStop();

        // Skipped while the manager is already saving, to avoid a second save request.
        if (playlistExpandable && !Podcast24392_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // All four receivers are unregistered, matching their registration in onStart.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // region Audio Cache Service

    final class CacheSyncTask
        extends AsyncTask {

        /**
         * Instances run once; callers create a new task for each sync.
         */
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // The service and playlist are copied to locals on entry; onStop can null cacheService
            // on the main thread while this runs.
            AudioCacheService cacheService = Podcast24392.this.cacheService;
            Playlist currentPlaylist = playlist;
            boolean isIndicatorChanged = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both flags come from StorageUtils: the second, from isExternalStorageWritable,
                // gates the re-download of queued items.
                boolean storageAvailable
                    = StorageUtils.isExternalStorageReadable();
                boolean networkAvailable
                    = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    boolean isCurrentPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's playlist, AudioItem.empty() stands in for the current
                    // track, so isSameTrack is expected to be false for every row.
                    AudioItem currentTrackItem = isCurrentPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    int playlistSize
                        = playlist.size();
                    isIndicatorChanged = false;
                    // The loop checks isCancelled on each row, so onStop's cancel stops it between
                    // rows.
                    for (int i = 0;
                         i < playlistSize && !isCancelled();
                         i++) {
                        AudioItem trackItem
                            = playlist.getItem(i);
                        if (trackItem != null) {
                            String id
                                = trackItem.url;

                            boolean isCurrentItem
                                = trackItem
                                .isSameTrack(currentTrackItem);

                            if (cacheService
                                .isInCache(id)) {
                                CacheItem cacheItem
                                    = cacheService
                                    .getCacheItem(id);
                                // A flagged entry whose file is missing or unreadable loses its
                                // flag. An unflagged DOWNLOADED entry gains the flag if its file
                                // exists, or is reset to NONE if not. Both cases mark the
                                // indicators changed.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable
                                        && cacheFileExists(cacheItem.fileName))) {
                                        cacheService
                                            .setFileFlag(id, false);
                                        isIndicatorChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable
                                        && cacheFileExists(cacheItem.fileName)) {
                                        cacheService
                                            .setFileFlag(id, true);
                                    }
                                    else {
                                        cacheService
                                            .setStatus(id,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    isIndicatorChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // QUEUED downloadable non-stream items are queued again through
                                // download; PLAYING or STREAMING items that are not the service's
                                // current track are set to STOPPED.
                                if (networkAvailable &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.sourceType.isStream()) {
                                        cacheService
                                            .download(trackItem.url,
                                                false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(id,
                                        CacheItem.CacheStatus.STOPPED);
                                    isIndicatorChanged = true;
                                }
                            }
                            // The current track's status follows the service: playing and prepared
                            // gives STREAMING, playing but not prepared gives PLAYING, paused
                            // gives PAUSED, and any other state leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isPrepared()) {
                                        service = cacheService;
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        service = cacheService;
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(id, cacheStatus);
                                isIndicatorChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the file-flag checks run; continue skips
                    // rows whose entries are already consistent, so only real changes set the
                    // flag.
                    int playlistSize
                        = playlist.size();
                    isIndicatorChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem trackItem
                            = playlist.getItem(i);
                        if (trackItem != null) {
                            String id
                                = trackItem.url;
                            if (cacheService.isInCache(id)) {
                                CacheItem cacheItem
                                    = cacheService
                                    .getCacheItem(id);
                                if (cacheItem.flagged) {
                                    if (storageAvailable
                                        && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService
                                        .setFileFlag(id, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                        && cacheFileExists(cacheItem.fileName)) {
                                        cacheService
                                            .setFileFlag(id, true);
                                    }
                                    else {
                                        cacheService
                                            .setStatus(id,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }
                                isIndicatorChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Returned as a Boolean, which onPostExecute unboxes.
            return isIndicatorChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            // Skip the following if the task was cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status changes redraw every row, since the broadcast is not tied to a known position
            // here.
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast appears only for URLs that are in this playlist.
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast24392.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared cache file or this activity's cache file start a new
                // sync task and redraw the list.
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast24392_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // Error messages are shown as a toast only when non-empty.
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24392.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, or swaps the
     * playlist into the existing one. It then restores the scroll position and, once the service
     * is bound, tries any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // A new adapter takes cacheService even while it is null; an existing one keeps its
        // previous source unless a bound service is available.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24392);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playlistMatchesServicePlaylist;
            if (autoPlayTrack >= 0) {
                playlistMatchesServicePlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());

                // Uses the same rule as onServiceConnected: start only when the service is
                // stopped, or paused on a different playlist.
                if (audioService.isStopped()
                    || audioService.isPaused()
                    && !playlistMatchesServicePlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no autoPlayFirst there is nothing to start, so the
                // method returns before clearing any flags.
                if (!autoPlayFirst) {
                    return;
                }
                playlistMatchesServicePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !playlistMatchesServicePlaylist) {
                    playTrackAt(0);
                }
            }
            // Cleared after one attempt, whether or not playback started.
            autoPlayFirst = false;
        }
    }

    //endregion

    private void playTrackAt(int passedPosition) {
        // The playlist's current index is set even if playback does not start, for example when
        // the adapter or service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(passedPosition);
        }

        // The item is read from the adapter, so it must already hold this playlist; a missing
        // adapter means nothing plays.
        PlaylistAdapter adapter
            = (PlaylistAdapter)
            recyclerView.getAdapter();

        AudioItem trackItem;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(passedPosition);
        }
        else {
            trackItem = null;
        }

        // The shown playlist is given to the service before the PLAY command, so TRACK_INDEX
        // refers to this playlist.
        if (trackItem != null && audioService != null) {

            // Hand the displayed playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent
                = new Intent(
                audioService.getPlayAction(),
                null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX",
                passedPosition);

            // SEEK_TO carries the cache's getSavedPosition value for the track whenever it is 0 or
            // more.
            if (cacheService != null) {
                int fileSize = cacheService.getSavedPosition(trackItem.url);
                if (fileSize >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", fileSize);
                }
            }

            startService(intent);

            // The cached title view is cleared so the next lookup finds the current view.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, so the service started above
            // can report back through audioConnection.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
    }
}
