/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services, AudioService and AudioCacheService. The playlist is either built straight from
 * string-array resources in onCreate or, when those resources allow expansion, loaded or expanded
 * by the Podcast24398_PlaylistManager service, which hands the result back through its static
 * playlist slot and a local broadcast. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves state, cancels the cache sync and undoes both steps. The
 * service connections and the receivers give the same Playlist object to AudioService, start a
 * CacheSyncTask that reconciles each item's cache status with the files on disk and the player,
 * and start auto-play at most once. Context and options menus route track info, ringtone, share,
 * download and playback actions through numbered dialogs, permission requests and service intents.
 */
package com.mivorio.dev625086.app648218;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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

public class Podcast24398 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; it is read only by isParentReachable, which
     * asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker compatChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch read by onCreateItemContextMenu: while it is false, the Download and
     * Download-and-play entries are left out of the long-press menu, though Stream, Cancel and the
     * rest still appear.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays null until
     * the first bind completes, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound and serviceBinding belong to the cache service: serviceBinding marks a bind
     * request made in onStart and serviceBound a completed connection. onStop clears both, so the
     * next onStart binds again instead of reusing a stale connection.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The cache service instance taken from its binder; it is null before the connection and again
     * after onStop unbinds. CacheSyncTask, the context menu and the download actions all fall back
     * or do nothing while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync task; onStop cancels only this one.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated once in onCreateDialog(2) and kept so that onPrepareDialog can fill its sections
     * and onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog. showTrackInfo and the
     * track-info helpers fill them, onSaveInstanceState saves them and onCreate restores them, so
     * the dialog can be shown again with the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is set before showDialog(3) and cleared when
     * the fetch ends or is cancelled; a non-null value in the saved state makes onCreate ask for
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by isNewBadHtml: when the URL equals this value,
     * onPrepareDialog(3) skips the remote stream lookup and shows the dialog at once with empty
     * stream info. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and track-file arrays exist. It selects the PlaylistManager load
     * and expand path in onCreate, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected plays track 0 once both the list and the service
     * are ready, unless an explicit autoPlayTrack takes precedence; each of them clears it after
     * the attempt.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item only exists after onCreateOptionsMenu. startProgress remembers a spinner
     * request made before then, and needRefreshAction decides whether the refresh item stays in
     * the menu at all; all three are saved across recreation except the item itself.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgress;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the OK button and cancelling clear it. A saved
     * true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After syncServicePlaylist or onServiceConnected it can be
     * the very object held by AudioService, so setting its shuffle or repeat mode also changes
     * what the service plays.
     */
    private Playlist playlist;
    private CacheSource cacheData;
    /**
     * Progress updates from progressRunnable and POSITION_CHANGED broadcasts are skipped while the
     * seek bar is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; it stays null when the layout has no such view, and
     * every update then does nothing.
     */
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop null it so that the next status text
     * looks the view up again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share actions use it to
     * get the app name for the fallback text.
     */
    int themeId = -1;
    /**
     * The ringtone request that has to survive a permission dialog or the system settings screen:
     * the menu group (1 to 3) and the track index. -1 in either field means nothing is pending.
     */
    private int pendingGroup = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for mode messages, so quick repeated presses replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int savedIndex = -536870913;
    private int savedOffset = -536870913;
    /**
     * serviceConnected is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested keeps onStart and playTrack from binding twice while a bind is still
     * pending. onStop resets both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which long-press entries are added in onCreateItemContextMenu and whether
     * the matching selections in onContextItemSelected do anything.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blinker applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it;
     * showTrackInfo and the track info fetch post their dialog changes here.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no explicit
     * track. It is cleared after one attempt to play it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when AudioService binds. It reconciles the service's playlist with this one, starts
        // a cache sync and starts auto-play if one is pending, then rebuilds the options menu.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and the service instance taken from its
            // serviceReference, so later calls go straight to the service object instead of
            // through intents.
            Podcast24398.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast24398.this.serviceConnected = true;
            Podcast24398.hasPlayerControls();
            // Nothing is reconciled until both exist; when the playlist is still loading,
            // PlaylistManagerReceiver hands it to the service later.
            if (Podcast24398.this.playlist != null && Podcast24398.this.audioService != null) {
                Playlist mirrorPlaylist = Podcast24398.this.audioService.getPlaylist();
                // Three cases: the service holds a non-empty copy of this same playlist, so the
                // activity adopts the service's object and both share one current index and
                // playback state; it holds a different non-empty playlist, which is left playing
                // untouched; or it holds nothing, so this playlist is handed over.
                if (mirrorPlaylist != null && mirrorPlaylist.size() != 0) {
                    if (Podcast24398.this.playlist.isSamePlaylist(mirrorPlaylist)) {
                        Podcast24398.this.playlist = mirrorPlaylist;
                        Podcast24398.this.audioService.playerType = 2;
                        Podcast24398.this.audioService.setCacheEnabled(Podcast24398.isCacheEnabled());
                        Podcast24398.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast24398.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mirrorPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so this activity's playlist
                    // becomes the service's.
                    Podcast24398.this.audioService.setPlaylist(Podcast24398.this.playlist);
                    Podcast24398.this.audioService.playerType = 2;
                    Podcast24398.this.audioService.setCacheEnabled(Podcast24398.isCacheEnabled());
                }
                Podcast24398.isCacheEnabled();
                // Syncing after the handover lets CacheSyncTask mark the service's current item as
                // PLAYING, STREAMING or PAUSED.
                Podcast24398.this.startCacheSync();
                // An explicit track from the launching intent takes precedence over the generic
                // auto-play flag. Both are cleared so playback is started at most once. As in
                // refreshList, it starts only when the service is stopped, or paused on another
                // playlist.
                AudioService service = Podcast24398.this.audioService;
                // same is computed after the handover above. For example, when the service had no
                // playlist it now holds this one, so a paused service stays paused and only a
                // stopped one starts.
                boolean same = Podcast24398.this.playlist.isSamePlaylist(service.getPlaylist());
                boolean mayStart = service.isStopped() || (service.isPaused() && !same);
                if (Podcast24398.this.autoPlayTrack >= 0) {
                    if (mayStart) {
                        Podcast24398.this.playTrack(Podcast24398.this.autoPlayTrack);
                    }
                    Podcast24398.this.autoPlayTrack = -1;
                    Podcast24398.this.autoPlayPending = false;
                } else if (Podcast24398.this.autoPlayPending) {
                    if (mayStart) {
                        Podcast24398.this.playTrack(0);
                    }
                    Podcast24398.this.autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto_current_track for the new service state.
            Podcast24398.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Podcast24398.this.serviceConnected = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binds: it selects the cache files, enables caching on the
        // player if it plays this playlist, gives the cache to the adapter and starts a sync.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Podcast24398.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast24398.this.serviceBound = true;
            // The same pair of calls runs in onStart when the service is already bound, so the
            // cache files are selected on every start.
            Podcast24398.this.audioCacheService.switchToFile("audio_cache.dat");
            Podcast24398.this.audioCacheService.mergeCacheFile("Podcast24398_cache.dat");
            Podcast24398.isCacheEnabled();
            // Caching on the player is enabled only while the service plays this playlist.
            if (Podcast24398.this.audioService != null && Podcast24398.this.playlist != null
                    && Podcast24398.this.playlist.isSamePlaylist(Podcast24398.this.audioService.getPlaylist())) {
                Podcast24398.this.audioService.setCacheEnabled(true);
            }
            // The adapter reads per-item download state from the cache source; a null adapter
            // means refreshList has not run yet and will pass the cache itself.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24398.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast24398.this.audioCacheService);
            }
            // A sync started before this point did nothing, because CacheSyncTask needs
            // audioCacheService to be non-null.
            Podcast24398.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter is detached from the lost service so it no longer reads cache state from
            // it.
            Podcast24398.this.serviceBound = false;
            Podcast24398.this.cacheData = null;
            Podcast24398.isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24398.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    // Toggles the current-time label to make it blink.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast24398.this.timeCurrentView != null) {
                Podcast24398.this.timeCurrentView.setVisibility(Podcast24398.this.blinkVisible ? 0 : 4);
                Podcast24398.this.blinkVisible = !Podcast24398.this.blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens without a service; without a seek bar, nothing is posted again
            // either.
            if (Podcast24398.this.audioService != null) {
                if (Podcast24398.this.seekBar != null) {
                    int currentPosition = Podcast24398.this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position: the bar is set to -1 and the
                    // label to "0:00" instead of formatting it.
                    if (currentPosition != -1) {
                        Podcast24398.this.seekBar.setProgress(currentPosition);
                        Podcast24398.this.setCurrentTimeText(Podcast24398.formatTime(currentPosition));
                    } else {
                        Podcast24398.this.seekBar.setProgress(currentPosition);
                        Podcast24398.this.setCurrentTimeText("0:00");
                    }
                    // Reposts itself every 1000 ms only while the service is playing, so the
                    // updates stop by themselves on pause or stop; posting through the seek bar
                    // runs it on that view's thread.
                    if (Podcast24398.this.audioService.isPlaying()) {
                        Podcast24398.this.seekBar.postDelayed(Podcast24398.this.progressRunnable, 1000L);
                    }
                    return;
                }
                Podcast24398.hasPlayerControls();
            }
        }
    };

    /**
     * Turns AudioService broadcasts into list redraws, progress updates and status text.
     * Broadcasts are ignored entirely while the service plays another playlist, so another
     * screen's playback does not touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast24398.this.isPlayingThisPlaylist()) {
                return;
            }
            // A state change can alter the icon of any row, so the whole list is redrawn rather
            // than a single item.
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast24398.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast24398.this.seekBar != null) {
                    // The bar and the time label are set from the same SEEK_POSITION value (0 when
                    // the extra is missing), so they stay in step.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    Podcast24398.this.seekBar.setProgress(position);
                    Podcast24398.this.setCurrentTimeText(Podcast24398.formatTime(position));
                    return;
                }
                Podcast24398.hasPlayerControls();
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Podcast24398.showsNowPlayingText();
                return;
            }
            // Only ERROR reaches the body: the message goes to the title view through
            // setStatusText, which also stores it so onSaveInstanceState keeps it. TRACK_CHANGED
            // is accepted by the filter but changes nothing here.
            if (!"com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast24398.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Unlike AudioServiceReceiver it does not check which
     * playlist the player holds, since download state is shown for every row of this list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast24398.isCacheEnabled();
            String action = intent.getAction();
            // A status change can touch any row, so the whole list is redrawn.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast24398.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast24398.this.playlist != null) {
                    Podcast24398.this.playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URI belongs to this playlist (indexOf
                // is not -1), so deletions of other playlists' files stay silent.
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast24398.this.playlist != null
                        && Podcast24398.this.playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast24398.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a load of one of the two files this activity selects triggers a new sync
                // and a redraw; other files' loads are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24398_cache.dat"))) {
                    Podcast24398.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast24398.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24398.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the results of the LOAD and EXPAND requests sent to Podcast24398_PlaylistManager.
     * The playlist itself does not travel in the intent: it is read from the manager's static slot
     * with getPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = true;
            if ("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: false when there is no
                // service or the service holds a different non-null playlist. A service holding no
                // playlist counts as true, so it receives the loaded one below.
                if (Podcast24398.this.audioService == null || Podcast24398.this.audioService.getPlaylist() != null
                        && !Podcast24398.this.audioService.getPlaylist().isSamePlaylist(Podcast24398.this.playlist)) {
                    playingThisPlaylist = false;
                }
                // Repeat goes back to OFF on every load, while shuffle is read through
                // getPlaylistOrder from the playlist that is about to be replaced, so a reload
                // keeps the user's shuffle choice.
                Playlist.RepeatMode repeatMode = Podcast24398.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast24398.this.getPlaylistOrder();
                Playlist loadedPlaylist = Podcast24398_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Podcast24398.this.playlist = loadedPlaylist;
                    Podcast24398.this.playlist.repeatMode = repeatMode;
                    Podcast24398.this.playlist.shuffleMode = shuffleMode;
                    // The service gets the new object with its current track kept, the list is
                    // redrawn, and the loaded playlist is written back through the manager; only
                    // this LOADED branch saves here.
                    Podcast24398.this.syncServicePlaylist(Podcast24398.this.playlist);
                    Podcast24398.this.refreshList();
                    Podcast24398.this.savePlaylist();
                    if (playingThisPlaylist) {
                        Podcast24398.this.audioService.setPlaylist(Podcast24398.this.playlist);
                        Podcast24398.this.audioService.playerType = 2;
                    }
                    Podcast24398.autoPlaysOnLoad();
                    Podcast24398.hasPlayerControls();
                    Podcast24398.isCacheEnabled();
                    Podcast24398.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // When the load yields no playlist, expandPlaylist rebuilds it from the track
            // resources, and that result comes back as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast24398.this.expandPlaylist();
                return;
            }
            // Same adoption as for a load, without savePlaylist, because the expand request
            // already sets SAVE_AFTER_EXPANDING. The refresh spinner is collapsed even when no
            // playlist came back.
            if ("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast24398.this.audioService == null || Podcast24398.this.audioService.getPlaylist() != null
                        && !Podcast24398.this.audioService.getPlaylist().isSamePlaylist(Podcast24398.this.playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Podcast24398.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast24398.this.getPlaylistOrder();
                Playlist loadedPlaylist = Podcast24398_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Podcast24398.this.playlist = loadedPlaylist;
                    Podcast24398.this.playlist.repeatMode = repeatMode;
                    Podcast24398.this.playlist.shuffleMode = shuffleMode;
                    Podcast24398.this.syncServicePlaylist(Podcast24398.this.playlist);
                    Podcast24398.this.refreshList();
                    if (playingThisPlaylist) {
                        Podcast24398.this.audioService.setPlaylist(Podcast24398.this.playlist);
                        Podcast24398.this.audioService.playerType = 2;
                    }
                    Podcast24398.isCacheEnabled();
                    Podcast24398.this.supportInvalidateOptionsMenu();
                }
                Podcast24398.this.hideRefreshButton();
                return;
            }
            // Only ERROR reaches the body. PlaylistStatus.valueOf throws IllegalArgumentException
            // for a name that is not a constant; only ERROR_EXPANDING has an effect, collapsing
            // the refresh spinner.
            if (!"com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast24398.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Reconciles the cache status of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on an AsyncTask worker and reports through a Boolean whether any cache entry
         * changed, so the list is redrawn only when needed.
         */
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast24398.this.playlist;
            AudioCacheService cache = Podcast24398.this.audioCacheService;
            boolean changed = false;
            // Without a playlist or a bound cache there is nothing to reconcile, and false is
            // returned.
            if (currentPlaylist != null && cache != null) {
                // Storage is checked once per run, not once per item.
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageWritable();
                if (Podcast24398.this.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // which matches no item, so any PLAYING or STREAMING status in this list is
                    // reset to STOPPED below.
                    boolean samePlaylist = Podcast24398.this.playlist.isSamePlaylist(Podcast24398.this.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? Podcast24398.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast24398.this.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends a long
                    // sync early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast24398.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cache.isInCache(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A flagged entry whose file can no longer be read loses its flag.
                                // An unflagged DOWNLOADED entry is confirmed: flagged if its file
                                // exists, reset to NONE otherwise. For example, a DOWNLOADED item
                                // whose file was removed becomes NONE and changed turns true.
                                if (cacheItem.flagged) {
                                    if (!(storageReadable && Podcast24398.this.cachedFileExists(cacheItem.fileName))) {
                                        cache.setFileFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && Podcast24398.this.cachedFileExists(cacheItem.fileName)) {
                                        cache.setFileFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A queued download restarts only when storage is writable and the
                                // item is a downloadable non-stream.
                                if (storageWritable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isStream()) {
                                        cache.download(item.url, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    cache.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status comes from the player: playing and
                            // prepared gives STREAMING, playing but not prepared gives PLAYING,
                            // and paused gives PAUSED. In any other state the continue leaves the
                            // status and changed untouched.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheStatus playerStatus;
                                if (Podcast24398.this.audioService.isPlaying()) {
                                    if (Podcast24398.this.audioService.isPrepared()) {
                                        playerStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!Podcast24398.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cache.setStatus(url, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a flagged entry with its file
                    // present is skipped, a flagged entry without it loses the flag, and a
                    // DOWNLOADED entry is flagged or reset to NONE.
                    int count = Podcast24398.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast24398.this.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cache.isInCache(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.flagged) {
                                    if (storageReadable && Podcast24398.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setFileFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && Podcast24398.this.cachedFileExists(cacheItem.fileName)) {
                                        cache.setFileFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run or one with no changes leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast24398.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24398.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only the plain "mounted" state counts, so read-only or missing media gives false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a device that reports
     * PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Supplies the sound-type name used in the error toasts; callers pass only the three
     * RingtoneManager types, and any other value throws.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the request, then asks for confirmation: OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the request from the
     * pending pair. Cancel, any other button and dismissing the dialog clear the pair.
     */
    private void requestWriteSettingsPermission(final int group, final int track) {
        this.pendingGroup = group;
        this.pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast24398.this.pendingGroup = -1;
                        Podcast24398.this.pendingTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        Podcast24398.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast24398.this.pendingGroup = -1;
                        Podcast24398.this.pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast24398.this.pendingGroup = -1;
                Podcast24398.this.pendingTrack = -1;
            }
        });
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "podcast_event".
     */
    private static String analyticsEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * False for a null URL, so a stream without a URL goes straight to showTrackInfo with empty
     * stream info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    /**
     * Used when adopting a loaded or expanded playlist, so a reload resets repeat to OFF whatever
     * setRepeatMode last stored.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Delegates to TimeFormatter; progressRunnable and the position broadcast pass the player
     * position straight through.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatDuration(position);
    }

    /**
     * False without a cache service or with a null or empty file name, so CacheSyncTask treats
     * those entries as having no file.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = this.audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Looks the label up on first use, so it works even when the view did not exist yet when the
     * activity was created.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * An AsyncTask can run only once, so each sync needs a new instance; the field keeps the
     * latest so onStop can cancel it.
     */
    private void startCacheSync() {
        this.syncTask = new CacheSyncTask();
        if (this.syncTask != null) {
            this.syncTask.execute(new Void[0]);
        }
    }

    /**
     * The text is stored before it is shown, so onSaveInstanceState saves it and onCreate shows it
     * again after recreation.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Ends the fetch state first, so onSaveInstanceState no longer saves a finished request, then
     * posts the dialog switch to the handler, which runs it in a later pass of the handler's loop.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed, not only dismissed, so the next request
                    // builds a fresh one.
                    Podcast24398.this.removeDialog(3);
                    String lineSeparator;
                    // Without stream info only the item's title is shown and the stream section
                    // stays empty. With it, a non-empty now-playing text is appended after two
                    // line separators, e.g. title "Show" and now playing "Song" give "Show", an
                    // empty line, then "Song"; the stream section lists status, listeners, peak,
                    // maximum and bitrate, one per line.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Podcast24398.this.trackInfoTitle = audioItem.title;
                        Podcast24398.this.trackInfoShoutcast = "";
                    } else {
                        lineSeparator = System.getProperty("line.separator");
                        Podcast24398.this.trackInfoTitle = streamInfo.getNowPlaying().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getNowPlaying() : audioItem.title;
                        Podcast24398.this.trackInfoShoutcast = Podcast24398.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Podcast24398.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + Podcast24398.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + Podcast24398.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + Podcast24398.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Empty strings make onPrepareDialog hide the artist, album and year sections.
                    Podcast24398.this.trackInfoArtist = "";
                    Podcast24398.this.trackInfoAlbum = "";
                    Podcast24398.this.trackInfoYear = "";
                    Podcast24398.this.trackInfoDescription = audioItem.description;
                    Podcast24398.this.trackInfoScrollY = 0;
                    Podcast24398.this.showingTrackInfo = true;
                    // The dialog is created once by onCreateDialog; onPrepareDialog fills it from
                    // the fields on every showDialog(2).
                    Podcast24398.this.showDialog(2);
                    Podcast24398.this.isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service first, then to the playlist, then stores its name under
     * REPEAT_MODE; commit writes the preference before returning. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service holding no playlist
        // simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this activity's own object, the index search is
                // skipped. When it holds some other playlist that is not a copy of the new one,
                // the method returns without handing anything over.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by URL. For example, an item moved from index 3 to 5 in the
                    // refreshed list is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the long-press menu, which reads
                // playlist.playbackState, matches the player.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Used by AudioServiceReceiver to drop broadcasts and by prev and next to decide between
     * service actions and moving the index.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * group is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
     * request code, so onRequestPermissionsResult can map the answer back. track is the track
     * index.
     * When the storage permission is already granted, the sound is set at once and the pending
     * pair is cleared.
     */
    private void setRingtoneWithPermission(final int group, final int track) {
        this.pendingGroup = group;
        this.pendingTrack = track;
        // From Android 10 the sound goes into the media store without it (and it is no longer
        // granted).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the permission is requested only after OK, using pendingGroup as
            // the request code so onRequestPermissionsResult knows which sound type to set;
            // cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast24398.this.pendingGroup = -1;
                                Podcast24398.this.pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24398.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24398.this.pendingGroup);
                                return;
                            default:
                                Podcast24398.this.pendingGroup = -1;
                                Podcast24398.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast24398.this.pendingGroup = -1;
                        Podcast24398.this.pendingTrack = -1;
                    }
                });
                return;
            } else {
                // Without a rationale the request goes out at once; the pending pair stays set
                // until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
                return;
            }
        }
        // Reached only when the storage permission is granted or not needed.
        switch (group) {
            case 1:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingGroup = -1;
        this.pendingTrack = -1;
    }

    /**
     * track is the track index and type the sound type (1, 2 or 4). The checks run in order: external
     * storage mounted, a valid item, not a live stream, and telephony only for the ringtone type.
     * SetRingtoneService does the work, given the item, the playlist's folder and the type.
     */
    private void setAsRingtone(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            // An out-of-range index gives null and the error toast, as does a null item in range.
            AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.sourceType.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetDir);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the adapter once and afterwards only swaps its playlist and cache, restores the saved
     * scroll position, then plays a pending auto-play track when the service is ready. Nothing
     * plays without a playlist and a service; onServiceConnected tries again once the service
     * binds.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed as the click and the context-menu listener. The cache may
            // still be null here; cacheServiceConnection sets it on the adapter once the cache
            // service binds.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24398));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheSource(this.audioCacheService);
                }
            }
        }
        // Restores the position stored by saveScrollPosition in onPause or before a refresh.
        restoreScrollPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on another playlist; a
            // pause on this playlist is left alone so the user's position is not lost.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        this.autoPlayPending = false;
    }

    /**
     * Marks the track as current, then plays the adapter's item through the service. Nothing is
     * started when the adapter or the service is missing, though the playlist index has already
     * moved.
     */
    private void playTrack(int track) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        // The adapter is read without a null check on recyclerView, which onCreate sets before any
        // call.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(track);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", track);
            if (this.audioCacheService != null) {
                int savedPosition = this.audioCacheService.getSavedPosition(item.url);
                // A non-negative value from getSavedPosition is sent as SEEK_TO. A negative value sends
                // no SEEK_TO.
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Nulled so the next setStatusText looks the view up again.
            this.trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind;
            // onServiceConnected then reconciles the playlist.
            if (!this.serviceConnected) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, 1);
            }
        }
    }

    /**
     * Builds an AudioService PLAY intent for one track carrying the playlist id, the manager's
     * action prefix, an optional title and a PendingIntent that asks the manager to load the saved
     * playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24398_PlaylistManager.getActionPrefix());
        // An empty or null title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24398_PlaylistManager.createLoadIntent(context, "Podcast24398_playlist.json");
        // Each PendingIntent gets a fresh request code. Intents that differ only in their extras
        // compare equal, so reusing a code would return an existing PendingIntent with its old
        // extras. Android 12 and later demand FLAG_IMMUTABLE.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * requestCode is the request code. Callers pass RequestCodes.next(), so downloads running at the same
     * time keep separate PendingIntents.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads the "listIndex" value saved by saveScrollPosition; without one it scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, e.g. an empty list. The
     * playlist's playback state and current index are stored alongside it.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, date) url", leaving out missing parts and the brackets when
     * none exist. For example title "Ep 1", artist "A" and no album or date give "Ep 1 (A) "
     * followed by the URL. Without a title only the URL is used, and with neither the text is
     * empty; the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String publishedDate = audioItem.publishedDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = publishedDate != null && publishedDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The date is parsed by DateParser and formatted for the device
                            // locale.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(publishedDate).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(publishedDate).getTime(), 524304);
                        }
                    } else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(publishedDate).getTime(), 524304);
                    }
                    description = details + ")";
                }
                if (description.length() > 0) {
                    description = description + " ";
                }
                text = description + audioItem.url;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                text = audioItem.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; Back or
     * touching outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise startProgress
     * records the request, and onCreateOptionsMenu expands it when the menu is built.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgress = false;
            return;
        }
        this.startProgress = true;
    }

    /**
     * Clears startProgress too, so a menu built later does not expand the action view.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgress = false;
    }

    /**
     * The playlist settings go to the manager through its static slot, set before startService so
     * the service finds them, and the track arrays travel as resource ids in the extras. The
     * manager saves the result to Podcast24398_playlist.json and reports PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24398_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24398/podcast_playlist_8";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24398_Episode";
        Podcast24398_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24398_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24398_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24398_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24398_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24398_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Runtime write-settings permission exists only from Android 6.0; earlier versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * maxAge is the maximum age in milliseconds accepted for the saved playlist file. onCreate and
     * onRestart pass 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.action.LOAD", null, this, Podcast24398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24398_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the service
     * is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.action.SAVE", null, this, Podcast24398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24398_playlist.json");
        Podcast24398_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable from this activity.
        return compatChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        // Order of sources: this playlist's own shuffle mode, then the service's play order, then
        // SEQUENTIAL when neither exists.
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getPlayOrder();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24398_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no colour was found, so the previous toolbar colour stays.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean fetchPending;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24398_activity_title);
        // The list and its layout manager are set up before anything can call refreshList or
        // restoreScrollPosition.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppUtils.getAppThemeId(this);
        }
        // Restores the dialog content, status text and refresh-spinner state saved by
        // onSaveInstanceState; fetchPending records that a track-info fetch was running when the
        // state was saved.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo", false);
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            fetchPending = this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady", false);
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction", false);
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable", false);
        } else {
            fetchPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track from the launching intent; -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; on a fresh
        // start the expandable flags are computed, and the spinner is shown when an expansion is
        // running.
        if (Podcast24398_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                boolean expandable = Playlist.hasResources(this, R.array.Podcast24398_track_types, R.array.Podcast24398_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Podcast24398_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            this.playlistExpandable = Playlist.hasResources(this, R.array.Podcast24398_track_types, R.array.Podcast24398_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist may be up to one day old, but 0 is passed when the track info
                // dialog or its fetch was active at save time.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || fetchPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Without expandable resources the playlist is built here from the four arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24398/podcast_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast24398_track_files, R.array.Podcast24398_track_titles, R.array.Podcast24398_track_descriptions, R.array.Podcast24398_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24398_Episode";
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                // Play uses the playlist's current index, or 0 without a playlist, and hands the
                // playlist to the service first; without a service the button does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24398");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go through it; otherwise
                // only the playlist's current index moves and the list is redrawn, so nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode shuffleMode;
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                // The shared toast is created on first use and then only retexted.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(message);
                this.toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode
                // counts as OFF, so the first press sets ONE_TRACK on the service and in the
                // preference.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        // Dialog 2: the title falls back to track_has_no_title, and each of the artist, album,
        // year, stream and description sections shows its heading, divider and text only when its
        // value is non-empty, hiding all three otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // returning to the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast24398.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Streams use RemoteTrackInfoTask
            // unless the URL equals lastBadHtml, local assets use AssetMetadataTask on an opened
            // file descriptor, and everything else uses RemoteMetadataTask on the URL; each task's
            // listener later switches to dialog 2.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.sourceType.isStream()) {
                    if (isNewBadHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        Podcast24398RemoteTrackInfoListener streamListener = new Podcast24398RemoteTrackInfoListener(this, audioItem);
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(streamListener);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                Podcast24398TrackInfoDialogCallback metadataListener = new Podcast24398TrackInfoDialogCallback(this, audioItem);
                if (audioItem.isLocalAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.url;
                        String assetDir = this.playlist.assetDir;
                        // Asset paths are resolved against the playlist's assetDir when it is
                        // set, e.g. folder "a" and uri "b.mp3" give "a/b.mp3". An asset that
                        // cannot be opened ends the request and shows the item's own title and
                        // description.
                        String path = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The failed open clears the fetch state and posts the dialog runnable for
                        // the item.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Podcast24398TrackInfoDialogRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataListener);
                this.trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, the progress dialog is removed and the error toast shown on the
            // next pass of the main loop rather than inside onPrepareDialog.
            if (this.handler != null) {
                this.handler.post(new Podcast24398TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can find
                // its children; onCreateDialog runs once per dialog id until the dialog is
                // removed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Podcast24398.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast24398.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption,
                // clears its state and removes the dialog, so the next request builds a fresh one;
                // without a task nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast24398.this.trackInfoTask != null) {
                            Podcast24398.this.trackInfoTask.cancel(true);
                            Podcast24398.this.trackInfoTask = null;
                            Podcast24398.this.pendingTrackItem = null;
                            Podcast24398.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item stays in the bar with its icon while showShareAction is set, and is
        // removed otherwise.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled with interruption, and the service reference dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Opens the episode screen at the current index only when the service plays this
            // playlist; the manager's static slot gets this playlist first so that screen works on
            // the same object. Otherwise the no_current_track toast is shown.
            case R.id.goto_current_track: {
                Intent intent = null;
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast24398_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24398_PlaylistManager.setPlaylist(this.playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The scroll position is saved first, so refreshList returns the list to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24398");
                handled = true;
                break;
            // The repeat and shuffle items need a playlist; without one they are reported
            // unhandled and fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With an active service the text is the now-playing text (unless it is empty or
            // equals the no_track string) plus the current item's URL; otherwise the description
            // of the playlist's current item; with neither, the app name inside listening_to.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Only the playlist's mode changes, with no toast; the service sees it when it holds
            // the same object.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Stop is reported handled even without a service.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible under the same condition that the goto_current_track action checks: the service
        // holds this playlist and it has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position for the next refreshList.
        saveScrollPosition();
        this.configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager-backed playlist is refreshed on return: an EXPANDED status triggers a
        // new expansion, a SAVED one a load accepting a file up to one day old, and any other
        // status nothing.
        if (this.playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24398_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only while a fetch is running, so a restore without it reads
        // null.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is shown; otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        // The audio service is bound without being started, and only once until onStop clears the
        // flags.
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, 1);
        }
        // The cache service is started as well as bound, so onStop's unbind does not by itself end
        // it.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheServiceConnection, 65);
        } else if (this.serviceBound && this.audioCacheService != null) {
            this.audioCacheService.switchToFile("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast24398_cache.dat");
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so each start registers exactly one of each.
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24398.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, since an
        // expansion saves its own result.
        if (this.playlistExpandable && !Podcast24398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceConnected) {
            unbindService(this.audioServiceConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }
        // The adapter is detached from the cache before the service is unbound, and the cache is
        // asked to save while the reference is still set.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource((CacheSource) null);
        }
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.serviceBound) {
            unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The views are dropped so they are looked up again after the next start;
        // hideRefreshButton also clears startProgress.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshButton();
    }

    /**
     * Dispatches on the group ids set by onCreateItemContextMenu: 6 track info, 1 to 3 ringtone,
     * notification and alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 14
     * and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The item id is the track index. Item
     * id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The item goes into pendingTrackItem before showDialog(3), because onPrepareDialog for
        // dialog 3 reads it to start the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type first needs write-settings access: with it the
                // storage-permission step runs, without it the settings screen is requested. A
                // disabled type ignores the selection.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream()) {
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent carries the URI, AUTOPLAY true and the play
                        // PendingIntent to the cache service.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24398");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only, with AUTOPLAY false on the intent path.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24398");
                break;
            case 16:
                // Pause and stop act only on the row that is active in the service's copy of this
                // playlist; other rows do nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // For the active row the player seeks to 0 and the saved progress is reset; for
                // any other row only the saved progress is reset, which needs the cache service.
                // The list is redrawn only when something was done.
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes directly or through a DELETE intent; the resulting DELETED broadcast
                // shows the toast.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the long-press menu for the track at position. Group ids select the action in onContextItemSelected
     * and the item id is the track index, so both methods must keep the same numbers. Without a
     * bound cache service, only Share is offered. Menu order 0 keeps the entries in insertion
     * order.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // A downloadable remote item without a cached file gets download and stream
                // entries; a local file, a cached file or a non-downloadable item gets Play and
                // Delete instead.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.hasCachedFile(item.url)) {
                    if (downloadEnabled) {
                        String url = item.url;
                        CacheItem.CacheStatus status;
                        // Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; Download-and-play is also hidden while STREAMING. For
                        // example, a STREAMING item offers Download alone.
                        boolean canDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = item.url;
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = item.url;
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING.
                    boolean canStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(streamUrl)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent means the service holds this playlist and the track at position is
                    // its current item. Pause, Stop and Rewind for the live player depend on it.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isActiveIndex(position)) {
                        isCurrent = false;
                    }
                    // Pause appears only while playing, Stop while playing or paused, and Rewind
                    // when the player position is above 0.
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getSavedPosition(item.url) > 0) {
                        // A track that is not current still gets Rewind when getSavedPosition reports a
                        // positive value for it.
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isActiveIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch reads playlist.playbackState, copied from the service by
                    // syncServicePlaylist, instead of asking the player. Play appears unless the
                    // row is current and Playing, Pause during Playing or Preparing, and Stop in
                    // any state but Stopped.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getSavedPosition(item.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the item.
                    if (item != null && this.audioCacheService.hasCachedFile(item.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // The ringtone, notification, alarm and share entries follow the cache entries whether
            // or not the cache service is bound, and Track info comes last.
            if (this.ringtoneAllowed) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public final void onEpisodeClick(int position) {
        // A negative position is ignored; otherwise the manager's static slot gets this playlist
        // before the episode screen starts through AdLoader.launch.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24398_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24398_PlaylistManager.setPlaylist(this.playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group set in setRingtoneWithPermission. A grant sets the
        // sound for pendingTrack and a denial does nothing; the pending pair is cleared in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingGroup = -1;
        this.pendingTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes from requestWriteSettingsPermission: when writing settings is now allowed
        // and a complete request is pending, it continues with the storage-permission step;
        // otherwise the request is dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingGroup == -1 || this.pendingTrack == -1)) {
                    setRingtoneWithPermission(this.pendingGroup, this.pendingTrack);
                }
            } else {
                this.pendingGroup = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24398TrackInfoDialogCallback, Podcast24398TrackInfoDialogRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    static void resetTrackInfo(Podcast24398 podcast) {
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    static void refreshTrackInfoView(Podcast24398 podcast) {
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    static void prepareTrackInfoDialog(Podcast24398 podcast) {
        podcast.trackInfoScrollY = 0;
    }
}
