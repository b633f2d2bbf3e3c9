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
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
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
import java.util.Date;

/**
 * The activity is its own button click listener, row click listener and row context menu listener;
 * updateList passes this instance to PlaylistAdapter once as the context and twice more for those
 * listener roles.
 */
public class Podcast24400 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static switch shared by every instance; when false, onCreateItemContextMenu leaves out both
     * download entries (groups 11 and 12) but still offers cancel, stream and the rest.
     */
    private static boolean downloadEnabled = true;

    /**
     * Lower-cases the prefix before appending the suffix, so the result is the lower-case prefix
     * followed by "_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Static, so one checker serves all instances; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so runnables posted in showTrackInfo and onPrepareDialog touch dialogs and
     * views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist shown in the list. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it,
     * and audioConnection swaps in the service's own object when the two are the same playlist,
     * after which index and state changes made by either side are seen by both.
     */
    private Playlist playlist;
    private CacheSource cacheItemSnapshot;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog, read from the live view in
     * onSaveInstanceState, restored in onCreate and applied by a posted scroll in onPrepareDialog;
     * showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo text fields below feed the sections of dialog 2 in onPrepareDialog;
     * setTrackInfo always empties artist, album and year, so those sections are hidden unless
     * values come back from a saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), cleared once a result is
     * shown, and saved in the bundle; a non-null value after recreation makes onCreate treat the
     * fetch as unfinished.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelling the progress dialog and onDestroy both cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream url with this value; when they are equal, onPrepareDialog skips
     * the remote fetch and shows the dialog with empty stream info. It is saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Root of the track info layout, inflated in onCreateDialog(2); onPrepareDialog and
     * onSaveInstanceState look up its children and skip the work while it is null.
     */
    private View trackInfoView;

    /**
     * Last error text from the audio service, kept even if the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Only the most recently started sync task is referenced; each new start overwrites it, and
     * onStop cancels just that one.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction is set; while it is null,
     * startRefreshAnimation records the request in progressRunning instead of animating.
     */
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;
    /**
     * Cached lookup of the title view used by showStatusText; playTrack and onStop null it so the
     * next status text looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; updateList or
     * audioConnection consumes it once, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Starts at -1 and is filled from AppUtils.getAppThemeId in onCreate; the share paths pass it
     * to AppUtils.getAppName when no track text is available.
     */
    int themeColor = -1;

    /**
     * The pending ringtone request as context menu group (1 ringtone, 2 notification, 3 alarm) and
     * track index, carried across the settings screen and the permission prompt because those
     * callbacks receive neither; -1 means nothing is pending and every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so most methods check
     * it for null before building intents from its actions.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service; onStop nulls it after unbinding, which is why the sync task and
     * existsInCache copy it into a local before use.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showMessage, so a quick second message replaces the text of the first
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Keeps the last non-white toolbar swatch colour; a white swatch leaves the earlier value.
     */
    private int toolbarColor;
    private int defaultFlags = 0xdfffffff;
    private int defaultFlagsAlt = 0xdfffffff;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * For each service, the Bound flag is true between onServiceConnected and onStop or a
     * disconnect, and the Requested flag blocks a second bindService while a bind is still
     * pending; onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound;
    private boolean audioBindRequested = false;
    private boolean cacheBindRequested;
    /**
     * These switches are all true here and gate the ringtone, notification, alarm and share
     * entries of the row context menu, plus the share item in the options menu.
     */
    private boolean ringtoneRequested = true;
    private boolean notificationRequested = true;
    private boolean alarmRequested = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink sets; it flips on every blinkTask run.
     */
    private boolean blinkVisible = false;
    /**
     * True when the track type and file resource arrays exist; such a playlist goes through the
     * manager service for loading and expanding and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false; when true, updateList or audioConnection starts track 0 once
     * both the list and the service are ready, then clears it.
     */
    private boolean refreshOnResume;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it then, and it is saved as "StartProgressWhenActionReady" so the
     * request survives recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for playlists built through
     * the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and onCreate
     * uses a restored true to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * On connect, reconciles the activity's playlist with the one the service holds, then runs the
     * cache sync and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference can yield null, so audioService is tested again in the next
            // condition before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. If the service holds an equal playlist,
                // the activity adopts the service's object instead, so both share one current
                // index and playback state. A different, non-empty playlist in the service is left
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over in this class sets player type 2 together with the playlist.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity's list shows the service's object, and the adapter is
                    // switched to it so row states follow the live playback.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Status rows can be reconciled only once the service state is known, so a fresh
                // sync runs on every connect.
                syncTask = new PlaylistCacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // autoPlayTrack wins over refreshOnResume. Both are cleared so that playback
                // starts only once.
                // As in updateList, playback starts only when the service is stopped, or paused on
                // a different playlist.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so mayStart is false and
                // the paused position is kept, yet autoPlayTrack is still cleared to -1.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !matches);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    refreshOnResume = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service state is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy, and
            // later code still reaches the service through it.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache at the shared file, wires the adapter to it and re-syncs
     * statuses; on disconnect, detaches the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The switch comes before the merge so this screen's own cache file is folded into the
            // shared "audio_cache.dat"; onStart repeats the same pair when the service is already
            // bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24400_cache.dat");

            // Caching in the player is turned on only when the service is playing this playlist,
            // so another screen's playback is not changed.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // recyclerView is set in onCreate before onStart binds, so it is non-null here; the
            // adapter reads download states and saved positions through this source.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // With both services connecting, the sync may run twice in a row; syncTask keeps only
            // the latest, which is the one onStop cancels.
            syncTask = new PlaylistCacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Rows stop querying the lost service; audioCacheService itself is cleared only in
            // onStop.
            cacheBound = false;
            cacheItemSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; when to run is up to
     * BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself once per
     * second for as long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // -1 means the service has no position; the else branch then shows "0:00" instead of a
            // formatted time.
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);

                // update the time view as well
                if (currentTimeView == null) {
                    // The view is looked up lazily and cached, so the first update after start
                    // finds it.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                }
            } else {
                // The bar receives -1 as well, the same value the service reported.
                seekBar.setProgress(currentPos);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Once playback stops, the chain ends and is not restarted here; another post of
            // progressUpdater is needed to resume the updates.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Opens the episode screen for the clicked row. The intent carries only the index, so the
     * playlist is handed over through the manager's static slot first.
     */
    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast24400_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);

        // Must run before the launch so the episode screen reads this exact playlist when it
        // resolves TRACK_INDEX.
        Podcast24400_PlaylistManager.setCurrentPlaylist(playlist);

        // Launches through AdLoader with an IntentLauncher rather than startActivity, unlike
        // goto_current_track in onOptionsItemSelected.
        AdLoader.launch(this, new IntentLauncher(this, episodeIntent));
    }

    /**
     * Builds the row menu. Every entry uses the track index as its item id and the action as its
     * group id, which onContextItemSelected reads back: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 1 to 4 ringtone,
     * notification, alarm, share, and 6 track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {

        // An invalid index returns before even the header is set, so no entries are added at all.
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }
        // A null item still gets a header from the string resource, but every entry that reads
        // item.url is then skipped.
        final AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // All cache-dependent entries need a bound cache service; without one the menu holds only
        // the ringtone, notification, alarm, share and track info entries.
        if (audioCacheService != null) {
            // This branch covers a remote, downloadable item with no cached file; local,
            // non-downloadable and already cached items take the else branch with play and delete.
            if (item != null &&
                    item.isDownloadable() &&
                    !item.isLocalFile() && !audioCacheService.hasCachedFile(item.url)) {
                if (downloadEnabled) {
                    if (canAddDownload(item.url)) {
                        // Download-and-play is left out while the item is streaming, though plain
                        // download is still offered.
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only for DOWNLOADING; a QUEUED item gets no cancel entry.
                if (isCurrentlyDownloading(item.url)) {
                    menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                }
                // canStream rules out STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so a QUEUED
                // item can still be streamed.
                if (canStream(item.url)) {
                    menu.add(14, itemId, 0, R.string.audio_context_menu_stream);
                }
                // The row counts as selected only when the service plays this playlist and the row
                // is the playlist's active index.
                boolean trackIsSelected = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId));
                if (trackIsSelected && audioService.isPlaying()) {
                    menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                }
                // Example: a row that is not selected with a saved position of 5000 still gets
                // rewind through the else branch, which asks the cache instead of the player.
                if (trackIsSelected && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getSavedPosition(item.url) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Here the state comes from playlist.playbackState, which syncServicePlaylist
                // copies from the service, not from the service directly.
                boolean trackIsSelected = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(itemId));
                AudioService.PlaybackState currentState = playlist.playbackState;
                // Play is offered on every row except the selected one while it plays, so a paused
                // selected row offers play to resume.
                if (!trackIsSelected || currentState != AudioService.PlaybackState.Playing) {
                    menu.add(15, itemId, 0, R.string.audio_context_menu_play);
                }
                // For the selected row, pause appears while Playing or Preparing and stop in any
                // state but Stopped.
                if (trackIsSelected) {
                    if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getSavedPosition(item.url) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only when a cached file exists for the url.
                if (item != null && audioCacheService.hasCachedFile(item.url)) {
                    menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // These entries do not depend on the cache service; their groups 1 to 3 become the
        // ringtone types used by onContextItemSelected and onRequestPermissionsResult.
        if (ringtoneRequested) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationRequested) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification);
        }
        if (alarmRequested) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm);
        }
        if (shareEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
        // Track info is always added, as the last entry; group 6 sends onContextItemSelected to
        // the track info dialog.
        menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * True for every status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * STOPPED, PAUSED and STREAMING items can be downloaded; false with no cache service.
     */
    private boolean canAddDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isCurrentlyDownloading(String url) {
        return audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Differs from canAddDownload in two statuses: a STREAMING item can be downloaded but not
     * streamed again, and a QUEUED item can be streamed but not queued again. False with no cache
     * service.
     */
    private boolean canStream(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Builds the "listening to" text for sharing one track. Example: title "Ep 1", album "Season
     * 2", no artist or date and url "ep1.mp3" give "Ep 1 (Season 2) ep1.mp3" inside the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.publishedDate;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part appears only when at least one of artist, album or date
                // is non-empty; each piece after the first is preceded by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The published date is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a single space always separates it
                // from the url.
                text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                // With no title, the url alone is used; with no url either, the text stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Even empty text is passed through the listening_to format string, and a null item also
        // ends here with empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone request whose type is the context menu group (1, 2 or 3). It asks for
     * storage permission first where the platform still needs it, otherwise it applies the sound
     * at once.
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
        // The fields are set before any prompt, since the dialog listener and
        // onRequestPermissionsResult read them rather than the parameters.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        // The permission request code is ringtoneType itself, which onRequestPermissionsResult
        // switches on.
        // From Android 10 the sound goes into the media store without the permission (and it is
        // no longer granted).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why the app needs the permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(Podcast24400.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later callback cannot act on it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Group 3 maps to type 4, the alarm type in getRingtoneTypeName; groups 1 and 2 pass
            // through unchanged and other values do nothing.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // No permission callback will follow on this path, so the pending request is cleared
            // here.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system settings writes before the ringtone request can go on. On OK
     * it opens this package's settings page with request code 50, which onActivityResult handles
     * using the stored fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        // Both buttons share one listener that switches on the button; pressing back or outside
        // runs the cancel listener, and both of those paths clear the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri must name this app's package so the settings screen opens
                        // its own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the manager to load the saved playlist json no older than ageMS. It answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist; callers pass 0 or
     * 86,400,000 ms, one day.
     */
    private void loadPlaylistService(long ageMS) {
        // need to load playlist from disk
        Intent loadIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.LOAD", null, this, Podcast24400_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24400_playlist.json");
        loadIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMS);
        // A started service, so the load goes on even if the activity stops, and the result
        // arrives as a local broadcast.
        startService(loadIntent);
    }

    /**
     * Receives a finished fetch result. The fetch state is cleared at once so nothing is saved as
     * pending, and the dialog switch is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Order matters: removeDialog(3) drops the progress dialog for good, the fields are
            // filled before showDialog(2), and showDialog runs onPrepareDialog, which copies them
            // into the views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, for a live stream, from its server statistics.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by reference, so only that shared instance or null counts
        // as no statistics.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Live" with now-playing "Song" gives "Live", two line
            // separators, then "Song"; an empty now-playing leaves the title alone.
            trackInfoTitle = info.getNowPlaying().length() > 0 ? item.title + separator + separator + info.getNowPlaying() : item.title;
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            // Five lines joined by the platform line separator: online status, current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = status + separator + listeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // The artist, album and year sections are blanked on every call, which hides them in
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name in shared
     * preferences, and shows msg when it is non-empty; the options menu passes null for silent
     * changes, and the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously on the calling thread.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    /**
     * Shows an OK/Cancel dialog with title as its message; listener gets both buttons and tells
     * them apart by the which argument.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        Dialog ad = builder.create();
        ad.show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path exists on disk.
     */
    private boolean existsInCache(String fileName) {
        // Read once into a local because the sync task calls this from a background thread while
        // onStop may null the field.
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * A null url never counts as new; any other url counts as new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The toast is created lazily with empty text and short duration, then only its text changes
     * between calls.
     */
    private void showMessage(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. If the service holds no playlist,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            // When the service's playlist passes isSame with playlist, the index step is skipped
            // and only the state is copied; otherwise the two must at least be the same playlist,
            // or the service is left untouched.
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                // At both call sites playlist has already been set to newPlaylist, so this
                // compares the service's playlist with the new one.
                if (!existingPlaylist.isSame(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // get index of equivalent item that was in the service
                    int index = existingPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted when it still points at the
                    // service's current item; otherwise the item is searched in newPlaylist, first
                    // as an item and then by url. Example: the service plays "ep3.mp3" and the
                    // stored index is stale, so indexOfItem returns -1, indexOf("ep3.mp3") returns
                    // 2, and 2 becomes current.
                    if (index == -1 || !AudioItem.isSameItem(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            index = newPlaylist.indexOfItem(currentServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentServiceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The context menu reads playback state from the playlist, so the service's state
                // is copied in before the hand-over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached unless the early return ran, so the service then plays from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays one track. The playlist's current index is set first, then the item is taken from the
     * adapter; nothing is sent when that item or the service is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when the adapter or service is missing, so the row still
            // becomes current.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so the same index must address the same track in the
        // adapter and the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);

            // A saved position is sent when it is 0 or more, so a rewound track (saved 0) starts
            // from the beginning and a negative value adds no seek extra.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getSavedPosition(item.url);
                // Example: a saved position of 90000 adds SEEK_TO 90000 so playback resumes there.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
                }
            }

            // Started before binding so the service keeps running after this activity unbinds in
            // onStop.
            startService(intent);

            // Cleared so the next status text looks up the title view again.
            trackTitleView = null;

            // The bind uses the same play intent; audioConnection then runs its reconciliation
            // when the service connects.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for the ringtone type only, that the device has a phone; each failure
     * shows its own long toast and stops there.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Podcast24400.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams have no file to store, so no sound type can be set from them.
                if (item.sourceType.isStream()) {
                    Toast.makeText(Podcast24400.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only type 1 needs telephony; notification and alarm sounds are allowed on
                // devices without a phone.
                if (!isPhoneCapable() && type == 1) {
                    Toast.makeText(Podcast24400.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work happens in SetRingtoneService, which gets the item, the playlist's
                // asset folder and the type; its results come back as RINGTONE_SET or ERROR
                // broadcasts.
                Intent ringtoneIntent = new Intent(Podcast24400.this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(Podcast24400.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast24400.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE blocks.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts the service types 1, 2 and 4, not the menu group 3; any other value throws
     * IllegalArgumentException. setAsRingtone is reached with 4 for alarms, so group 3 never gets
     * here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * MEDIA_MOUNTED means external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rebuilds the playlist from resources through the manager. The manager's static slot gets a
     * fresh, empty playlist carrying the name, source, shuffle and repeat settings, then the
     * EXPAND request sends the four resource array ids.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24400_PlaylistManager.class);
        // getPlayMode runs before setCurrentPlaylist, while the playlist field is unchanged, so
        // the shuffle mode carries over from the current list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24400/podcast_playlist_10";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24400_Episode";
        // Must run before startService because the intent does not carry the playlist itself.
        Podcast24400_PlaylistManager.setCurrentPlaylist(builder.build());

        // SAVE_AFTER_EXPANDING asks the manager to save the result, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24400_track_files);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24400_track_titles);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24400_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24400_track_types);
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24400_playlist.json");
        expandIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation runs until PLAYLIST_EXPANDED, or an ERROR broadcast with
        // ERROR_EXPANDING, stops it.
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and, when the service is bound, consumes a pending auto-play;
     * before the service connects, autoPlayTrack stays set for audioConnection.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the playlist and cache service as they are now;
        // later calls only swap them in.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24400);

            recyclerView.setAdapter(adapter);
        } else {
            // A null cache service is not passed on, so an adapter that already has a source keeps
            // it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Runs on every update, so a reloaded or expanded list jumps back to the row stored in
        // onPause or before a refresh.
        restoreScrollPosition();

        // Example: autoPlayTrack 4 with the service paused on another playlist plays track 4;
        // paused on this playlist, nothing starts, yet the request is still used up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Same rule as audioConnection: playback starts only when the service is stopped,
                // or paused on a different playlist.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a refresh request, the method returns here and leaves refreshOnResume
                // alone.
                if (!refreshOnResume) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch so the same request cannot start playback twice.
            refreshOnResume = false;
        }
    }

    /**
     * Looks up the shuffle mode in order: the playlist's, then the service's play order, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * getPreferences gives a file private to this activity; with no saved value, the default 0
     * scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Stored as the first completely visible row by saveScrollPosition.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playback state and current track, in this
     * activity's preferences; onPause and the refresh item call it.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            // NO_POSITION, returned for example when no row is fully visible, is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // The state and track are written only with a playlist; without a layout
                    // manager nothing at all is written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs off the main thread and brings cache entries for this playlist in line with the files
     * on disk and with what the service is playing; the result says whether anything changed, so
     * onPostExecute can redraw.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // A local copy, since onStop may null the field on the main thread while this loop runs.
            final AudioCacheService audioCacheService = Podcast24400.this.audioCacheService;
            // playlist and audioService are read from the background thread; a missing playlist or
            // cache service makes the task a no-op that returns false.
            if (playlist != null &&
                    audioCacheService != null) {
                // wifiOnly holds whether external storage is readable and autoDownload whether it
                // is writable; every check below uses these two values under those names.
                boolean wifiOnly = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    // When the service plays another playlist, currentItem is the placeholder from
                    // AudioItem.empty(), which is what each row is compared with instead.
                    boolean activePlay = playlist.isSamePlaylist(activePlaylist);

                    AudioItem currentItem;
                    if (activePlay) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    AudioItem item;
                    CacheItem cacheItem;
                    String url;
                    CacheItem.CacheStatus status;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.url;

                        boolean isSameAsActive = item.isSameTrack(currentItem);
                        // Only urls already known to the cache are reconciled; unknown ones are
                        // skipped except for the active track check below.
                        if (audioCacheService.isInCache(url)) {
                            cacheItem = audioCacheService.getCacheItem(url);
                            // A flagged entry loses its flag when storage is not readable or its
                            // file is gone. Example: a flagged entry whose file was deleted is
                            // unflagged and changed becomes true.
                            if (cacheItem.flagged) {
                                if (!wifiOnly || !existsInCache(cacheItem.fileName)) {
                                    audioCacheService.setFileFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (wifiOnly && existsInCache(cacheItem.fileName)) {
                                    audioCacheService.setFileFlag(url, true);
                                } else {
                                    // wipe that status
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            // The status checks use the cacheItem object fetched above.
                            status = cacheItem.status;
                            // Queued entries are handed to the downloader again when storage is
                            // writable, but only for downloadable items that are not live streams.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.sourceType.isStream()) {
                                    // add it to the queue
                                    audioCacheService.download(item.url, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!activePlay || !isSameAsActive) {
                                    // not the active track any more, mark it as stopped
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The active track's status follows the service even when its url is not
                        // yet cached: prepared and playing gives STREAMING, playing but not
                        // prepared gives PLAYING, paused gives PAUSED.
                        if (activePlay && isSameAsActive) {
                            if (audioService.isPlaying()) {
                                if (audioService.isPrepared()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag and DOWNLOADED cleanup runs; no
                    // playback statuses are written.
                    AudioItem item;
                    CacheItem cacheItem;
                    String url;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.url;

                        if (audioCacheService.isInCache(url)) {
                            cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                if (!wifiOnly || !existsInCache(cacheItem.fileName)) {
                                    audioCacheService.setFileFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (wifiOnly && existsInCache(cacheItem.fileName)) {
                                    audioCacheService.setFileFlag(url, true);
                                } else {
                                    // wipe that status
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Nothing to undo on cancel; the statuses already written stay in the cache.
         */
        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread; the cancelled check also covers the cancel in onStop, after
         * which the list must not be touched.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // update the view if there was a change
            if (!isCancelled()) {
                // A change redraws every row, since the task does not record which rows changed.
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's answers to load, expand, save and error; replacing the playlist,
     * syncing it into the service and redrawing all happen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced. Because && binds tighter than ||, a bound
                // service holding no playlist counts as active, while no service, or a service
                // holding a different playlist, does not.
                boolean playlistIsActive = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsActive = false;
                }
                // Every loaded playlist starts with repeat OFF; the shuffle mode is read from the
                // old playlist before the field is replaced, so it carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // The manager hands the result over in its static slot, not in the intent.
                Playlist newPlaylist = Podcast24400_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service sync carries over the current track before the
                    // list redraws, then the result is saved to disk.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();

                    // An active playlist is handed to the service again so it plays from the new
                    // object.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto_current_track visibility depends on the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was usable, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save follows, since the expand
                // request itself asked for one, and the refresh animation stops.
                boolean playlistIsActive = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsActive = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist newPlaylist = Podcast24400_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager sent no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names go through PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // acts here, by stopping the animation.
                String statusKey = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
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
     * Reacts to cache service broadcasts by redrawing rows, reporting deletions and errors, and
     * re-syncing after a cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download, or one already in the cache, causes no redraw here.
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && !(uri.length() == 0)) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && !(uri.length() == 0)) {
                    if (playlist != null) {
                        // The toast appears only when the deleted url belongs to this playlist;
                        // deletions from other playlists pass silently.
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast24400.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files this screen uses, the shared one and its own, trigger a
                // re-sync and a redraw.
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24400_cache.dat"))) {
                    syncTask = new PlaylistCacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                // ignore for now
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // Only non-empty messages are shown, as long toasts.
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24400.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reflects the service's broadcasts in the list and controls, but only while it plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action, so state, position and error broadcasts about another
            // playlist are all ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Any state change redraws every row so the playing and paused marks follow the
            // service.
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Does the same as progressUpdater, but driven by the service's broadcasts; a
                // missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown here
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no update here
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // Errors replace the track title text and are kept in statusText across
                // recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text before the view lookup, so onSaveInstanceState saves it even when the view
     * cannot be found.
     */
    private void showStatusText(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only with a bound service, a playlist, and isSamePlaylist holding between them.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * PendingIntent matching ignores extras, so an intent built with a request code already in use
     * would reuse the earlier extras. Callers pass RequestCodes.next() to keep each row's intent
     * distinct. The one flag, FLAG_IMMUTABLE, is demanded by Android 12 and later.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
        // Fired later, the intent starts AudioService directly, with no activity in between.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackName), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the intent that plays trackIndex of this screen's playlist with player type 2 and
     * carries what the service needs to find the playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent playAudioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        playAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        playAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // Without a playlist no id is sent; the manager prefix and load intent are still
            // included.
            playAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        playAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24400_PlaylistManager.getPrefix());
        // Only a non-empty name is added as TITLE.
        if (trackName != null && !trackName.isEmpty()) {
            playAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", trackName);
        }
        // Each call wraps a load of the saved playlist json in its own PendingIntent with a fresh
        // request code, so earlier load intents are not reused.
        Intent loadIntent = Podcast24400_PlaylistManager.createLoadIntent(context, "Podcast24400_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        playAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playAudioIntent;
    }

    /**
     * Asks the static themeHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * White is skipped, so toolbarColor keeps the last non-white swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24400_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * The base class calls this hook to set the layout; onCreate relies on the recycler view
     * existing right after super.onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores saved fields, reads the auto-play request and then chooses where
     * the playlist comes from: a manager load, a direct build from resources, or a load already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first because the layout set by the base class holds the recycler view looked up
        // below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24400_activity_title);

        // The adapter is not created here; updateList creates it once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's own size does not follow its content, which lets RecyclerView skip relayout
        // passes when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first value is kept; -1 means not yet loaded.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppThemeId(this);
        }

        // True when the activity is recreated with the track info dialog showing or a fetch
        // pending; the playlist is then loaded with a maximum age of 0.
        boolean cancelScheduledTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            cancelScheduledTask = showingTrackInfo;

            // Restored under the same key onSaveInstanceState writes, "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was running at save time.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                cancelScheduledTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // An error text from before recreation is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is overwritten on each creation from the launching intent, -1 when the
        // extra is missing.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never auto-plays track 0 unless something sets this later.
        refreshOnResume = false;
        // With no load running, the playlist source is decided here; otherwise a broadcast from
        // the running load will deliver it.
        if (!Podcast24400_PlaylistManager.isLoading(this)) {
            // Resource-backed playlists go through the manager, so they can be refreshed and saved
            // as json.
            playlistExpandable = Playlist.hasResources(this, R.array.Podcast24400_track_types, R.array.Podcast24400_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // did the user leave while the activity was showing the track info?
                // if so, don't reload, since that has been done once already.
                loadPlaylistService(showingTrackInfo || cancelScheduledTask ? 0L : 86400000L);
            } else {
                // Without those arrays, the playlist is built here from the same four arrays and
                // shown at once; no manager round trip and no refresh item are involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24400/podcast_playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Podcast24400_track_files, R.array.Podcast24400_track_titles,
                        R.array.Podcast24400_track_descriptions, R.array.Podcast24400_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24400_Episode";
                // This playlist is never saved in onStop, because playlistExpandable is false for
                // it.
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // loading could be in progress or may have finished already
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; a recreated activity keeps the values
                // restored above.
                playlistExpandable = Playlist.hasResources(this, R.array.Podcast24400_track_types, R.array.Podcast24400_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets the animation, deferred by progressRunning until
            // the menu exists.
            if (Podcast24400_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats this.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display.getRotation returns one of the Surface rotation constants, 0 to 3.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the options menu, shows share as an action with its icon, and keeps or removes the
     * refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With sharing disabled, the share item is removed instead of hidden.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept only here, for the animation helpers.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // if progress animation is running, but still doesn't exist yet on the menu,
            // start the animation once it does exist.
            if (progressRunning) {
                // Picks up a request recorded by startRefreshAnimation before the menu existed, or
                // restored from the bundle.
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later animation calls record the request instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Uses the managed dialog API: showDialog creates each id once through this method and reuses
     * it, onPrepareDialog runs before every show, and removeDialog discards the cached dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, id 3 the progress dialog shown while the info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dialog = builder.
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Both the OK button and cancel clear the flag, so a closed dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Without a running task the cancel does nothing extra, and the dialog stays
                // cached.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfoDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Id 2 copies the trackInfo fields into the dialog; id 3 starts the fetch for
     * pendingTrackItem, or posts an error runnable when none is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is refreshed unless the flag is set and the view exists; a dialog shown
                // otherwise keeps its old contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String trackInfoTitle = this.trackInfoTitle;
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackInfoTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackInfoTitle);
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections follows the same rule: non-empty text shows its
                    // heading, line and text, and empty text hides all three with GONE so no gap
                    // remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Example: a saved offset of 300 puts the description back where
                                // it was before the rotation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by source: live streams ask the stream server unless the url
            // matches lastBadHtml; local assets read metadata from the packaged file; anything
            // else reads metadata from its url.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams have no file metadata, only stream statistics.
                    if (item.sourceType.isStream()) {
                        // Once a url equals lastBadHtml, no more remote fetches are made for it;
                        // the dialog opens with empty info instead.
                        if (isNewHtml(item.url)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoTask.Listener remoteListener = new Podcast24400TrackDownloadListener(this, item);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.url);
                        } else {
                            // showTrackInfo then removes this progress dialog and opens dialog 2
                            // on the next loop turn.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Both metadata tasks report through this listener, which fills the dialog
                        // fields for the item.
                        TrackInfoCallback gettingTrackInfoDialogListener = new Podcast24400TrackInfoLoadListener(this, item);
                        // Packaged assets are opened from the app, not fetched over the network.
                        if (item.isLocalAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(gettingTrackInfoDialogListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFilename = item.url;
                                String baseFolder = playlist.assetDir;
                                if (baseFolder != null && !"".equals(baseFolder)) {
                                    // Assets sit under playlist.assetDir when one is set; for
                                    // example, folder "audio" and url "ep1.mp3" open
                                    // "audio/ep1.mp3".
                                    assetFilename = baseFolder + "/" + assetFilename;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, for example when it is missing.
                                assetTask.execute(getAssets().openFd(assetFilename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The fetch state is cleared so nothing is saved as pending, and
                                // the fallback runnable shows the dialog with what the item itself
                                // holds.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast24400TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items have their metadata read from their url.
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(gettingTrackInfoDialogListener);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(item.url);
                        }
                    }
                } else {
                    // With nothing pending, for example after a cancelled fetch, the progress
                    // dialog is removed on the next loop turn, with the error toast, instead of
                    // staying open.
                    if (handler != null) {
                        handler.post(new Podcast24400TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Saving the scroll on every pause is what lets restoreScrollPosition return to the same row
     * after recreation or a reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        // This also stores the playback state and current track name under their keys.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingConfig just before the base class hands back its object during a configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services if they are not bound or pending, and registers the four receivers again
     * after onStop removed them; broadcasts sent while the activity was stopped are not delivered.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is re-read from preferences on each start.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with BIND_AUTO_CREATE, not started, so it runs without
        // this binding only if something else started it.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startAudioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            startAudioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and also bound; starting keeps it alive after onStop
        // unbinds, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startCacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(startCacheIntent);
            // cacheBindRequested is cleared again only in onStop after an unbind, so a bind that
            // never connects is not retried.
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // An already bound service is pointed back at the shared file, with this screen's file
            // merged in, as cacheConnection does on connect.
            if (audioCacheService != null) {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24400_cache.dat");
            }
        }
        // LocalBroadcastManager delivers only in-process broadcasts; each receiver is registered
        // once and stays until onStop.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                // The null check follows creation and always passes.
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // State, position, now-playing, track and error broadcasts from the audio service go to
        // one receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone results are received while started, though the receiver takes no action on
        // them.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Every manager answer goes to PlaylistManagerReceiver, including PLAYLIST_SAVED, which
        // needs no action.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Tears down in order: save the playlist, cancel the sync, unbind audio, detach the adapter's
     * cache source, request a cache save, unbind the cache, unregister the receivers, drop the
     * cached views and stop the animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No second save is queued while the manager is still saving; non-resource playlists are
        // never saved here.
        if (playlistExpandable && !Podcast24400_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelled with interruption, and onPostExecute then leaves the list alone.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Only the flags change; audioService keeps its reference until onDestroy.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        // Rows must stop reading from the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Runs before the field is nulled below, because the save request takes the current
        // service reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Clearing cacheBindRequested lets the next onStart bind again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so onStart's null checks register fresh ones.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Both views are looked up or set again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops any metadata fetch so its result cannot reach a finished activity, then drops the
     * pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // After this, the progress and menu code sees no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; each recognised item sets handled, and unrecognised ones fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // Share text comes from, in order: the active service's now-playing text plus its
            // current url, the playlist's current track through describeTrack, and finally the app
            // name.
            case R.id.share:
                String info = "";
                // Example: now-playing "Ep 2" with url "ep2.mp3" gives the listening_to text for
                // "Ep 2", a space, then "ep2.mp3".
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (info.length() > 0) {
                            info = info + " ";
                        }
                        info += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }

                // Reached when neither source gave any text.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                handled = true;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(sendIntent);
                break;
            // The shuffle items change only the playlist field and show no message; handled stays
            // false without a playlist.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    handled = true;
                    playlist.shuffleMode = mode;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode2 = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    handled = true;
                    playlist.shuffleMode = mode2;
                }
                break;
            // The repeat items pass a null message, so setRepeatMode changes the mode silently.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Stop counts as handled even with no service to stop.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The scroll is saved first, so the list returns to the same row when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24400");
                break;
            // Opens the episode screen for the playing track only when the service plays this
            // playlist and it has a current index; otherwise the no_current_track toast shows and
            // the item still counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The playlist goes into the manager's static slot before the start, as in
                    // onEpisodeClick, but this path starts the activity directly.
                    if (matches && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast24400_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);

                        Podcast24400_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(episodeIntent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
        }
        // A handled item returns true without asking the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and a current index
     * is set; the supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = matches && index != -1;
            }
            gotoCurrentTrackMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 comes back from the write settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen reports no result of its own, so the permission is checked again
        // here.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the permission granted and a request still pending, the flow moves on to
                // the storage permission step with the stored type and track.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the context menu group passed by requestStoragePermission; a grant sets
     * the sound, while a denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Group 3 becomes type 4 in its case, matching the alarm type of getRingtoneTypeName.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime check and writing counts as allowed; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Writes every key that onCreate reads back, so the track info dialog, pending fetch, status
     * text and menu flags survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending item is saved only when present; onCreate takes its presence as a fetch still
        // running.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewParent != null) {
                trackInfoScrollY = scrollViewParent.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // A deferred refresh animation is saved so the recreated menu can start it.
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The last error text is saved even when null.
        bundle.putString("StatusText", statusText);
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts its current track, with no saved
            // position sent and no bind attempted, unlike playTrack.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The current index is used as it is; only a missing playlist falls back to 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

                    // Started through an intent so the service handles playback in its own command
                    // path.
                    startService(playIntent);

                    // analytics
                    Analytics.trackEvent("Podcast", "Play", "Podcast24400");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whichever playlist the service is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the rewind action goes to the service;
                // otherwise only the selection moves back and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent rewindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(rewindIntent);
                } else {
                    // Without a playlist, the no_playlist error toast is shown instead.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works like previous: a skip action to the service, or a local advance with
                // reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        // The advance follows the playlist's shuffle and repeat rules inside
                        // Playlist.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on getPlayMode, so without a playlist it reads the service's
                // play order, yet then only shows the message.
                Playlist.ShuffleMode mode;
                String message;
                // Example: a SEQUENTIAL playlist switches to SHUFFLE and shows
                // audio_shuffle_is_on.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                showMessage(message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a message for each;
                // without a playlist it starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Modes outside these three are left unchanged.
                switch (mode) {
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

    /**
     * Reads a row menu choice back: the item id holds the track index and the group id the action,
     * both set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int actionId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (actionId != -1) {
            // Despite its name, index holds the group, that is the action, while actionId holds
            // the track index.
            final int index = item.getGroupId();
            // Group 6 skips the switch and opens the track info flow: pendingTrackItem is set and
            // showDialog(3), through onPrepareDialog, starts the fetch.
            if (index != 6) {
                switch (index) {
                    // Groups 1 to 3 go through the write settings permission first when it is
                    // missing, then through the storage permission, before setAsRingtone.
                    case 1:
                        if (ringtoneRequested) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, actionId);
                            } else {
                                requestWriteSettingsPermission(1, actionId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationRequested) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, actionId);
                            } else {
                                requestWriteSettingsPermission(2, actionId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmRequested) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, actionId);
                            } else {
                                requestWriteSettingsPermission(3, actionId);
                            }
                        }
                        break;
                    // Shares the text of one row, falling back to the app name when describeTrack
                    // returns nothing.
                    case 4:
                        if (shareEnabled) {
                            String shareText = null;
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(actionId);
                                if (audioItem != null) {
                                    shareText = describeTrack(audioItem);
                                    // describeTrack always goes through the listening_to format,
                                    // so this fallback applies only when that produces an empty
                                    // string.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    // Download and play: a play PendingIntent built with a fresh request code goes
                    // along with the download, to be fired once the file is ready.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(actionId);
                            if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.sourceType.isStream()) {
                                // A new code for every request keeps each row's PendingIntent and
                                // its extras distinct.
                                int requestId = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, actionId, audioItem.title, requestId);
                                if (pendingIntent != null) {
                                    // With the service bound, it is called directly; otherwise a
                                    // started DOWNLOAD intent carries the same url, autoplay flag
                                    // and play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    // analytics
                                    Analytics.trackEvent("Podcast", "Play", "Podcast24400");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download, again direct or through a started intent with AUTOPLAY
                    // false.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(actionId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancel needs a bound cache service; without one nothing happens.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(actionId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Stream and play take the same path through playTrack, with any saved
                    // position.
                    case 14:
                    case 15:
                        playTrack(actionId);
                        // analytics
                        Analytics.trackEvent("Podcast", "Play", "Podcast24400");
                        break;
                    // Pause and stop are sent only when the row is the active track of the
                    // service's playlist, so a stale menu cannot pause another track.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(actionId)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Same check as pause, then the stop action.
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(actionId)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Rewind: on the active row the player seeks to 0 and the saved position is
                    // reset; on any other row only the saved position becomes 0. Example: a saved
                    // 5000 becomes 0, so a later playTrack sends SEEK_TO 0.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean scrolled = false;
                            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playlist.isActiveIndex(actionId);
                            // The player seek happens only when the service is on this playlist,
                            // and the row is its active index.
                            if (matches && isCurrent) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(actionId), 0);
                                }
                                scrolled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(actionId), 0);
                                scrolled = true;
                            }
                            // The redraw lets the rows show the cleared progress.
                            if (scrolled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Delete calls the bound service or starts a DELETE intent; the DELETED
                    // broadcast later leads to the toast in AudioCacheServiceReceiver.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(actionId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.url);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(actionId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            // Every recognised group returns true, even when its checks stopped it from doing
            // anything.
            return true;
        }
        // An item id of -1 ends up here.
        return super.onContextItemSelected(item);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ringtone results need no handling here
            if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Fills the same ad container onCreate uses, after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the stopped state, a resource-backed playlist is refreshed according to the
     * status the manager saved: EXPANDED rebuilds it, SAVED reloads it with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Playlists built directly in onCreate skip this step, ad reload included.
        if (playlistExpandable) {
            AdLoader.reload();
            // readStatus reads the manager's last saved status, which is kept outside this
            // activity.
            PlaylistStatus status = Podcast24400_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart an animation
     * that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise the request
     * waits in progressRunning.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the running state; nothing is deferred, so the flag
            // is cleared.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            // the refresh item does not exist yet; start once the menu is created
            progressRunning = true;
        }
    }

    /**
     * Asks the manager to write the current playlist to the json file; the answer arrives as
     * PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24400.PlaylistManager.action.SAVE", null, this, Podcast24400_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24400_playlist.json");
        // The manager reads the playlist from its static slot, so this must come before
        // startService.
        Podcast24400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24400TrackInfoLoadListener, Podcast24400TrackInfoFallbackRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    static void resetTrackInfoFields(Podcast24400 podcast) {
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    static void prepareTrackInfoDialog(Podcast24400 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    static void refreshTrackInfoViews(Podcast24400 podcast) {
    }
}
