/*
 * Shows a podcast playlist in a RecyclerView and controls its playback, downloads and track info
 * through AudioService, AudioCacheService and Podcast24420_PlaylistManager. The playlist is either
 * built at once from resource arrays or requested from the manager, whose LOADED and EXPANDED
 * broadcasts hand back its current playlist, while NOT_LOADED triggers an expansion from
 * resources. onStart binds both services and registers four local receivers, and onStop undoes
 * each of them. Once bound, the playlist field can be the same object the audio service plays, so
 * mode and index changes made here reach playback. Context menu group ids pick the actions, and
 * two managed dialogs show track info.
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
 * Receives row clicks and row context menu requests from PlaylistAdapter, and button clicks
 * through View.OnClickListener; refreshList passes this object three times to the PlaylistAdapter
 * constructor.
 */
public class Podcast24420 extends MivorioActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.OnEpisodeClickListener,
                                     PlaylistAdapter.ContextMenuListener {
    /**
     * Theme id used when building fallback share text through AppUtils.getAppName; -1 means not
     * read yet, and onCreate fills it from AppUtils.getAppThemeId.
     */
    int appColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Written to the bundle as StartProgressWhenActionReady, so a refresh still running at
     * recreation gets its spinner back once onCreateOptionsMenu runs in the new instance.
     */
    private boolean refreshInProgress; //show spinner after action bar item is created
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false. It becomes true only for a playlist that can be expanded from resource arrays, and
     * it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it. When
     * restored as true, onCreate loads the playlist with a maximum age of 0 instead of the usual
     * one.
     */
    boolean showingTrackInfo;
    /**
     * After onServiceConnected adopts the service's copy, or after a hand-over to the service,
     * this field and the service refer to one Playlist object, so writes to shuffleMode,
     * repeatMode or the current index here affect what is played.
     */
    private Playlist playlist;
    private CacheSource cacheStatusSource;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache refresh runs at a time: startCacheTask cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters and nulls it, so registrations stay paired with each start and stop.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState records it only while the dialog
     * is showing, onCreate restores it with 0 as the default, and onPrepareDialog scrolls back to
     * it.
     */
    int infoScrollY;
    /**
     * These track info fields feed dialog 2. fillTrackInfo or the track info helpers fill them,
     * and they are saved and restored with the instance so the dialog can be rebuilt after
     * recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The running metadata or stream info fetch behind dialog 3. The progress dialog's cancel
     * listener and onDestroy cancel it, and showTrackInfo or clearTrackInfoTask drop it once the
     * result is in.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose track info is being fetched. It is saved as GettingTrackInfo, and a non-null
     * value on restore sets reboundTrackInfo in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The last live-stream URI whose status page failed (an HTTP error or no status page). It is
     * kept across recreation so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types and track files resource arrays exist. It decides whether the
     * playlist comes from the manager, whether onStop saves it, and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are present; onCreate
     * sets it false and the autoplay code clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained over a configuration change and cleared again in each
     * onPause.
     */
    private boolean resumingRetained;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * rc is the request code. Two PendingIntents that differ only in extras count as the same, and
     * without an update flag the first one's extras are reused. Callers pass RequestCodes.next() so each
     * track keeps its own play intent.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int position,
                                                 String title,
                                                 int rc) {
        // FLAG_IMMUTABLE keeps the extras from createPlayIntent as they are; whoever sends this
        // PendingIntent cannot fill in or replace them.
        Intent intent = createPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, rc, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the explicit PLAY intent for AudioService: track index, player type 2, the playlist
     * id when there is a playlist, the manager prefix, a non-empty title, and a PendingIntent
     * wrapping the manager's load intent for Podcast24420_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int position,
                                           String title) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", position);
        // Player type 2 matches the value assigned to audioService.playerType and used for the
        // PLAYER_TYPE extra elsewhere in this class; changing one means changing all of them.
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast24420_PlaylistManager.getPrefix());

        // A null or empty title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }

        // The nested load PendingIntent takes its own RequestCodes.next() code, so two such
        // PendingIntents stay apart even when their wrapped intents compare equal.
        Intent loadIntent = Podcast24420_PlaylistManager.loadIntent(context, "Podcast24420_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

        return intent;
    }

    private AudioService audioService;
    private int toolbarSwatch;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler(); //For track info
    /**
     * serviceBindRequested is set before bindService so a second onStart before the connection
     * arrives does not bind again; onStop resets both flags after unbinding. playTrack also binds
     * while serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * The same pairing for the cache service: cacheBindRequested blocks a repeat bind until onStop
     * resets it.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * One Toast reused for shuffle and repeat messages, so a new message replaces the text of the
     * one on screen instead of queueing another.
     */
    private Toast toast = null;
    private String statusText;
    private int lastRotation = -1;
    /**
     * These three flags gate both the sound entries in the context menu and the handlers for their
     * group ids 1 to 3.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * -1 means no request. These two keep the chosen sound type (1 ringtone, 2 notification, 3
     * alarm) and the list position across the permission dialog and the system write settings
     * screen, and every outcome resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * shareContextEnabled gates the context Share entry and its handler; shareMenuEnabled decides
     * in onCreateOptionsMenu whether the share action stays in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean downloadMenuEnabled = true;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private int primarySwatchColor = -536870913;
    private int secondarySwatchColor = -536870913;
    private View infoDialogView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 once the autoplay check has run.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds. If the service holds a non-empty playlist that matches ours (isSamePlaylist),
     * this activity adopts the service's object, so index and playback state are shared. If the
     * service has no playlist or an empty one, ours is handed to it. If it plays a different
     * non-empty playlist, the service is left alone. After that the cache task starts and any
     * pending autoplay fires.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder; if serviceReference.get() gives null, the check
            // below skips all playlist setup.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //Take over the service's copy of this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType and cache enabling are set each time this activity takes over
                        // or hands over the playlist.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A null or empty service playlist is replaced by ours, so a service with
                    // nothing loaded starts out on this podcast.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // If the cache service is not bound yet, this task finds no cacheService and
                // returns false; cacheConnection starts another one once the cache binds.
                startCacheTask();

                // An explicit autoPlayTrack wins over autoPlayPending. Both are cleared after use
                // so a later reconnect does not restart playback. As in refreshList, it starts only
                // when the service is stopped, or paused on a different playlist.
                boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback may start when the service is stopped, or
                // when it is paused on another playlist. Example: paused on this same playlist
                // gives false, so the paused episode is not restarted.
                boolean mayStart = audioService.isStopped() ||
                    audioService.isPaused() && !currentPlaylistActive;
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the jump-to-current entry
            // now that audioService is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService and serviceBindRequested are left as they are, so onStart does not bind
            // again until onStop has reset the request flag.
            serviceBound = false;
        }
    };

    /**
     * Selects audio_cache.dat and merges Podcast24420_cache.dat into it, turns on service caching
     * only when the audio service plays this playlist, then gives the adapter the cache source and
     * refreshes cache statuses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The switch comes before the merge, and onStart repeats the same pair while the
            // service stays bound.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24420_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Rows stop reading cache status from the lost service; cacheBindRequested stays true,
            // so only onStop's reset allows a new bind.
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so the current time view alternates
     * between visible and invisible on successive ticks.
     */
    private final BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                           : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and the time label. A position of -1 goes to
     * the bar unchanged and shows 0:00. It posts itself again after 1000 ms only while playing, so
     * the loop ends at pause or stop until it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast24420.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache records of each playlist item with the files on storage and with the
     * playback state, off the main thread. doInBackground returns a Boolean saying whether
     * anything changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        //Background update of the cache status of every item on the playlist
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changes = false;

            // With no cache service there is nothing to reconcile and the result is false. With an
            // audio service bound, play statuses and queued downloads are handled too; otherwise
            // only file flags are checked.
            if (playlist != null && cacheService != null) {
                // When storage is not readable every existence check reports false, so flagged
                // items lose their flag and DOWNLOADED items drop to NONE. Queued downloads start
                // only when storage is writable.
                boolean allowStreaming = StorageUtils.isExternalStorageReadable();
                boolean startDownloads = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    changes = internalExtDoInBackground(startDownloads, allowStreaming);
                } else {
                    changes = doInBackgroundListOnly(startDownloads, allowStreaming);
                }
            } else if (playlist != null) {
                changes = false;
            }

            return changes;
        }

        private boolean internalExtDoInBackground(boolean startDownloads, boolean allowStreaming) {
            boolean changes = false;
            // The fields are copied once into locals, so the loop keeps the same references even
            // if onStop clears cacheService meanwhile.
            final AudioCacheService cacheService = Podcast24420.this.cacheService;
            final AudioService audioService = Podcast24420.this.audioService;
            if (cacheService == null || audioService == null) {
                return false;
            }
            // For an inactive playlist the comparison target is AudioItem.empty() instead of the
            // service's current item.
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            AudioItem audioItem = playlistActive ? audioService.getCurrentItem()
                                                 : AudioItem.empty();
            final int playlistMax = playlist.size();
            for (int index = 0; index < playlistMax && ! isCancelled(); ++index) {
                AudioItem item = playlist.getItem(index);
                if (item == null) continue;
                String uri = item.url;
                boolean isCurrent = item.isSameTrack(audioItem);
                if (cacheService.isInCache(uri)) {
                    CacheItem ci = cacheService.getCacheItem(uri);
                    // A flagged record whose file is gone loses its flag. An unflagged DOWNLOADED
                    // record gets its flag when the file exists and otherwise drops to NONE;
                    // either way that counts as a change.
                    if (ci.flagged) {
                        boolean exists = allowStreaming && cachedFileExists(cacheService, ci.fileName);
                        if (!exists) {
                            cacheService.setFileFlag(uri, false);
                            changes = true;
                        }
                    } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                        boolean exists = allowStreaming && cachedFileExists(cacheService, ci.fileName);
                        if (exists) {
                            cacheService.setFileFlag(uri, true);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        changes = true;
                    }

                    CacheItem.CacheStatus status = ci.status;
                    // QUEUED items are downloaded here only if storage is writable and the item is
                    // downloadable and not a live stream.
                    if (startDownloads && status == CacheItem.CacheStatus.QUEUED) {
                        if (item.isDownloadable()) {
                            if (!item.isLiveStream()) {
                                cacheService.download(item.url, false);
                            }
                        }
                    } else if (status == CacheItem.CacheStatus.PLAYING ||
                               status == CacheItem.CacheStatus.STREAMING) {
                        // A PLAYING or STREAMING record that is not the service's current track of
                        // this playlist is set to STOPPED, so only the current row keeps a play
                        // status.
                        if (!playlistActive || !isCurrent) {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                            changes = true;
                        }
                    }
                }

                // The current track's status follows the service: playing and prepared gives
                // STREAMING, playing but not prepared gives PLAYING, paused gives PAUSED. A
                // stopped service leaves it as is. This runs whether or not the item has a cache
                // record.
                if (playlistActive && isCurrent) {
                    if (audioService.isPlaying()) {
                        if (audioService.isPrepared()) {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                        }
                        changes = true;
                    } else if (audioService.isPaused()) {
                        cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                        changes = true;
                    }
                }
            }
            return changes;
        }

        /**
         * Without an audio service only file flags are reconciled; no downloads start and no play
         * status changes. Each continue skips the change mark when the record already matches
         * storage.
         */
        private boolean doInBackgroundListOnly(boolean startDownloads,
                                               boolean allowStreaming) {
            boolean changes = false;
            final AudioCacheService cacheService = Podcast24420.this.cacheService;
            if (cacheService == null) {
                return false;
            }
            final int playlistMax = playlist.size();
            for (int index = 0; index < playlistMax && ! isCancelled(); ++index) {
                AudioItem item = playlist.getItem(index);

                if (item == null) {
                    continue;
                }

                String uri = item.url;

                if (cacheService.isInCache(uri)) {
                    CacheItem ci = cacheService.getCacheItem(uri);
                    // Example: a flagged record whose file still exists is skipped; one whose file
                    // is gone is unflagged and counted as a change.
                    if (ci.flagged) {
                        boolean exists = allowStreaming && cachedFileExists(cacheService, ci.fileName);

                        if (exists) {
                            continue;
                        }
                        cacheService.setFileFlag(uri, false);
                    } else {
                        CacheItem.CacheStatus status = ci.status;

                        if (status != CacheItem.CacheStatus.DOWNLOADED) {
                            continue;
                        }

                        boolean exists = allowStreaming && cachedFileExists(cacheService, ci.fileName);

                        if (exists) {
                            cacheService.setFileFlag(uri, true);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                    }
                    changes = true;
                }
            }
            return changes;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast unboxes the Boolean from doInBackground. A cancelled task or a pass with no
            // changes leaves the list untouched.
            boolean updateList = (boolean) result;

            if (! isCancelled()) {
                if (updateList && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
        // -1 counts as no colour, so an earlier swatch is kept.
        if (darkVibrantColor != -1) {
            toolbarSwatch = darkVibrantColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the pending fetch item, the last failed stream URI, the dialog state and fields,
        // the refresh flags and the status text. The dialog scroll offset is read from its scroll
        // view and written only while the dialog is showing.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View sv = infoDialogView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it again.
        resumingRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24420_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppUtils.getAppThemeId(this);
        }

        boolean reboundTrackInfo = false;

        // A non-null bundle means recreation: the dialog state, track info fields, status text and
        // refresh flags come back, and a saved pending item marks a track info fetch that was in
        // progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            reboundTrackInfo = pendingItem != null;
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            // The restored status text is put back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack defaults to -1, which asks for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, this instance starts the work
        // itself; otherwise a request from before recreation is still running and its broadcast
        // will bring the playlist.
        if (! Podcast24420_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(this,
                                                       R.array.Podcast24420_track_types,
                                                       R.array.Podcast24420_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age for the saved playlist: 0 when a track info dialog or fetch is being
                // restored, otherwise 86400000 ms, that is 24 hours.
                loadPlaylist(showingTrackInfo || reboundTrackInfo ? 0
                                                                  : 86400000L);
            } else {
                // A playlist without the arrays for expansion is built at once from four resource
                // arrays, with the same name, source, repeat mode and item class that
                // expandPlaylist uses, and shown without a manager round trip.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Podcast24420/podcast_playlist_30";
                Playlist.PlaylistBuilder loaded = pb.withResources(this, R.array.Podcast24420_track_files,
                         R.array.Podcast24420_track_titles,
                         R.array.Podcast24420_track_descriptions,
                         R.array.Podcast24420_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                // In a new instance both playlist and audioService are still null here, so
                // currentShuffleMode gives SEQUENTIAL.
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClass = "com.mivorio.dev625086.app648218.Podcast24420_Episode";

                playlist = loaded.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes the expandability flags; after recreation the saved
            // values stay.
            if (bundle == null) {
                playlistExpandable = Playlist.hasResources(this,
                                                           R.array.Podcast24420_track_types,
                                                           R.array.Podcast24420_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner; a plain load in progress does not.
            if (Podcast24420_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    private void setStatusText(String text) {
        // Stores the text, so it is saved with the instance, and writes it into the title view.
        // The view is looked up lazily because onStop and playTrack drop the cached reference.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void restoreListPosition() {
        // Scrolls the list to the listIndex that savePlayerState stored in this activity's private
        // preferences; 0 when none is saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int anchor = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(anchor);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // AudioService is bound, not started, with BIND_AUTO_CREATE, so the bind itself creates
        // the service when needed.
        if (! serviceBound) {
            if (! serviceBindRequested) {
                serviceBindRequested = true;
                Intent ps = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
                                         this, AudioService.class);
                ps.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                bindService(ps,
                            this.playerConnection,
                            Context.BIND_AUTO_CREATE);
            }
        }

        if (! cacheBound) {
            if (! cacheBindRequested) {
                cacheBindRequested = true;
                // The cache service is started and then bound, so it keeps running after onStop
                // unbinds; BIND_IMPORTANT raises the priority of the bound service.
                Intent c = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
                startService(c);
                bindService(c,
                            this.cacheConnection,
                            Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else if (cacheService != null) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24420_cache.dat");
        }

        if (cacheReceiver == null) {
            // Seven cache actions arrive here, and AudioCacheServiceReceiver branches on each of
            // them.
            IntentFilter i = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            i.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            i.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            i.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            i.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, i);
            }
        }
        if (audioReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, i);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. The manager's stored status picks
        // the step: EXPANDED re-runs the expansion, SAVED reloads the saved file with a 24 hour
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24420_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Scroll position and playback state are saved on every pause.
        savePlayerState();
        resumingRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (! Podcast24420_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, so no list
        // redraw happens after the activity has stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter loses its cache source before the cache service is unbound, the cache is
        // saved through requestSaveCache while the reference is still set, and cacheService is
        // cleared only after unbinding.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(this.cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again lazily after a restart.
        titleView = null;
        progressBar = null;

        hideRefreshSpinner();
    }

    /**
     * Collapses the refresh item's action view when the menu exists, and clears refreshInProgress
     * in either case, so onCreateOptionsMenu will not show it again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * If the menu item exists, its action view is expanded at once and the flag cleared; otherwise
     * the flag stays true and onCreateOptionsMenu calls this again once the item exists. Example:
     * the call from onCreate comes before the menu is built, so the spinner appears only on that
     * later call.
     */
    private void showRefreshSpinner() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * Stores the request, then either asks for write storage permission, with a rationale dialog
     * first when the system says to show one, or, when already granted, sets the sound right away.
     * The sound type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private void requestRingtoneSet(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType at click
                                // time.
                                ActivityCompat.requestPermissions(Podcast24420.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Types other than 1 to 3 set nothing; the pending values are reset either way.
            switch (permissionType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtoneSet; an empty result array or a denial
        // sets nothing. The pending values are reset after every result, including codes handed to
        // the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancel) {
        // The same click handler serves both buttons and tells them apart by which; the cancel
        // listener covers a dismissal by the back key.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        AlertDialog dialog = b.setMessage(message)
                              .setPositiveButton(android.R.string.ok, handler)
                              .setNegativeButton(android.R.string.cancel, handler)
                              .setOnCancelListener(cancel)
                              .create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Returning from the system's write settings screen
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettings. If the permission is now granted
            // and a request is pending, requestRingtoneSet runs and then checks storage
            // permission; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {

        // Cancels a running track info fetch so its result does not arrive for a destroyed
        // activity; the service reference is dropped here, while unbinding already happened in
        // onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the playlist, then commits its name under
        // REPEAT_MODE in the shared preferences file named for SoundBoardActivity. A toast appears
        // only for a non-empty message: the options menu passes null, the repeat indicator passes
        // text.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences p = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns once the value is stored.
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            Toast toast = null;

            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                toast = this.toast;

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API level 23 writing system settings needs no runtime grant, so only newer
        // versions ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT < 23 || android.provider.Settings.System.canWrite(this);
    }

    private void requestWriteSettings(int permissionType, int position) {
        // Saves the request, then offers the system write settings screen for this package; the
        // result comes back to onActivityResult with request code 50.
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    //Brings the given playlist in line with the one the audio service is playing
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist just
        // takes the new one. If the service plays a playlist that is neither the current object
        // nor the same playlist as the new one, the method returns and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URL. Example: index 4 holds another item
                    // after a reload and the current item sits at 6 in the new list, so 6 is used;
                    // an invalid index leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service whenever it has a playlist, before the
                // hand-over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reset repeat to OFF, keep the shuffle mode of the list being replaced, sync it
     * with the service and redraw; LOADED also saves it again and EXPANDED hides the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: no service gives false, a
                // service without a playlist gives true, otherwise the two playlists are compared.
                boolean playListActive = audioService == null ? false :
                                         audioService.getPlaylist() == null ? true :
                                         audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle mode of the old list carries
                // over.
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                Playlist latestPlaylist = Podcast24420_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    inlineSetPlaylist(playlist);
                    refreshList();
                    savePlaylistState();

                    // When the service was playing the old list, it is given the new object
                    // outright, even if inlineSetPlaylist above returned early.
                    if (playListActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playListActive = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                Playlist latestPlaylist = Podcast24420_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    inlineSetPlaylist(playlist);
                    refreshList();

                    if (playListActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the list on cache events: STATUS_CHANGE redraws it, DELETED toasts only for
            // a URI in this playlist, LOADED of either cache file reruns the cache task and
            // redraws, and ERROR toasts a non-empty message.
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast24420.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast24420_cache.dat"))) {
                    startCacheTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24420.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Priority: the playlist's own mode, then the service's play order when there is no
        // playlist, then SEQUENTIAL.
        Playlist.ShuffleMode currentShuffleMode = null;

        if (currentShuffleMode == null) {
            currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getPlayOrder();
            }

        }

        return currentShuffleMode;
    }

    private void savePlayerState() {
        // Stores the first fully visible row, with NO_POSITION becoming 0, and with a playlist its
        // playback state name and current index, in this activity's private preferences. Nothing
        // is stored while layoutManager is null.
        if (layoutManager != null) {
             int anchor = layoutManager.findFirstCompletelyVisibleItemPosition();
             if (anchor == RecyclerView.NO_POSITION) {
                 anchor = 0;
             }

             SharedPreferences sp = getPreferences(MODE_PRIVATE);
             if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", anchor);
                    if (playlist != null) {
                        e.putString("playerState",
                                 playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }

        }

    }

    private void loadPlaylist(long age) {
        // Starts the manager's LOAD action for the JSON file with the given maximum age in
        // milliseconds; PlaylistManagerReceiver handles the broadcasts that report the outcome.
        Intent i = new Intent("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.action.LOAD", null,
                              this, Podcast24420_PlaylistManager.class);
        i.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24420_playlist.json");
        i.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(i);
    }

    private void savePlaylistState() {
        Intent s;
        s = new Intent("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.action.SAVE", null,
                       this, Podcast24420_PlaylistManager.class);
        s.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24420_playlist.json");
        // The playlist is published as the manager's current playlist before the SAVE intent is
        // sent; startService only queues the intent, so the manager handles it after this call
        // returns.
        Podcast24420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(s);
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as its listeners; later calls swap
        // in the playlist and, when bound, the cache source, keeping the old source otherwise.
        // Then the saved scroll position is restored and autoplay runs with the same rules as in
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                    playlist, cacheService, R.layout.podcast_list_row_podcast24420));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !currentPlaylistActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !currentPlaylistActive) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static String buildEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The manager's current playlist is seeded with a playlist built without withResources, so
     * it carries only the asset path, source, modes and detail class. The track data arrive as
     * resource ids in the extras. The spinner stays until EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        // Built on the application context, as the cache service intents are.
        Intent e = new Intent("com.mivorio.dev625086.app648218.Podcast24420.PlaylistManager.action.EXPAND", null,
                              getApplicationContext(), Podcast24420_PlaylistManager.class);
        Playlist.PlaylistBuilder rpb = new Playlist.PlaylistBuilder(this);
        rpb.name = "Podcast24420/podcast_playlist_30";
        rpb.source = Playlist.PlaylistSource.MANUAL;
        rpb.shuffleMode = currentShuffleMode();
        rpb.repeatMode = Playlist.RepeatMode.OFF;
        rpb.itemClass = "com.mivorio.dev625086.app648218.Podcast24420_Episode";
        // Published before startService, which only queues the EXPAND intent.
        Podcast24420_PlaylistManager.setCurrentPlaylist(rpb.build());
        e.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
                   R.array.Podcast24420_track_files);
        e.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
                   R.array.Podcast24420_track_titles);
        e.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   R.array.Podcast24420_track_descriptions);
        e.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   R.array.Podcast24420_track_types);
        e.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24420_playlist.json");
        e.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(e);

        showRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share action shows as an icon when enabled and is removed otherwise; the refresh
        // item is kept and remembered only when refreshNeeded is true, and a spinner requested
        // earlier is shown here.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The jump entry shows only when the service plays this playlist and a current index is
        // set.
        MenuItem jump = menu.findItem(R.id.goto_current_track);

        if (jump != null) {
            boolean enableJump = playlist != null && audioService != null;
            if (enableJump) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int idx = playlist.getCurrentIndex();

                enableJump = activePlaylist && idx != -1;
            }

            jump.setVisible(enableJump);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean processed = false;

        // Handled items return true without calling the superclass; any other item goes to super.
        // The shuffle and repeat items fall through to super when there is no playlist.
        switch (item.getItemId()) {
            case R.id.refresh:
                processed = true;
                // The scroll position is saved before the expansion replaces the list.
                savePlayerState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                                   "Refresh",
                                   "Podcast24420");
                break;

            case R.id.shuffle_mode_off:
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                boolean valid = false;
                if (playlist != null && audioService != null) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int idx = playlist.getCurrentIndex();

                    if (activePlaylist && idx != -1) {
                        intent = new Intent(Podcast24420.this, Podcast24420_Episode.class);
                        // CLEAR_TOP reuses an episode activity already on the stack and clears
                        // anything above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", idx);

                        // As in onEpisodeClick, TRACK_INDEX is only meaningful against the playlist
                        // published just before the launch.
                        Podcast24420_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);

                        valid = true;
                    }
                }

                if (! valid) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                processed = true;
                break;

            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String shareText;
                shareText = "";

                // Share text prefers what the service is playing: its now-playing text wrapped in
                // listening_to, unless it equals the no_track text, followed by the current URL.
                // Example: now-playing "Ep 3" with URL u gives listening_to("Ep 3") plus a space
                // and u. Without an active service the playlist's current track is described, and
                // an empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String s = audioService.getNowPlayingText();

                    if (s != null && s.length() > 0) {
                        if (!s.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, s);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                processed = true;
                startActivity(intent);
                break;

            case R.id.preferences:
                processed = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            Intent intent;
            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast",
                                       "Play",
                                       "Podcast24420");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this playlist; otherwise they only
                // move the local index and redraw, and with no playlist a toast reports it.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getRewindAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getSkipAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle to
                // SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    private void playTrack(int index) {
        // Sets the current index before handing the playlist to the service, so the service
        // receives it already pointing at the track. The item comes from the adapter; with no
        // adapter or no item at that index nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                Intent i = new Intent(audioService.getPlayAction(), null,
                                      this, audioService.getClass());
                i.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // A non-negative value from getSavedPosition is passed as SEEK_TO. Negative values
                    // add no extra.
                    int offset = cacheService.getSavedPosition(item.url);
                    if (offset >= 0) {
                        i.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", offset);
                    }
                }
                startService(i);
                //Title should match next broadcast
                titleView = null;

                // If not bound yet, the play intent itself is used to bind, so the connection
                // callback runs after the playlist has been handed over.
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(i,
                                this.playerConnection,
                                Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Menu items carry the list position as their item id and the action as their group id, as
     * added in onCreateItemContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        Intent intent = null;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Sound actions first need permission to write system settings; only once that is
                // granted does requestRingtoneSet check storage permission. Example: without the
                // settings grant, group 2 opens the settings prompt and keeps type 2 and the
                // position pending.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4: //Share
                if (shareContextEnabled) {
                    String shareText;
                    int errorId;
                    // Share builds text from the chosen item; a missing playlist or item gives an
                    // error toast, and the intent is started only when it was built.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            shareText = describeTrack(audio);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            errorId = 0;
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: //Download and play
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        if (audio.isDownloadable()) {
                            if (!audio.isLiveStream()) {
                                Intent service;
                                int rc = RequestCodes.next();
                                // A fresh request code per call keeps each track's play
                                // PendingIntent separate; a null result shows the unable-to-start
                                // error instead.
                                PendingIntent pi = createPlayPendingIntent(this, playlist, position, audio.title, rc);
                                if (pi == null) {
                                    String msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                } else {
                                    // When bound, the cache service downloads directly with the
                                    // play PendingIntent; otherwise the DOWNLOAD action is started
                                    // with AUTOPLAY and the same PendingIntent as extras.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audio.url,
                                                                  false,
                                                                  true,
                                                                  pi);
                                    } else {
                                        service = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                                        service.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audio.url);
                                        service.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                        service.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pi);
                                        startService(service);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast",
                                                       "Play",
                                                       "Podcast24420");
                                }
                            }
                        }
                    }
                }
                break;

            // Stream (14) and Play (15) both go through playTrack.
            case 15:
            case 14: //Stream
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                                   "Play",
                                   "Podcast24420");
                break;

            case 16: //Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist.
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     playlist.isActiveIndex(position);
                    if (active) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: //Stop
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     playlist.isActiveIndex(position);
                    if (active) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: //Rewind
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     playlist.isActiveIndex(position);
                    // For the active row the player seeks to 0 and the saved progress is reset;
                    // for any other row only the saved progress is reset, which needs a bound
                    // cache service. The list redraws when either happened.
                    if (active) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 12: //Download
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        if (audio.isDownloadable()) {
                            if (!audio.isLiveStream()) {
                                // Without a bound cache service the DOWNLOAD action is started
                                // with AUTOPLAY false; otherwise the bound service downloads
                                // directly.
                                if (cacheService == null) {
                                    Intent service;
                                    service = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audio.url);
                                    service.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                    startService(service);
                                } else {
                                    cacheService.download(audio.url, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 19: //Delete
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        if (cacheService == null) {
                            Intent service;
                            service = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);
                            service.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audio.url);
                            startService(service);
                        } else {
                            cacheService.deleteCachedFile(audio.url);
                        }
                    }
                }
                break;
            case 13: //Cancel download
                // Cancel needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.url);
                    }
                }
                break;
            case 6: //Track Info
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        // showDialog(3) creates the progress dialog, and onPrepareDialog then
                        // starts the fetch for pendingItem.
                        pendingItem = audio;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Group ids added here must match the cases in onContextItemSelected. Without a bound cache
     * service, only the sound, Share and track info entries can appear. The downloadable branch covers remote, non-stream-only items
     * with no cached file. The other branch covers local, stream-only or already-cached items.
     */
    @Override //PlaylistAdapter.ContextMenuListener
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audio = playlist.getItem(position);
        if (audio != null) {
            menu.setHeaderTitle(audio.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, the download, stream, playback and delete entries are all
        // skipped.
        if (cacheService != null) {
            boolean downloadable = audio != null &&
                                   audio.isDownloadable() &&
                                   !audio.isLiveStream() &&
                                   !cacheService.hasCachedFile(audio.url);

            if (downloadable) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheStatus status;
                    // Example: status STREAMING passes this check but hides Download and play, so
                    // only Download is added; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING add
                    // neither entry.
                    boolean available = cacheService != null &&
                            (status = cacheService.getStatus(audio.url)) != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;

                    if (available) {
                        if (cacheService.getStatus(audio.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel download appears only while the item is DOWNLOADING.
                if (cacheService != null &&
                    cacheService.getStatus(audio.url) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean streamable = cacheService != null &&
                        (status = cacheService.getStatus(audio.url)) != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING;

                if (streamable) {
                    menu.add(14, position, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                boolean active = audioService != null &&
                                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 playlist.isActiveIndex(position);
                if (active && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE,
                             R.string.audio_context_menu_pause);
                }
                // Stop needs the active row to be playing or paused, and Rewind then needs a
                // position above 0. Rows that are not active offer Rewind when the cache holds a
                // saved position above 0.
                if (active && (audioService.isPlaying() ||
                               audioService.isPaused())) {
                    menu.add(17, position, Menu.NONE,
                             R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, Menu.NONE,
                                 R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getSavedPosition(audio.url) > 0) {
                    menu.add(18, position, Menu.NONE,
                             R.string.audio_context_menu_rewind);
                }
            } else {
                boolean active = audioService != null &&
                                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 playlist.isActiveIndex(position);
                // This branch reads the state from the playlist's playbackState field rather than
                // asking the service. Play is offered unless the active row is Playing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!active ||
                    playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (active) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                        playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, Menu.NONE,
                                 R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getSavedPosition(audio.url) > 0) {
                    menu.add(18, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
                // Delete appears only when a cached file exists.
                if (audio != null && cacheService.hasCachedFile(audio.url)) {
                    menu.add(19, position, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // These entries are added whether or not the cache service is bound.
        if (ringtoneAllowed) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm);
        }
        if (shareContextEnabled) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        menu.add(6, position, Menu.NONE,
                R.string.audio_context_menu_track_info);
    }

    private boolean isPlaylistActive() {
        // True when the service is bound, there is a playlist, and the service plays the same
        // playlist.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, date) URL", dropping the parts that are missing, and wraps
        // it in listening_to. Example: title T, artist A, no album and a publishedDate give "T (A,
        // d) URL" with d the formatted date. With no title only the URL is used, and a null item
        // or one with neither gives an empty string inside the format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.publishedDate;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), 524304);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                text = title + item.url;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override //PlaylistAdapter.OnEpisodeClickListener
    public void onEpisodeClick(final int index) {
        // A negative index is ignored. The playlist is published to the manager before the launch,
        // and the launch itself goes through AdLoader.launch.
        if (index < 0) {
            return;
        }
        Intent episode = new Intent(this, Podcast24420_Episode.class);
        episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episode.putExtra("TRACK_INDEX", index);

        Podcast24420_PlaylistManager.setCurrentPlaylist(playlist);

        IntentLauncher launcher = new IntentLauncher(this, episode);
        AdLoader.launch(this, launcher);
    }

    private void startCacheTask() {
        // Cancels any running refresh and starts a new one, so only the latest pass can redraw the
        // list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        // A null or empty name counts as missing; otherwise the path comes from the service's
        // getFilePath.
        return service != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(service.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the service plays this playlist. STATE_CHANGED redraws the list,
            // POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as
            // status text.
            String action = intent.getAction();

            if (! isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED"
                       .equals(action)) {

            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void setAsRingtone(int position, int type) {
        // Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
        // and for ringtones a cellular radio. Each failure shows its own toast; on success
        // SetRingtoneService gets the item, the asset folder and the sound type. Notification and
        // alarm sounds skip the radio check.
        if (! isStorageMounted()) {
            String message = ringtoneTypeLabel(type);
            message = getString(R.string.unable_to_set_no_external_storage, message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audio = null;

            if (playlist.isValidIndex(position)) {
                audio = playlist.getItem(position);
            }

            if (audio != null) {
                if (audio.isLiveStream()) {
                    String message = ringtoneTypeLabel(type);
                    message = getString(R.string.unable_to_set_live_stream, message);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                    intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String ringtoneTypeLabel(int type) {
        // Maps the three RingtoneManager types to their label strings and throws
        // IllegalArgumentException for any other value.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the info fields each time it is shown; dialog 3 starts the track
        // info fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Each of the artist, album, year, stream statistics and description sections shows
            // its heading, divider and text together when its field is non-empty, and hides all
            // three otherwise. An empty title shows the no-title text.
            if (showingTrackInfo && infoDialogView != null) {
                TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (title != null) {
                    String s = infoTitle == null || infoTitle.length() <= 0 ?
                               getString(R.string.track_has_no_title) :
                               infoTitle;
                    title.setText(s);
                }

                View artistLabel = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artist = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(infoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumLabel = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView album = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(infoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearLabel = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView year = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(infoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(infoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descripitonLabel = infoDialogView.findViewById(R.id.description_heading);
                View descripitonLine = infoDialogView.findViewById(R.id.description_line);
                TextView description = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descripitonLabel != null) {
                        descripitonLabel.setVisibility(View.VISIBLE);
                    }
                    if (descripitonLine != null) {
                        descripitonLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(infoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descripitonLabel != null) {
                        descripitonLabel.setVisibility(View.GONE);
                    }
                    if (descripitonLine != null) {
                        descripitonLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

            break;
        case 3:
            // The local copy is what the fetch callbacks receive, even if pendingItem changes
            // later.
            final AudioItem tempPendingItem = pendingItem;
            if (tempPendingItem != null) {
                if (tempPendingItem.isLiveStream()) {
                    // A live stream whose URI last failed is not fetched again; it gets an empty
                    // StreamInfo and is shown at once.
                    if (isNewHtml(tempPendingItem.url)) {
                        pendingItem = tempPendingItem;
                        RemoteTrackInfoTask.Listener callback = new Podcast24420StreamInfoListener(this, tempPendingItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{tempPendingItem.url});
                    } else {
                        showTrackInfo(tempPendingItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = tempPendingItem;
                    TrackInfoCallback callback = new Podcast24420TrackInfoLoadCallback(this, tempPendingItem);
                    // Local assets are opened from the playlist's asset folder when one is set.
                    // Example: folder "pods" and URL "ep1.mp3" open "pods/ep1.mp3". If opening
                    // fails, the fetch state is cleared and a default runnable is posted instead.
                    if (tempPendingItem.isLocalAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentTask = task;
                        try {
                            String s = tempPendingItem.url;
                            String folder = playlist != null ? playlist.assetDir : null;
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + s;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(s);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast24420TrackInfoDefaultRunnable(this, tempPendingItem));
                            }
                        }
                    } else {
                        // Other items are fetched remotely by their URL.
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{tempPendingItem.url});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed again with the error
                // toast. The removal is posted, so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Podcast24420TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    private boolean isNewHtml(String url) {
        // False for null and for the URI recorded in lastBadHtml. Example: with lastBadHtml equal
        // to u, isNewHtml(u) is false and any other non-null URI gives true.
        return url != null && ! url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo si) {
        // Clears the fetch state at once, then on the main handler removes progress dialog 3,
        // fills the fields, resets the scroll and shows dialog 2.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, si);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * With stream info, the title gets a blank line followed by the song title, and the stream
     * statistics go into infoShoutcast. A nonzero online field is shown as online. Artist, album
     * and year are always emptied, so their rows are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo si) {
        String a;
        // StreamInfo.empty() is compared by reference, so only that exact object takes the plain
        // branch.
        if (si != null && si != StreamInfo.empty()) {
            // Lines are joined with the system line separator.
            String s = System.getProperty("line.separator");
            if (si.getNowPlaying().length() > 0) {
                infoTitle = audioItem.title + s + s +
                            si.getNowPlaying();
            } else {
                infoTitle = audioItem.title;
            }
            String status = getString(si.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
            // Five lines: online status, current with unique listeners, peak listeners, maximum
            // listeners and bitrate.
            a = status + s +
                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + s +
                getString(R.string.metadata_peak_listeners, si.peakListeners) + s +
                getString(R.string.metadata_max_listeners, si.maxListeners) + s +
                getString(R.string.metadata_bitrate, si.bitrate);
        } else {
            infoTitle = audioItem.title;
            a = "";
        }
        infoShoutcast = a;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description comes from the item in both branches.
        infoDescription = audioItem.description;
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: onSaveInstanceState then saves
     * no fetch, and the track-info helpers fill every field of the dialog.
     */
    void clearTrackInfoTask() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /** Nothing to do: onPrepareDialog puts the filled fields into the dialog's views. */
    void formatTrackInfo() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a
        // fetch; other ids go to the superclass.
        switch (id) {

            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int arg1) {
                                        // Both OK and cancel end the showing state, so a
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();

                break;

            case 3:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one. With no task running the
                        // dialog only closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

}
