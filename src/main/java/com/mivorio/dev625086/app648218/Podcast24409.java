/*
 * Shows a podcast's episode list and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. The list is either built from resource arrays or loaded,
 * expanded and saved by Podcast24409_PlaylistManager. Its local broadcasts replace the playlist
 * field, rebind the adapter and, when the player holds the same list, hand the list to the
 * service. onStart binds both services and registers four receivers; onStop saves, cancels the
 * cache check, unbinds and unregisters, so callbacks arrive only between those two calls. Menu
 * choices become service calls or intents, ringtone requests pass permission checks first, and
 * track details load behind a progress dialog.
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
 * The activity is its own click, episode-click and context-menu listener: setupAdapter passes this
 * three times to the PlaylistAdapter. Row taps and long presses therefore come back to
 * onEpisodeClick and onCreateItemContextMenu, and the player buttons come back to onClick.
 */
public class Podcast24409 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnEpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Sharing related
    int labelIndex = -1;

    // Download menu entries enabled
    private static boolean downloadEnabled = true;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids drive the deprecated showDialog flow. DIALOG_PROGRESS_INFO is shown first, and its
     * onPrepareDialog starts the metadata fetch for pendingTrackItem. When the fetch finishes, the
     * progress dialog is removed and DIALOG_TRACK_INFO is shown, filled from the trackInfo fields.
     */
    static final int DIALOG_PROGRESS_INFO = 3;

    // Dialog view that shows track info
    private View trackInfoView;
    // These track info fields need to be persisted
    int trackInfoScrollY;               // Scroll Y position of detail view
    /**
     * The trackInfo strings are written by showTrackInfo, saved in onSaveInstanceState and read
     * back in onCreate. A dialog restored after recreation therefore shows the same text without a
     * second fetch. onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info being requested
    AudioItem pendingTrackItem;
    // Task to gather track info
    TrackInfoTask infoTask;
    // Last html returned from web view
    volatile String lastBadHtml;

    // True if the playlist might need refreshing
    private boolean playlistExpandable;

    // If we will autoplay when possible
    private boolean autoPlayPending;

    // True if we are retaining config across activity recreation
    private boolean retainingConfig;

    // Stuff to restore scroll position upon resume.
    protected RecyclerView recyclerView;
    /**
     * Kept so that savePlaylistState can record the first fully visible row and
     * restoreScrollPosition can scroll back to it after the adapter is set up again.
     */
    protected LinearLayoutManager layoutManager;

    // Reference to menu refresh item (null if not available)
    private MenuItem refreshMenuItem;
    // Start showing progress animation when refresh menu item available
    private boolean startProgressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem; when
     * false, the item is removed from the menu. The flag is set only for playlists that can be
     * expanded from resources, and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;

    // True if track info dialog is visible
    boolean showingTrackInfo;

    /**
     * The list shown on screen, and often the very object the player service holds. It is replaced
     * wholesale when a load or expansion broadcast arrives, and when the service connects holding
     * the same list. It stays null while a manager load is still in flight, which is why most
     * methods null-check it first.
     */
    private Playlist playlist;
    private CacheSource cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Set when cacheConnection connects and cleared in onStop after unbinding. While it is null,
     * downloads and deletes fall back to explicit intents sent to AudioCacheService, and the
     * context menu leaves out its cache-dependent entries.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and set back to null in onStop. The null test therefore keeps a second onStart
     * from registering a receiver twice.
     */
    private AudioServiceReceiver playerReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast Receiver Manager (alternative to registering/unregistering in manifest).
    private LocalBroadcastManager broadcastManager;

    // Background task that refreshes the cache status of the playlist items
    private CacheUpdateTask cacheUpdateTask;

    // Ringtone request codes
    static final int RINGTONE_PERMISSION_SET_RINGTONE = 1;
    /**
     * These request codes go to requestPermissions and come back in onRequestPermissionsResult.
     * setAsRingtoneWithPermission maps each one to a RingtoneManager type: 1 is a ringtone, 2 a
     * notification sound and 3 an alarm sound.
     */
    static final int RINGTONE_PERMISSION_SET_NOTIFICATION = 2;
    static final int RINGTONE_PERMISSION_SET_ALARM = 3;

    // Pending ringtone request while permissions are being asked for
    private int pendingRequestCode = -1;
    /**
     * These hold a ringtone request while a permission dialog or the system write-settings screen
     * is open, because the result arrives in a separate callback. Every path that finishes or
     * cancels the request resets both to -1, and onActivityResult resumes the request only when
     * neither is -1.
     */
    private int pendingTrackIndex = -1;

    // Keys for preferences
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * These keys live in this activity's private preferences and are written together by
     * savePlaylistState. restoreScrollPosition reads the list index back, with 0 as the default.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Audio cache broadcasts
    private final static String STATE_CHANGE_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * The cache service broadcasts these actions through LocalBroadcastManager. An action reaches
     * AudioCacheServiceReceiver only if the filter built in onStart lists it.
     */
    private final static String DOWNLOADED_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED";
    private final static String ALREADY_IN_CACHE_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String DELETED_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED";
    private final static String CACHE_FILE_LOADED_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED";
    private final static String CACHE_ERROR_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR";
    private final static String DOWNLOAD_CANCELED_ACTION = "com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED";

    /**
     * Player broadcasts, routed to AudioServiceReceiver by the filter built in onStart.
     */
    private final static String PLAYER_STATE_CHANGED_ACTION = "com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED";
    private final static String PLAYER_POSITION_CHANGED_ACTION = "com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED";
    private final static String PLAYER_TRACK_CHANGED_ACTION = "com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED";
    private final static String PLAYER_ERROR_ACTION = "com.mivorio.dev625086.app648218.broadcast.ERROR";
    private final static String PLAYER_NOW_PLAYING_TEXT_ACTION = "com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Results from SetRingtoneService, received by SetRingtoneReceiver.
     */
    private final static String RINGTONE_SET_ACTION = "com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET";
    private final static String RINGTONE_ERROR_ACTION = "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR";

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion from the resource arrays, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean update;
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service against the list that was on screen. It is true when the service holds
                // no list or holds this one. A service that is playing some other list is left
                // alone.
                update = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat off. getShuffleMode still reads the old
                // playlist field here, so the shuffle setting on screen carries over to the new
                // object.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast24409_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This aligns the new list's current index and playback state with whatever
                    // the service is playing, then gives it to the service. setupAdapter then
                    // redraws the rows from it and may start autoplay.
                    setPlaylistFromService(playlist);
                    setupAdapter();
                    // Only the load path saves here. The expansion request that refreshPlaylist
                    // sends already asks the manager to save after expanding, so the EXPANDED
                    // branch below does not save again.
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Re-runs onPrepareOptionsMenu, so the go-to-current-track item shows or hides
                    // to match the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand from template ...
                refreshPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the LOADED branch, made before the field is replaced.
                update = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast24409_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    setupAdapter();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the refresh animation even when the manager returned no playlist, so a
                // failed expansion does not leave it running.
                hideRefreshProgress();
            } else if ("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant name. Of the valid statuses, only ERROR_EXPANDING
                    // does anything: it ends the refresh animation that refreshPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects cache service events in the list. Status changes and freshly loaded cache files
     * redraw every row, deletes of an episode in this list raise a toast, and error messages are
     * shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (STATE_CHANGE_ACTION.equals(action)) {
                // A status change may concern any row, so the whole adapter is redrawn rather than
                // a single item.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (DOWNLOADED_ACTION.equals(action) ||
                       ALREADY_IN_CACHE_ACTION.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if (DELETED_ACTION.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // The toast is raised only when the deleted url belongs to this list, so
                    // deletes made from other screens stay silent here.
                    final int idx = playlist.indexOf(uri);
                    if (idx != -1) {
                        Toast.makeText(Podcast24409.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (CACHE_FILE_LOADED_ACTION.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Only the two cache files this screen uses are of interest: the shared one the
                // service switches to and this screen's own file merged into it (see
                // cacheConnection). A fresh CacheUpdateTask then re-checks each row against the
                // loaded data.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast24409_cache.dat"))) {
                    // Just update any cache info we need to
                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (DOWNLOAD_CANCELED_ACTION.equals(action)) {
                // Nothing to do
            } else if (CACHE_ERROR_ACTION.equals(action)) {
                // An error has occurred
                String errMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                // A null or empty message shows nothing.
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast24409.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies player events to this screen, but only while the service is playing this list. State
     * changes redraw the rows, position ticks move the seek bar and time label, and errors replace
     * the track title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Without this check, playback started from another screen would redraw this list and
            // move its seek bar.
            if (!isPlayingThisPlaylist()) {
                // We're not playing this playlist.
                return;
            }

            if (PLAYER_STATE_CHANGED_ACTION.equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                // Each row reads its state from the shared playlist and cache, so a full redraw is
                // enough to show the new player state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (PLAYER_POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0. The same value drives both the seek
                    // bar and the formatted time label. Nothing happens while seekBar is null.
                    final int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if (PLAYER_NOW_PLAYING_TEXT_ACTION.equals(action)) {
                // Don't need to do anything here ...
            } else if (PLAYER_TRACK_CHANGED_ACTION.equals(action)) {
                // Don't need to do anything here ...
            } else if (PLAYER_ERROR_ACTION.equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (message != null) {
                    // showStatusText also stores the text in statusText, which onSaveInstanceState
                    // keeps, so the error stays visible after rotation.
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Registered for both ringtone result actions. Neither action changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
                // Nothing to report
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
                // Nothing to report
            }
        }
    }

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from the moment
     * bindService is called until onStop unbinds. onStart checks both, so a second bind is not
     * issued while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Ties this screen to the player service. It adopts the service's list when it is the same
     * one, otherwise gives the service this list when the service has none, starts the cache
     * check, and performs any requested autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the app's ServiceBinder; serviceReference yields the service
            // object itself.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // Retrieve playlist details (update the current one)
                Playlist activePlaylist = audioService.getPlaylist();
                // There are three cases. The service holds this same non-empty list: this screen
                // adopts the service's object, so both share one Playlist with its current index
                // and state. The service holds a different non-empty list: nothing is changed. The
                // service holds a null or empty list: it is given this one.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // This is a version of that playlist (same page) and we can update it.
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // Use the updated playlist for the list adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Just update any cache info we need to
                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }
                // An explicit AutoPlayTrack from the launching intent takes precedence over the
                // generic pending flag. Both are cleared so autoplay fires at most once per
                // request. When playlist is still null (loading), this is skipped, and
                // setupAdapter performs the autoplay later. As there, playback starts only when the
                // service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Operator precedence reads this as stopped || (paused && !samePlaylist). For
                // example, a service paused on this very list gives false, so autoplay never
                // overrides the user's own pause. A service paused on another list gives true.
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The go-to-current-track item depends on audioService, which is only now available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * cacheStarted is set when onStart issues startService and bindService, and cacheBound when
     * the connection arrives. onStart checks both, so a pending bind is not repeated. onStop
     * resets both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Ties this screen to the cache service. It points the service at its cache files, enables
     * caching for this list if it is playing, gives the adapter its cache source, and runs a cache
     * check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, and then this screen's own
            // file is merged in. onStart repeats the same two calls in this order when the service
            // is already bound.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24409_cache.dat");
            if (audioService != null && playlist != null) {
                // Caching is enabled on the player only while it plays this list, so a list from
                // another screen is not affected.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }
            // The adapter reads download and progress state from this source when it draws rows.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            // Just update any cache info we need to
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            // Detaching the source keeps rows from querying a service that is gone; they draw
            // without cache state until the next connection.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource)null);
            }
        }
    };

    // Status text being shown in place of current track name
    private String statusText;
    // Blink timer display
    private boolean blinkVisible = false;
    /**
     * Each run flips the time label. blinkVisible starts false, so the first run hides the label
     * and the runs after it alternate shown, hidden and so on. Nothing happens while the label has
     * not been looked up.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or setupAdapter first has both a playlist and the service consumes it,
     * and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Created on the thread that builds the activity, so runnables posted from task listeners run
     * on the UI thread, where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Copies the player position into the seek bar and time label. A position of -1 shows "0:00".
     * The runnable reposts itself every 1000 ms only while the service is playing, so the updates
     * stop on their own after a pause or stop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Continue running every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in an immutable service PendingIntent. Intents that differ only in
     * their extras are treated as the same PendingIntent when the request code also matches, so
     * callers pass a fresh RequestCodes.next() value to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        final Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // The play request carries the track index, player type 2, this list's id when a list
        // exists, the manager's package prefix and an optional non-empty title.
        final Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24409_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }
        // Create a pending intent to load the current playlist.
        final Intent loadIntent = Podcast24409_PlaylistManager.createLoadIntent(context, FILENAME);
        // A second immutable PendingIntent, created with its own request code, starts the playlist
        // manager's load of FILENAME. It travels inside the play intent, so whoever receives the
        // play request also has a way to reload this list.
        final PendingIntent plmIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", plmIntent);
        return playIntent;
    }

    /**
     * Runs in the background and reconciles each row's cache record with the files on disk and
     * with the player's current state. It returns true when it changed any record, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask {

        public CacheUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The field is copied once, so one service object is used for the whole scan even if
            // onStop sets the field to null meanwhile.
            final AudioCacheService cacheService = Podcast24409.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // When storage is not readable, cacheEnabled is false and every file check below
                // counts as missing. Auto-downloads are restarted only when storage is writable.
                boolean cacheEnabled = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageWritable();
                AudioItem similarItem;
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item, so no row here counts as the playing track.
                    similarItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked on every iteration, so the cancel(true) in onStop
                    // ends the scan early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isSimilar = item.isSameTrack(similarItem);
                            // Firstly, if we have a CacheItem, check if it has a valid file and is downloading
                            CacheItem cacheItem;
                            CacheItem.CacheStatus status;
                            if (cacheService.isInCache(key)) {
                                cacheItem = cacheService.getCacheItem(key);
                                // A flagged record loses its flag when its file is missing. An
                                // unflagged DOWNLOADED record gains the flag when the file is
                                // found, and drops back to NONE when it is not. For example, a
                                // DOWNLOADED episode whose file was removed becomes NONE, and the
                                // row offers a download again.
                                if (cacheItem.flagged) {
                                    // Here, we only want to notify the service that we CAN'T find the file.
                                    boolean fileExists = cacheEnabled && fileExists(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setFileFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Here, we want to notify the service only if we CAN find the file.
                                    boolean fileExists = cacheEnabled && fileExists(cacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setFileFlag(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                status = cacheItem.status;
                                // A QUEUED record is handed back to the downloader, but only for
                                // downloadable, non-stream items and only while storage is
                                // writable.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isStream()) {
                                        cacheService.download(item.url, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // If the item is not current, or not in the current playlist ...
                                    if (!samePlaylist || !isSimilar) {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row is stamped even when it has no cache record. Playing
                            // and prepared gives STREAMING, playing but not yet prepared gives
                            // PLAYING, and paused gives PAUSED. A stopped player leaves the record
                            // as it is.
                            if (samePlaylist && isSimilar) {
                                // Ensure that the current playing item status is reported
                                if (audioService.isPlaying()) {
                                    if (audioService.isPrepared()) {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file checks run: no playback states are
                    // touched and no queued downloads are restarted.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            // Firstly, if we have a CacheItem, check if it has a valid file and is downloading
                            CacheItem cacheItem;
                            if (cacheService.isInCache(key)) {
                                cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.flagged) {
                                    // Here, we only want to notify the service that we CAN'T find the file.
                                    boolean fileExists = cacheEnabled && fileExists(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setFileFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Here, we want to notify the service only if we CAN find the file.
                                    boolean fileExists = cacheEnabled && fileExists(cacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setFileFlag(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns the boxed changed flag, so the cast holds. Nothing is
            // redrawn when the flag is false or the view is gone.
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Playback mode
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing a series of
     * toasts.
     */
    private Toast toast = null;

    private int lastKnownPosition = -536870913;
    private int lastKnownDuration = -536870913;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected,
     * which checks them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Share
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item.
     */
    private boolean shareMenuVisible = true;

    // Our app toolbar or status bar color ...
    private int toolbarColor;

    /**
     * Every entry stores the row position as its item id, and the action as its group id, which
     * onContextItemSelected switches on. The groups are 1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind and 19 delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {

        // A null playlist or an index outside it produces no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Rows that need no download (no item, not downloadable, a local file, or already
                // cached) get the play controls. Every other row gets the download and stream
                // controls below. All of these are skipped while the cache service is unbound.
                if (item == null || !item.isDownloadable() || item.isLocalFile() ||
                                    cacheService.hasCachedFile(item.url)) {

                    // Items that have been cached can be played and removed
                    final boolean isCurrentItem = audioService != null &&
                                                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                  playlist.isActiveIndex(position);

                    // This branch reads the state stored on the playlist, which onServiceConnected
                    // and setPlaylistFromService keep in step with the service. Play is offered
                    // unless this row is current and playing, pause while it is playing or
                    // preparing, stop unless it is stopped, and rewind once the position passes 0.
                    AudioService.PlaybackState state = playlist.playbackState;

                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        // Not playing the current or is selected but we are not playing
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }  else if (cacheService.getSavedPosition(item.url) > 0) {
                        // A row that is not current still gets Rewind when the cache service
                        // reports a getSavedPosition value above 0 for it. playTrack uses the same
                        // value as the resume position.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.hasCachedFile(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    final String url = item.url;
                    if (downloadEnabled) {
                        boolean downloadable = false;
                        if (cacheService != null) {
                            final CacheItem.CacheStatus status = cacheService.getStatus(url);
                            // A download is offered unless the item is already queued,
                            // downloading, downloaded or playing. Download and play is also hidden
                            // while the item streams.
                            downloadable = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (downloadable) {
                            if (cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = cacheService != null &&
                            cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
                    // Cancel appears only while a download is actually running.
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean streamable = false;
                    if (cacheService != null) {
                        final CacheItem.CacheStatus status = cacheService.getStatus(url);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamable = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // For rows that are not cached, pause and stop follow the live service state
                    // instead of the playlist's stored state.
                    final boolean isCurrentItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(position);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSavedPosition(item.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // These four entries and track info appear for every valid row, whatever its cache
            // state, gated only by their flags.
            if (ringtoneEnabled) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Decodes the group and item ids set in onCreateItemContextMenu. Every handled group returns
     * true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        AudioItem audioItem = null;

        int position = item.getItemId();

        // An item id of -1 carries no row, so the superclass handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();

        switch (group) {
            case 1:
                // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                // Changing system sounds needs write-settings access first; when that is missing,
                // the system settings screen is opened and the request resumes in
                // onActivityResult. The storage permission is checked afterwards in
                // setAsRingtoneWithPermission.
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(RINGTONE_PERMISSION_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsThenSet(RINGTONE_PERMISSION_SET_RINGTONE, position);
                }
                break;
            case 2:
                // Notification sound
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(RINGTONE_PERMISSION_SET_NOTIFICATION, position);
                } else {
                    requestWriteSettingsThenSet(RINGTONE_PERMISSION_SET_NOTIFICATION, position);
                }
                break;
            case 3:
                // Alarm sound
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(RINGTONE_PERMISSION_SET_ALARM, position);
                } else {
                    requestWriteSettingsThenSet(RINGTONE_PERMISSION_SET_ALARM, position);
                }
                break;
            case 4:
                // Share
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // When the built text is empty, the app's name, looked up with labelIndex,
                        // is shared instead.
                        String msg = buildNowPlayingText(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppUtils.getAppName(Podcast24409.this, labelIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item before showing the progress dialog matters:
                        // onPrepareDialog for DIALOG_PROGRESS_INFO reads pendingTrackItem to start
                        // the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS_INFO);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.sourceType.isStream()) {
                        // The play intent is built before the download starts, so the cache can
                        // fire it once the file is ready. When the cache is unbound, the same
                        // pending intent travels on the DOWNLOAD intent with AUTOPLAY set to true.
                        final int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, Podcast24409.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            // Records a play event for analytics under the podcast category and
                            // this screen's name.
                            Analytics.trackEvent("Podcast", "Play", "Podcast24409");

                        } else {
                            Toast.makeText(Podcast24409.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.sourceType.isStream()) {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY set to false, so nothing plays when it completes.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, Podcast24409.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    // Cancel is sent only when the row still has an item and the cache service is
                    // bound.
                    boolean canCancel = audioItem != null;
                    if (canCancel) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Stream and play both go through playTrack, which sends the cache's saved position
            // for the url as the seek point.
            case 14:
            case 15:
                // Stream or play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24409");
                break;
            case 16:
                // Pause
                final boolean isCurrentItem = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isActiveIndex(position);
                if (isCurrentItem) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getPauseAction(), null, Podcast24409.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Only if this playlist/cache is playing
                final boolean isPlayingCurrentlyPlaying = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isActiveIndex(position);
                if (isPlayingCurrentlyPlaying) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getStopAction(), null, Podcast24409.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    // Check if this playlist/cache is playing
                    boolean playMode = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(position);
                    if (playMode) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Deletion goes through the bound service when available, and otherwise by a
                    // DELETE intent carrying the url.
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
     * Negative indexes are ignored. FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already
     * in the task, clearing the activities above it, instead of stacking another one.
     */
    @Override
    public void onEpisodeClick(int index) {

        if (index < 0) {
            return;
        }

        // Explicitly start the episode screen
        Intent showDetailFragmentIntent = new Intent(this, Podcast24409_Episode.class);
        showDetailFragmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Pass the index of the selected item
        showDetailFragmentIntent.putExtra("TRACK_INDEX", index);

        // The episode screen reads the playlist from the playlist manager.
        Podcast24409_PlaylistManager.setCurrentPlaylist(playlist);

        // Show interstitial before starting detail activity
        AdLoader.launch(Podcast24409.this,
            new IntentLauncher(Podcast24409.this, showDetailFragmentIntent));
    }

    static private String formatTime(int time) {
        return TimeFormatter.formatTime(time);
    }

    /**
     * The label is looked up lazily and the lookup is repeated while it is null. The text is
     * dropped when the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the share text. An item without a title yields its url alone. A titled item yields
     * the title, then any artist, album and formatted date in parentheses, then a space and the
     * url. For example, title "Ep 5" with album "Season 2" gives "Ep 5 (Season 2) " followed by
     * the url. A null item gives an empty annotation. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemAnnotation = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    itemAnnotation = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String date = item.publishedDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                String text = title;
                if (hasArtist || hasAlbum || hasDate) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    text += ")";
                }
                // The text always starts with the non-empty title here, so a space always
                // separates it from the url.
                itemAnnotation = (text.length() > 0 ? text + " " : text) + item.url;
            }
        }
        return getString(R.string.listening_to, itemAnnotation);
    }

    /**
     * Makes p agree with the service's playback, then gives p to the service. When the service
     * holds another list, the method returns and the service keeps it. When the service holds no
     * list, p is handed over with no index or state change.
     */
    private void setPlaylistFromService(Playlist p) {

        if (audioService == null || p == null) {
            return;
        }

        Playlist tmp = audioService.getPlaylist();
        if (tmp != null) {

            // Make sure we have a repeat mode
            Playlist.ensureInitialized();

            // If the service's object is not already this list but holds the same list, the
            // playing track is located in p. The service list's own index is kept when its item
            // matches the current item. Otherwise the item is searched for in p, then its url. An
            // index p does not contain is ignored.
            boolean playingMyPlaylist = tmp.isSame(playlist);
            if (!playingMyPlaylist) {
                if (!tmp.isSamePlaylist(p)) {
                    return;
                }
                // Same playlist: keep the track the service is playing as the current one.
                int trackIndex = tmp.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.isSameItem(tmp.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        trackIndex = p.indexOfItem(audioItem);
                        if (trackIndex == -1) {
                            // Find first occurrence of the url in the new list
                            trackIndex = p.indexOf(audioItem.url);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (p.isValidIndex(trackIndex)) {
                    p.setCurrentIndex(trackIndex);
                }
            }
            // Ensure that the current playlist gets its status, old or new
            p.playbackState = audioService.getState();
        }

        // Replace the playlist
        audioService.setPlaylist(p);
        audioService.playerType = 2;
    }

    /**
     * Returns false for a null service, a null or empty name, or a missing file. The name is
     * turned into a path by the service's getFilePath.
     */
    static boolean fileExists(AudioCacheService service, String filepath) {
        boolean exists = false;

        if (service != null && filepath != null && filepath.length() > 0) {
            File file = new File(service.getFilePath(filepath));
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Name of the file the manager loads and saves this list from. It is passed to load, save and
     * expand requests, and to the load PendingIntent built for play intents.
     */
    static final String FILENAME = "Podcast24409_playlist.json";

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it after expanding.
     * The manager reads its current playlist as the template, so that template must be set before
     * the service starts. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both end the progress animation.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24409_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24409/podcast_playlist_19";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24409_Episode";
        // Set the current playlist required by the expansion service
        Podcast24409_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24409_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24409_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24409_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24409_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show progress while the playlist expands
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter; later calls swap the playlist and, when bound, the cache
     * source into the existing adapter. Every call restores the saved scroll row. Then any
     * requested autoplay runs under the same start rule as onServiceConnected, once playlist and
     * service both exist.
     */
    private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24409));

        } else {

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        // Runs after each playlist swap, so a reloaded or expanded list returns to the row saved
        // in onPause or before a refresh.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an explicit track nor the pending flag, the method returns here;
                // there is nothing to clear.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Falls back step by step: the shuffle mode of the list on screen, then the service's play
     * order, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlayOrder();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index defaults to 0, so a first visit starts at the top.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen,
            // for example an empty list; that is stored as 0. commit writes synchronously before
            // onPause returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {

        // True only when both the service and the list exist and the service's list is this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Write-settings access is a runtime check only from Android 6.0 (API 23) onward; on older
        // versions this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means the device
        // has no voice radio, and setAsRingtone then refuses only the ringtone type.
        boolean hasTelephony = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Records the request, then makes sure storage write permission is granted. When the
     * permission is held, it maps the request code to a RingtoneManager type, sets the sound at
     * once and clears the pending request. Otherwise it shows a rationale when the platform asks
     * for one, or requests the permission directly, and onRequestPermissionsResult finishes using
     * pendingTrackIndex.
     */
    private void setAsRingtoneWithPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only OK asks for the
                                // permission; any other button clears the pending request.
                                boolean canceled = false;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24409.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        canceled = true;
                                        break;
                                    default:
                                        canceled = true;
                                        break;
                                }
                                if (canceled) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than the three ringtone codes sets nothing, but the pending request is
            // still cleared.
            switch (requestCode) {
                case RINGTONE_PERMISSION_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_PERMISSION_SET_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_PERMISSION_SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why, then opens the system write-settings screen with request code 50.
     * onActivityResult checks access again and replays the stored request through
     * setAsRingtoneWithPermission, which still checks the storage permission. Cancelling or
     * declining clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean canceled = false;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri selects this app's entry on the write-settings
                            // screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                            Podcast24409.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            canceled = true;
                            break;
                        default:
                            canceled = true;
                            break;
                    }
                    if (canceled) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Also clears the deferred flag, so a menu created later does not restart the animation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * While the refresh item does not exist yet, the start is deferred. onCreateOptionsMenu calls
     * this again once the item is found, and the flag is saved across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress once the refresh menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before being widened to
     * long.
     */
    private static final long MAX_PLAYLIST_AGE_MSECS = 24 * 60 * 60 * 1000; // 1 day

    /**
     * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion. onCreate passes 0 instead of the one-day limit when recreating with
     * track info shown or requested.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.LOAD", null, this, Podcast24409_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the list to save is passed through the
     * manager's current playlist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.action.SAVE", null, this, Podcast24409_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", FILENAME);
        // Set the current playlist so the intent just needs to get started
        Podcast24409_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the list view and restores dialog and refresh state, then reads the autoplay request.
     * It then picks the list source. With no manager load running, an expandable list is loaded
     * asynchronously and any other list is built from resources at once. With a load already
     * running, the screen waits for its broadcast and shows progress if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24409_activity_title);

        // Use a linear layout manager ...
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip a relayout on each
        // adapter update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is used later to look up the app name for share text.
        if (labelIndex == -1) {
            labelIndex = AppUtils.getAppThemeId(this);
        }

        // True if track info was being shown or requested before recreation
        boolean fromSavedState;

        // fromSavedState ends up true when the detail dialog was showing or a fetch was pending.
        // Either case makes the load below ask for a 0 age limit.
        if (savedInstanceState != null) {

            // Getting track info persisted state
            fromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fromSavedState;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                fromSavedState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status message goes back into the title view at once.
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fromSavedState = false;
        }

        final Intent intent = getIntent();

        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        boolean isLoading = Podcast24409_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.hasResources(this, R.array.Podcast24409_track_types, R.array.Podcast24409_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch loads with the one-day limit (86,400,000 ms), while
                // recreation with the detail dialog showing passes 0.
                loadPlaylist(!showingTrackInfo && !fromSavedState ? MAX_PLAYLIST_AGE_MSECS : 0);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once; no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24409/podcast_playlist_19";
                builder = builder.withResources(this,
                        R.array.Podcast24409_track_files,
                        R.array.Podcast24409_track_titles,
                        R.array.Podcast24409_track_descriptions,
                        R.array.Podcast24409_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24409_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same value. On recreation, the
                // values restored from the bundle are kept instead.
                needRefreshAction = playlistExpandable = Playlist.hasResources(this, R.array.Podcast24409_track_types, R.array.Podcast24409_track_files);
            }
            // A load already running may be an expansion; its progress is shown so the screen
            // matches the manager's state.
            if (Podcast24409_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow up and down buttons to set the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad container in the layout receives an ad; onDelayedAdLoad repeats this later.
        AdLoader.loadAd(this, ll);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * The text replaces the track title and is kept in statusText, which is saved across
     * recreation.
     */
    void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     * onPrepareDialog uses this to choose between a remote stream lookup and empty stream info.
     */
    private boolean hasNewHtml(String query) {
        return query != null && !query.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state straight away, on whatever thread calls it, then posts the UI work.
     * The posted work closes the progress dialog, fills the title and stream text, resets the
     * other fields and the scroll, and opens the detail dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Podcast24409.this.removeDialog(DIALOG_PROGRESS_INFO);
                    // StreamInfo.empty() is the no-info marker, handled like null.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty now-playing value is set under the title after a blank line,
                        // for example "Ep 5", an empty line, then "Live set".
                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getNowPlaying();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream text has five lines: the online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and the bitrate.
                        trackInfoShoutcast = (info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineEnd +
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners, info.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so values from an earlier track never
                    // show; onPrepareDialog hides those empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; only rotation restores a saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast24409.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast24409.this.hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24409TrackInfoResultCallback, Podcast24409ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs onPrepareDialog,
     * which fills the dialog's views from the fields.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Applies the mode to the service and the list, and stores its name under REPEAT_MODE in
     * shared preferences with a synchronous commit. A null or empty message shows no toast, which
     * is how the menu items call it; the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }

        // Persist the repeat mode
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", m.name());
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
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop go to
     * the service as its own actions. Previous and next go to the service only while it plays this
     * list, and otherwise move this list's current index.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            final int id = v.getId();

            if (id == R.id.play) {
                // Play/Restart
                if (audioService != null) {
                    // Play hands this list to the service every time, then plays the list's
                    // current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24409.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24409");
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24409.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast24409.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // While another list is playing, the buttons only move this list's marker and
                // redraw it; the service is not touched.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Podcast24409.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Podcast24409.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. Only the
                // playlist object is changed; nothing is stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();

            } else if (id == R.id.indicator_repeat) {
                // Loop through the repeat states ...
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                // With no list, the cycle starts from OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Podcast24409.this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Podcast24409.this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, Podcast24409.this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Binds the player and cache services when no bind is in place or pending, and registers the
     * four local receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // streamMode is reread on each start, so a change on the preferences screen applies on
        // return.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The intent only identifies the service for bindService; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds, until it is stopped.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24409_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADED_ACTION);
            filter.addAction(STATE_CHANGE_ACTION);
            filter.addAction(ALREADY_IN_CACHE_ACTION);
            filter.addAction(DELETED_ACTION);
            filter.addAction(CACHE_FILE_LOADED_ACTION);
            filter.addAction(DOWNLOAD_CANCELED_ACTION);
            filter.addAction(CACHE_ERROR_ACTION);
            // An intent matches only if its categories are all in the filter. Adding
            // CATEGORY_DEFAULT lets broadcasts that carry it match; intents with no categories
            // match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYER_STATE_CHANGED_ACTION);
            filter.addAction(PLAYER_NOW_PLAYING_TEXT_ACTION);
            filter.addAction(PLAYER_POSITION_CHANGED_ACTION);
            filter.addAction(PLAYER_TRACK_CHANGED_ACTION);
            filter.addAction(PLAYER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on every pause, so restoreScrollPosition has
        // a value even after the process ends.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Cancels a running track-info task, so it cannot post a dialog into this destroyed activity,
     * and drops the player reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Each dialog is created once per id until removeDialog is called. The track dialog inflates
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads; OK and cancel
     * clear showingTrackInfo, so it is not restored.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the track info views so we have them to play with
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.track_info_dialog_title);
                        builder.setView(trackInfoView);
                        builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Podcast24409.this.showingTrackInfo = false;
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast24409.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the info task and let it tidy up itself.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            Podcast24409.this.removeDialog(DIALOG_PROGRESS_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every display of a dialog. For the detail dialog it fills the views from the
     * fields. For the progress dialog it starts the fetch, which is why
     * showDialog(DIALOG_PROGRESS_INFO) is what triggers loading track details.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View v;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section's heading, divider line and text are shown together, or all set
                    // to GONE when the value is empty, so an empty section leaves no gap.
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View p = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (p != null) { p.setVisibility(View.VISIBLE); }
                        if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                    } else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (p != null) { p.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    p = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (p != null) { p.setVisibility(View.VISIBLE); }
                        if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                    } else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (p != null) { p.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    p = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (p != null) {
                            p.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (p != null) {
                            p.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    p = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (p != null) {
                            p.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (p != null) {
                            p.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    p = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (p != null) {
                            p.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // We need to post a request to scroll back to the last known scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // has a height. It uses trackInfoScrollY: 0 for a new dialog, or
                                // the value saved before rotation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (p != null) {
                            p.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_INFO:
                final AudioItem item = pendingTrackItem;
                // With no item to describe, an error toast is posted and no fetch starts.
                if (item == null) {
                    // No pending item, so close the progress dialog and show the error toast
                    if (handler != null) {
                        handler.post(new Podcast24409ErrorToastRunnable(this));
                    }
                    return;
                }
                // Start getting the relevant metadata
                if (item.sourceType.isStream()) {
                    if (hasNewHtml(item.url)) {
                        RemoteTrackInfoTask.Listener listener = new Podcast24409StreamInfoListener(this, item);
                        // It's a live stream so get the track info and SHOUTcast info if possible
                        pendingTrackItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback listener = new Podcast24409TrackInfoResultCallback(this, item);
                // Bundled assets are read through a file descriptor. If the file cannot be opened,
                // the fetch state is cleared and Podcast24409ShowTrackInfoRunnable is posted for
                // the item.
                if (item.isLocalAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.assetDir : null;
                        // For example, asset folder "podcasts" and url "ep1.mp3" give
                        // "podcasts/ep1.mp3"; a null or empty folder uses the url unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Podcast24409ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Anything else is neither a stream nor an asset, and its metadata is read
                // remotely from its url.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                break;
        }
    }

    /**
     * Only the first grant result is checked. An empty array, which means the request was
     * interrupted, sets nothing. The pending request is cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status triggers a fresh
     * expansion, SAVED triggers a reload with the one-day limit, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MSECS);
            }
        }
    }

    /**
     * Tears down in order. It saves the list unless the manager is already saving, cancels the
     * cache check, unbinds the player, detaches the adapter's cache source, asks the cache to
     * save, then unbinds the cache, unregisters the receivers, drops view references and stops the
     * refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already in progress is not started a second time.
        if (playlistExpandable && !Podcast24409_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Release the player connection to the service
        if (serviceBound) {
            Podcast24409.this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource)null);
        }

        // This runs before cacheService is set to null below, so the bound service, when there is
        // one, is passed along.
        AudioCacheService.requestSaveCache(Podcast24409.this, cacheService);

        // Release the cache connection to the service
        if (cacheBound) {
            Podcast24409.this.unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references that can be safely inflated and released by the system.
        trackTitleView = null;
        // These views are looked up again on next use; the title view is re-found by
        // showStatusText.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Each key written here is read back in onCreate. The scroll offset is taken from the live
     * view only while the detail dialog is showing; otherwise it is not written, and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Getting track info to be persisted
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. When
        // access was granted, the stored request continues to the storage permission check;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, there is no list, the index has
     * no item, the item is a live stream, or a ringtone is asked for on a device without
     * telephony. Otherwise it hands the item, its asset folder and the type to SetRingtoneService,
     * which reports back by broadcast.
     */
    private void setAsRingtone(final int index,
                               final int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.sourceType.isStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    // Names for ringtone types
    private String ringtoneTypeName(int type) {
        // Throws IllegalArgumentException for anything but the ringtone, notification and alarm
        // types, which are the only values setAsRingtone receives.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted for reading and writing; a read-only mount counts as not
        // mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24409_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The parent activity names come from a string-array resource.
        String[] s = getResources().getStringArray(R.array.activity_000_classes);

        return s;
    }

    @Override
    protected boolean isParentReachable() {

        String template = "material";
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, template);
    }

    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The go-to-current-track item is shown only when the service plays this list and the list
        // has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enable = false;
            // Get the currently playing track.
            if (playlist != null && audioService != null) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playingThis && index != -1) {
                    enable = true;
                }
            }
            gotoItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        boolean result = false;
        final int id = item.getItemId();

        // Opens the episode screen at the playing track. When there is none, a toast is shown and
        // the item still counts as handled.
        if (id == R.id.goto_current_track) {
            // Get the currently playing track.
            if (playlist != null && audioService != null) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playingThis && index != -1) {
                    result = true;
                    // Explicitly start the episode screen
                    intent = new Intent(this, Podcast24409_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Pass the index of the selected item
                    intent.putExtra("TRACK_INDEX", index);

                    // Configure the playlist the episode screen uses
                    Podcast24409_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }
            }
            if (!result) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

        } else if (id == R.id.preferences) {

            result = true;

            intent = new Intent(Podcast24409.this, PodcastPreferences.class);
            startActivity(intent);

        } else if (id == R.id.refresh) {
            // The scroll row is saved first, so setupAdapter can restore it when the expanded list
            // arrives.
            result = true;
            // Save the scroll position, then refresh the playlist data
            savePlaylistState();
            refreshPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24409");

        } else if (id == R.id.repeat_mode_all) {

            // The repeat items are handled only when a list exists; otherwise they fall through to
            // the superclass.
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }

        } else if (id == R.id.repeat_mode_off) {

            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }

        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }

        } else if (id == R.id.shuffle_mode_on) {

            // The shuffle items change only the playlist object, as the shuffle button does.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                result = true;
                playlist.shuffleMode = shuffleMode;
            }

        } else if (id == R.id.shuffle_mode_off) {

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                result = true;
                playlist.shuffleMode = shuffleMode;
            }

        } else if (id == R.id.share) {

            // While the service is active, the share text is its now-playing text, skipped when
            // empty or equal to no_track, followed by its current item's url. For example, "Ep 5"
            // and a url give listening_to("Ep 5"), a space, then the url. Otherwise the list's
            // current item is used, and finally the app name.
            result = true;

            String msg = "";
            if (audioService != null && audioService.isActive()) {
                String annotation = audioService.getNowPlayingText();
                if (annotation != null &&
                        annotation.length() > 0 &&
                        !annotation.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, annotation);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppUtils.getAppName(Podcast24409.this, labelIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);

            startActivity(intent);

        } else if (id == R.id.stop) {

            result = true;

            // This stop item always counts as handled, even when no service is bound.
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Podcast24409.this, audioService.getClass());
                startService(intent);
            }
        }

        // Items not handled here go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon, or removed entirely when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured here because showRefreshProgress needs it. A start deferred
        // earlier, possibly from before recreation, begins now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Interaction with the devices back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a touch
     * outside the dialog calls the cancel listener.
     */
    private void showPermissionRationale(String denyExplanation,
                                         DialogInterface.OnClickListener clicker,
                                         DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(Podcast24409.this)
                .setMessage(denyExplanation)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Moves the list's current index first, then looks the item up through the adapter. Without an
     * adapter or a service nothing is played, although the index has already moved. Otherwise the
     * service gets the list with caching enabled and a PLAY intent with the index and any saved
     * position.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the saved position, if any
                int position = cacheService.getSavedPosition(item.url);
                // A getSavedPosition value of 0 or more is sent as the seek position, so playback
                // resumes where it was.
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view is dropped, so the next showStatusText looks it up again.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind it, and
            // onServiceConnected then syncs the list.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

}
