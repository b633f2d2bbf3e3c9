/*
 * Shows a playlist of podcast episodes in a RecyclerView and drives playback, downloads, sharing,
 * track info and ringtone setting for its rows through a bound AudioService, a bound
 * AudioCacheService and several started helper services. The playlist is either built at once from
 * resource arrays in onCreate or loaded and expanded by Podcast24419_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers four local receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers. While the audio service plays this playlist, the activity and the
 * service share one Playlist object, so mode changes made here reach playback directly. The
 * long-press menu's group ids tie onCreateItemContextMenu to onContextItemSelected.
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

public class Podcast24419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    // For checking activity hierarchy
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Action bar item that might need to be updated
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress should show but the refresh action view did not exist yet.
     * startRefreshProgress sets it only in that case, and onCreateOptionsMenu starts the animation
     * once it has found the item. It survives recreation under the "StartProgressWhenActionReady"
     * key.
     */
    private boolean refreshInProgress;

    /**
     * When true, onCreateOptionsMenu pins the Share item to the toolbar with the share icon; when
     * false it removes the item from the inflated menu.
     */
    private boolean showShareAction = true;

    // Helpers for interacting with services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so each start–stop cycle registers it once.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All four receivers are registered with it, so they only get broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Handlers check it
     * for null because a click or broadcast can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding. While it is null
     * the long-press menu offers no cache-dependent entries, and downloads and deletes are sent as
     * start intents instead.
     */
    private AudioCacheService audioCacheService;
    private CacheSource cacheLookup;

    // Controls which context menu operations are supported
    private boolean allowRingtone = true;
    /**
     * Each allow flag is checked when its entry is added to the long-press menu and again in
     * onContextItemSelected before acting.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean shareEnabled = true;
    /**
     * Static, so one value serves every instance of this activity; when false, the Download and
     * Download and play entries are left out of the long-press menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Primary playlist and track info for the activity
    private Playlist playlist;

    // List view
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreate. Its adapter is created on the first updateListView call, so until the
     * playlist is ready getAdapter returns null and the code that redraws rows skips the redraw.
     */
    protected RecyclerView recyclerView;

    // Track view widgets
    private boolean blinkVisible = false;
    /**
     * Found lazily by setCurrentTimeText; the blink runnable does nothing while it is still null.
     */
    private TextView currentTimeView;
    /**
     * Cached by setStatusText. playTrack and onStop null it so the next status update looks the
     * view up again.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setStatusText; saved under "StatusText" and applied again in onCreate.
     */
    private String statusText;
    /**
     * Nulled in onStop. The progress updater and the POSITION_CHANGED handler skip the bar while
     * it is null.
     */
    private SeekBar seekBar;

    // Show toast messages
    private Toast toast = null;

    // Service related state
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart that comes before onServiceConnected does not
     * bind twice; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Same pattern as the audio service flags: cacheServiceBindRequested guards against a second
     * bind, and both are reset in onStop after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    // Playlist related data
    private boolean playFirstOnConnect;
    /**
     * True when the track types and track files resource arrays exist. Only then is the playlist
     * loaded, expanded and saved through the playlist manager, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;

    /**
     * Index from the "AutoPlayTrack" intent extra, -1 when none. Whichever of updateListView and
     * onServiceConnected first sees both a playlist and a bound service tries it once and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    // Used when displaying track info
    private View trackInfoView;

    /**
     * Last colour reported to onToolbarSwatchReady; a report of -1 is ignored, so the earlier
     * colour is kept.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog (id 2) is on screen. showTrackInfo sets it, the dialog's OK
     * and cancel handlers clear it, and it is saved so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo text fields hold what onPrepareDialog puts into dialog 2; a null or empty
     * value hides that section. onSaveInstanceState saves each one under a matching key and
     * onCreate reads them back.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, read from the dialog's ScrollView when state is saved and
     * applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
     * saves it under "GettingTrackInfo", and onCreate then treats the restore as a fetch in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private int unsetSeekA = -536870913;
    private int unsetSeekB = -536870913;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Stream URL for which onPrepareDialog skips the remote fetch and shows the track with an
     * empty StreamInfo; saved under "LastBad7Html" and restored in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * Each place that starts a new scan cancels the previous one first, and onStop cancels and
     * drops it, so at most one scan is kept here.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * -1 until onCreate fills it from AppUtils.getAppThemeId; passed to AppUtils.getAppName for
     * the fallback share text.
     */
    int defaultTitleResId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index, kept across the system
     * settings screen and the runtime permission dialog. -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each run flips the view: the first run hides it because blinkVisible starts false, the
        // next shows it, and so on. With no time view found yet, the flag is left unchanged.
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

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // A position of -1 sets the bar to -1, which SeekBar clamps to its minimum, and shows
        // 0:00. The runnable posts itself again on the seek bar every 1000 ms only while the
        // service reports playing, so it stops by itself after a pause or stop and must be posted
        // again to resume.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast24419.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Callers must pass a request code that is not in use by another live pending intent for this
     * service. Otherwise, without an update flag, the existing one is returned and the track index extras of
     * the new intent are lost.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // FLAG_IMMUTABLE stops whoever fires the pending intent from filling in or changing its
        // extras, so the service gets the play intent exactly as built.
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the play request handed to the cache service with download-and-play requests: the
     * PLAY action aimed at AudioService, the track index, player type 2 as in the activity's other
     * play paths, the playlist id when there is a playlist, the playlist manager's package prefix
     * and the title when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24419_PlaylistManager.getPackagePrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }

        // A load intent for the saved playlist file is wrapped in a pending intent and attached,
        // so whoever runs the play intent also holds a request to the playlist manager for the
        // same JSON file.
        Intent loadIntent = Podcast24419_PlaylistManager.createLoadIntent(context, "Podcast24419_playlist.json");
        // A fresh request code from RequestCodes keeps PendingIntent.getService from handing back
        // an earlier matching pending intent. Without an update flag, an existing match is reused together
        // with its old extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return playIntent;
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        Intent detailIntent = new Intent(Podcast24419.this, Podcast24419_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);
        // The playlist reaches the episode screen through setCurrentPlaylist on the playlist
        // manager; only the index travels in the intent.
        Podcast24419_PlaylistManager.setCurrentPlaylist(playlist);
        IntentLauncher launcher = new IntentLauncher(Podcast24419.this, detailIntent);
        // The launch goes through AdLoader with an IntentLauncher wrapper instead of a direct
        // startActivity.
        AdLoader.launch(Podcast24419.this, launcher);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A null playlist or an invalid index leaves the menu empty, with no header set.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        boolean mediaPlayed;
        // Group ids are menuGroup plus an offset, giving 11 to 19. Share uses 10 - 6 = 4;
        // ringtone, notification, alarm and track info use 10 - 9 = 1 to 10 - 7 = 3 and 10 - 4 = 6.
        // onContextItemSelected switches on these exact numbers, so an offset changed here must be
        // changed there too. Every item id is the track position.
        final int menuGroup = 10;
        if (item != null) {
            // The track title becomes the header; a null item falls back to the generic menu
            // title.
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, the only entries offered are the sound entries, Share and
        // track info, because every other entry depends on cache status.
        if (audioCacheService != null) {
            // This branch covers remote downloadable tracks with no cached file. Local, already
            // cached and non-downloadable tracks, and null items, take the else branch, which
            // offers Play and Delete instead of Download and Stream.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !(audioCacheService.hasCachedFile(item.url))) {

                // Track is downloadable
                if (downloadEnabled) {
                    String url = item.url;
                    boolean canDownload = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                        // Download is offered only when the cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. For example a STREAMING track can
                        // still be downloaded, but only in the background, since Download and play
                        // is left out while streaming.
                        canDownload = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) == false;
                    }

                    if (canDownload) {
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(menuGroup + 1, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(menuGroup + 2, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String url = item.url;
                boolean downloading = false;
                if (audioCacheService != null) {
                    downloading = audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
                }

                // Cancel appears only while the cache status is DOWNLOADING; a QUEUED download
                // gets no cancel entry here.
                if (downloading) {
                    menu.add(menuGroup + 3, position, 0, R.string.audio_context_menu_cancel_download);
                }

                url = item.url;
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so for example a QUEUED track still shows Stream.
                    canStream = (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) == false;
                }

                if (canStream) {
                    menu.add(menuGroup + 4, position, 0, R.string.audio_context_menu_stream);
                }

                // mediaPlayed requires that the service holds this same playlist and that
                // isActiveIndex accepts this row; Pause, Stop and the player-side Rewind depend on
                // it.
                mediaPlayed = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);

                // In this branch the choice reads the service's own isPlaying and isPaused, not
                // the playlist's stored playback state.
                if (mediaPlayed && audioService.isPlaying()) {
                    // Show pause if playing.
                    menu.add(menuGroup + 6, position, 0, R.string.audio_context_menu_pause);
                }

                if (mediaPlayed && (audioService.isPlaying() || audioService.isPaused())) {
                    // Show stop if playing or paused.
                    menu.add(menuGroup + 7, position, 0, R.string.audio_context_menu_stop);

                    // Can't rewind if not playing or paused
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(menuGroup + 8, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                    // A saved position can be rewound.
                    menu.add(menuGroup + 8, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                mediaPlayed = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position);

                // Here the choice reads the playlist's playbackState, which
                // syncPlaylistWithService copies from the service after a load, rather than asking
                // the service as the download branch does.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is hidden only for the active track while it is Playing; a paused or
                // preparing active track still offers Play.
                if (!mediaPlayed || state != AudioService.PlaybackState.Playing) {
                    menu.add(menuGroup + 5, position, 0, R.string.audio_context_menu_play);
                }

                if (mediaPlayed) {
                    // Show pause if playing.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(menuGroup + 6, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Show stop if not stopped.
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(menuGroup + 7, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(menuGroup + 8, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                    // A saved position can be rewound.
                    menu.add(menuGroup + 8, position, 0, R.string.audio_context_menu_rewind);
                }

                // Offer to delete a downloaded file
                if (item != null && audioCacheService.hasCachedFile(item.url)) {
                    menu.add(menuGroup + 9, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // These entries do not depend on either service. Track info is added for every valid
        // position, so a menu for a valid row is never empty.
        if (allowRingtone) {
            menu.add(menuGroup - 9, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification) {
            menu.add(menuGroup - 8, position, 0, R.string.audio_context_menu_notification);
        }
        if (allowAlarm) {
            menu.add(menuGroup - 7, position, 0, R.string.audio_context_menu_alarm);
        }
        if (shareEnabled) {
            menu.add(menuGroup - 6, position, 0, R.string.audio_context_menu_share);
        }
        menu.add(menuGroup - 4, position, 0, R.string.audio_context_menu_track_info);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the constant prefix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24419_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" tag.
        return activityHelper.isReachable(Podcast24419.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. The result code is not read; canWriteSettings checks the
        // permission again itself.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    // Now allowed: continue with the storage permission stage, which records the
                    // request again and clears it once the sound is set or the request is
                    // answered.
                    setAudioWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                // Still not allowed: drop the pending request so a later result with code 50 does
                // nothing.
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the PLAY intent, so the TRACK_INDEX
                // extra refers to this playlist's current index; with no playlist, index 0 is
                // sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null, Podcast24419.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                Podcast24419.this.startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24419");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Podcast24419.this, audioService.getClass());
                Podcast24419.this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Podcast24419.this, audioService.getClass());
                Podcast24419.this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the step goes to it as the rewind action;
            // otherwise only the playlist's own position moves and the rows are redrawn, with
            // nothing played.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getRewindAction(), null, Podcast24419.this, audioService.getClass());
                Podcast24419.this.startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Podcast24419.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as the previous button: the service gets the skip action, or else the
            // playlist advances by itself with the MANUAL reason.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getSkipAction(), null, Podcast24419.this, audioService.getClass());
                Podcast24419.this.startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast24419.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaybackOrder();
            String message;
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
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
            // One Toast is kept and its text replaced, so quick repeated taps update one message
            // instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF
            // starts at ONE_TRACK; setRepeatMode still updates the service and the stored
            // preference.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 is left to
        // the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent audioServiceRequest;
        switch (groupId) {
            // The sound entries pass two permission stages: system settings write access, which
            // from API 23 on needs the system settings screen and returns in onActivityResult, and
            // then the runtime storage permission handled by setAudioWithPermission and
            // onRequestPermissionsResult.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    int errorResId;
                    Intent result = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String describeTrack = describeTrack(selectedItem);
                            // describeTrack wraps its text in the listening_to string, so this
                            // fallback applies only when that formatted result is itself empty.
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleResId));
                            }

                            // Sharing sends plain text through ACTION_SEND, started directly with
                            // no chooser.
                            result = new Intent(Intent.ACTION_SEND);
                            result.setType("text/plain");
                            result.putExtra(Intent.EXTRA_TEXT, describeTrack);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Podcast24419.this, errorResId,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(Podcast24419.this, errorResId,
                                Toast.LENGTH_LONG).show();
                    }

                    if (result != null) {
                        startActivity(result);
                    }
                }
                break;
            case 6:
                // Show track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to start the fetch; an empty trackInfoItem there leads to
                        // an error toast instead.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-stream items are downloaded; a stream or a null item
                    // makes the choice do nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // A null pending intent is reported with a toast, and no download starts.
                        if (playIntent != null) {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // start intent with AUTOPLAY set and the pending intent attached, so
                            // the choice still works before the bind completes.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, playIntent);
                            } else {
                                audioServiceRequest = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioServiceRequest.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                audioServiceRequest.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                audioServiceRequest.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                                startService(audioServiceRequest);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24419");
                        } else {
                            Toast.makeText(Podcast24419.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download track in background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream()) {
                        // A background download either calls the bound service directly or falls
                        // back to a DOWNLOAD start intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false);
                        } else {
                            audioServiceRequest = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioServiceRequest.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            audioServiceRequest.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(audioServiceRequest);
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
            // Stream (14) and Play (15) both go to playTrack, which also asks to seek to the
            // cache's saved position.
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24419");
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex)) {
                    // Player type 2 and cache use are set on the service again before each pause,
                    // stop or rewind, as the play paths also do.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    audioServiceRequest = new Intent(audioService.getPauseAction(), null, Podcast24419.this, audioService.getClass());
                    startService(audioServiceRequest);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    audioServiceRequest = new Intent(audioService.getStopAction(), null, Podcast24419.this, audioService.getClass());
                    startService(audioServiceRequest);
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    // For the active track the player seeks to 0 and the saved progress is reset;
                    // for any other track only the saved progress is reset, which playTrack later
                    // sends as SEEK_TO. Without a cache service a non-active track is not rewound
                    // and the list is not redrawn.
                    boolean mediaPlayed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex);

                    boolean rewound = false;
                    if (mediaPlayed) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting works with or without the bind: the bound service deletes at
                        // once, otherwise a DELETE start intent carries the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            audioServiceRequest = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioServiceRequest.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            startService(audioServiceRequest);
                        }
                    }
                }
                break;
            default:
                // Groups not listed, including ids from menus this class did not build, go to the
                // superclass.
                return super.onContextItemSelected(item);
        }

        // Every listed group returns true, consuming the selection, even when a guard skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Podcast24419.this);
        // The title is set after the superclass has run, which also sets the content view through
        // the setContentView override.
        setToolbarTitle(R.string.Podcast24419_activity_title);

        // Get views.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as unset; it is read here once and kept for the activity's life.
        if (defaultTitleResId == -1) {
            defaultTitleResId = AppUtils.getAppThemeId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Restore saved values.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // needRefreshAction and playlistExpandable may be recomputed below when the playlist
            // manager is idle.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        // Get values passed in intent
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playlist recreated, get info from resources
        playFirstOnConnect = false;
        // When the manager is idle the playlist is set up here; when it is already loading or
        // expanding, its broadcast will deliver the playlist and this create only restores the
        // refresh indicator.
        if (!Podcast24419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(Podcast24419.this, R.array.Podcast24419_track_types, R.array.Podcast24419_track_files);
            if (playlistExpandable) {
                // On a normal start the saved playlist may be up to a day old: 24 × 60 × 60 × 1000
                // = 86,400,000 ms. When track info is showing or being fetched, the maximum age
                // passed is 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // Without expandable resources the playlist is built at once from the files,
                // titles, descriptions and types arrays and shown, with no manager involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast24419.this);
                builder.name = "Podcast24419/podcast_playlist_29";
                builder = builder.withResources(
                        Podcast24419.this,
                        R.array.Podcast24419_track_files,
                        R.array.Podcast24419_track_titles,
                        R.array.Podcast24419_track_descriptions,
                        R.array.Podcast24419_track_types
                );
                builder.source = Playlist.PlaylistSource.MANUAL;
                // With no playlist yet and no service bound on a new instance, getPlaybackOrder
                // gives SEQUENTIAL here.
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24419_Episode";
                playlist = builder.build();
                updateListView();
            }
        } else {

            // Only a fresh start recomputes the flags; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(Podcast24419.this, R.array.Podcast24419_track_types, R.array.Podcast24419_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast24419_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null on a new instance, so this only sets
                // refreshInProgress, and onCreateOptionsMenu starts the animation later.
                startRefreshProgress();
            }
        }

        // Set volume keys to adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the layout's ad container; onDelayedAdLoad repeats this.
        AdLoader.loadAd(Podcast24419.this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is inflated with the dialog and kept in trackInfoView because managed
                // dialogs are reused: onCreateDialog runs once per id, while onPrepareDialog
                // refills the same views on every showDialog.
                trackInfoView = LayoutInflater.from(Podcast24419.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Podcast24419.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // recording the dialog as showing.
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
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(Podcast24419.this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel tears down only while a fetch is running; removeDialog drops the
                        // cached instance, so the next showDialog(3) creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only when needRefreshAction is set; keeping the reference lets
        // startRefreshProgress and stopRefreshProgress expand and collapse its action view.
        if (needRefreshAction) {
            // Get reference to the refresh menu option.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed is started now that the item is known;
            // startRefreshProgress then clears the pending flag.
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show banner.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Podcast24419.this, adContainer);
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the item and service references dropped; both
        // services were already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent result = null;

        // handled starts true; cases that cannot act set it false so the superclass gets the item.
        // Any intent a case leaves in result is started once after the switch.
        boolean handled = true;
        switch (itemId) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.goto_current_track:
                boolean foundCurrent = false;
                // Opening the current track needs the service to hold this playlist and a current
                // index other than -1. Unlike onEpisodeClick, the episode screen is started
                // directly, not through AdLoader.
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (matches && trackIndex != -1) {
                        result = new Intent(Podcast24419.this, Podcast24419_Episode.class);
                        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        result.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24419_PlaylistManager.setCurrentPlaylist(playlist);
                        foundCurrent = true;
                    }
                }

                if (!foundCurrent) {
                    Toast.makeText(Podcast24419.this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String describeActiveTrack = "";
                // An active service describes what it is playing: the listening_to text around its
                // now-playing text, skipped when that is empty or the no_track placeholder, then a
                // space and the current item's URL. For example, now-playing text Episode 5 and
                // URL ep5.mp3 give the formatted listening_to text, a space, then ep5.mp3.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        describeActiveTrack = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (describeActiveTrack.length() > 0) {
                            describeActiveTrack += " ";
                        }
                        describeActiveTrack += audioItem.url;
                    }
                } else {
                    // Without an active service, the playlist's current item, if any, is described
                    // by describeTrack.
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            describeActiveTrack = describeTrack(audioItem);
                        }
                    }
                }

                // Fallback when nothing could be described: the listening_to text around the app
                // name.
                if (describeActiveTrack.length() == 0) {
                    describeActiveTrack = getString(R.string.listening_to, AppUtils
                            .getAppName(Podcast24419.this, defaultTitleResId));
                }

                result = new Intent(Intent.ACTION_SEND);
                result.setType("text/plain");
                result.putExtra(Intent.EXTRA_TEXT, describeActiveTrack);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast24419.this, audioService.getClass());
                    Podcast24419.this.startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved before expanding so updateListView, run when the
                // expanded playlist arrives, scrolls back to the same row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24419");
                break;

            case R.id.preferences:
                result = new Intent(Podcast24419.this, PodcastPreferences.class);
                break;

            default:
                handled = false;
        }

        if (result != null) {
            startActivity(result);
        }

        if (handled == false) {
            // Cases that set handled to false, such as shuffle changes with no playlist, fall back
            // to the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored row current for restoreScrollPosition.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The dialog is filled only when showingTrackInfo is set and the view exists. Each
                // optional section shows its heading, divider and text when the text is non-empty,
                // and otherwise all three are hidden with GONE so they take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading;
                    View line;
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once could be limited by the previous content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Showing the progress dialog starts the fetch for trackInfoItem. Streams use
                // RemoteTrackInfoTask unless their URL matches lastBadHtml, in which case the
                // track is shown at once with an empty StreamInfo.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.sourceType.isStream()) {
                        String url = audioItem.url;
                        if (isNewBadHtml(url)) {
                            trackInfoItem = audioItem;
                            RemoteTrackInfoTask.Listener callback = new Podcast24419DownloadListener(this, audioItem);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback callback = new Podcast24419TrackInfoCallback(this, audioItem);
                        // Bundled assets are opened as file descriptors, prefixed with the
                        // playlist's asset directory when it is set: URL ep1.mp3 in directory
                        // audio opens audio/ep1.mp3. Other non-stream items go to
                        // RemoteMetadataTask with their URL.
                        if (audioItem.isLocalAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = audioItem.url;
                                String audioFolder = playlist != null ? playlist.assetDir : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }

                                AssetFileDescriptor file = Podcast24419.this.getAssets().openFd(path);
                                task.execute(file);

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Podcast24419PlayRunnable(this, audioItem));
                                }
                            }
                        } else {
                            String url = audioItem.url;
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(url);
                        }
                    }
                } else {
                    // With no item to describe, a toast runnable is posted instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Podcast24419ToastRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs before the menu shows, and again after supportInvalidateOptionsMenu following
        // a service connect or a playlist load. The item is visible under the same test
        // goto_current_track uses.
        MenuItem goCurrent = menu.findItem(R.id.goto_current_track);
        if (goCurrent != null) {
            boolean playingPlaylist = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistMatches && trackIndex != -1) {
                    playingPlaylist = true;
                }
            }

            goCurrent.setVisible(playingPlaylist);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 are the sound types setAudioWithPermission passes to
        // requestPermissions, so each maps to its RingtoneManager type. An empty result array, as
        // from an interrupted request, counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared whatever the outcome, including for codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists refresh on restart: EXPANDED starts a new expansion, SAVED
        // reloads the file with the one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24419_PlaylistManager.getStatus(Podcast24419.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved so onCreate treats the restore as fetching. Every key here
        // must match the one onCreate reads, including "LastBad7Html".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, not started, here, so with BIND_AUTO_CREATE it lives while
        // bound unless something starts it, as playTrack does. The START action and player type 2
        // travel on the bind intent.
        if (!serviceBound && !serviceBindRequested) {

            // Start the service.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            // Start the service.
            cacheServiceBindRequested = true;
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it. BIND_IMPORTANT asks the system to rank the service as important as
            // this client.
            Intent startIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24419_cache.dat");
        }

        // Configure the receiver.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            // Every filter adds CATEGORY_DEFAULT, so a broadcast only matches if it carries no
            // categories or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Configure the receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Configure the receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Configure the receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for manager-backed playlists and only when the manager is not
        // already saving or expanding, so no second save is queued while it works on one.
        if (playlistExpandable && !Podcast24419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Disconnect service.
        if (serviceBound) {
            // Unbinding does not call onServiceDisconnected, so the flags are reset here;
            // audioService keeps its reference until onDestroy.
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache source before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // requestSaveCache gets the current reference, which is null if the cache bind never
        // completed.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheServiceBound) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Unregister receivers.
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so later lookups find them again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears the pending flag, so a refresh still
        // running when the activity stops is not animated on return.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // -1 means no colour was found, and the previous colour is kept.
        if (rgb != -1) {
            this.toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, date) URL" and wraps it in listening_to. Missing parts drop
     * out together with their commas: title Ep 1, album Show, no artist and no date give Ep 1
     * (Show) ep1.mp3. The date is publishedDate parsed by DateParser and shown as an abbreviated
     * date.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.publishedDate;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                title += ", "
                                        + DateUtils.formatDateTime(Podcast24419.this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(Podcast24419.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(Podcast24419.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        // With only a date, no comma comes before it: Ep 1 (date).
                        title += DateUtils.formatDateTime(Podcast24419.this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                trackDescription = title;
                if (trackDescription.length() > 0) {
                    trackDescription += ' ';
                }

                trackDescription += audioItem.url;

            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Below API 23 there is no runtime check for this access, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(Podcast24419.this);
        }

        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE means none, which
     * makes setAudioAs refuse ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state; a read-only mount fails this
        // test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null URL different from lastBadHtml; while lastBadHtml is null every non-null
     * URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The test the receivers and the previous and next buttons use to decide whether the service
     * plays this playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // The view is looked up once and cached; a layout without it makes the call do
            // nothing.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Publishes a playlist built without the resource arrays, using the same name, source, order
     * and item class as the one onCreate builds, then sends the four array ids, the JSON file name
     * and SAVE_AFTER_EXPANDING to the manager. The result arrives as PLAYLIST_EXPANDED, whose
     * handler takes the manager's current playlist and stops the progress started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24419_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast24419.this);
        builder.name = "Podcast24419/podcast_playlist_29";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24419_Episode";
        Podcast24419_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24419_track_files);
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24419_track_titles);
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24419_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24419_track_types);
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24419_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Sends LOAD for the JSON file with maxAgeMillis as MAX_AGE_MILLISECS. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.action.LOAD", null, this, Podcast24419_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24419_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Moves the playlist to the index first, then looks up the item through the adapter, so
     * nothing plays before updateListView has created the adapter or while the service reference
     * is null. The service gets this playlist before the PLAY intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        Intent playIntent;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            playIntent = new Intent(audioService.getPlayAction(), null, Podcast24419.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            int seekPos = 0;
            // The value getSavedPosition returns for the URL is sent as SEEK_TO when it is 0 or more. A
            // negative value sends no seek.
            if (audioCacheService != null) {
                seekPos = audioCacheService.getSavedPosition(audioItem.url);
                if (seekPos >= 0) {
                    playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPos);
                }
            }

            startService(playIntent);

            // The title view is dropped so the next status text looks it up again.
            trackTitleView = null;

            // If the connection dropped, bind again with the play intent so audioServiceConnection
            // restores the reference once the service is up.
            if (!serviceBound) {

                // Requesting bind in case service hasn't been started yet.
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's play order, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, as with an empty list or no row fully on
            // screen, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state name and current index are stored next to the row
                        // whenever there is a playlist.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread before returning.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.action.SAVE", null, this, Podcast24419_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24419_playlist.json");
        // The playlist is handed to the manager through setCurrentPlaylist before SAVE is sent for
        // the JSON file.
        Podcast24419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the preferences file named after SoundBoardActivity. The toast shows only for
     * a non-empty message, so options-menu changes, which pass null, are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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

    private void setStatusText(String text) {
        // The text is stored even if the view is missing, so onSaveInstanceState still keeps it.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Second permission stage: records the request and, if storage write permission is missing,
     * asks for it with the sound type as request code, through a rationale dialog when Android
     * suggests one; onRequestPermissionsResult finishes from there. With the permission already
     * held, the sound is set at once and the pending values cleared.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which matches type unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Podcast24419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
            // nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * First permission stage: records the request and explains it before opening the system screen
     * for this package's settings write access with request code 50. Declining or cancelling the
     * dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast24419.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-stream item and,
     * for ringtones only, a phone service; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist's asset directory and the RingtoneManager
     * type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAudioAs(int id, int category) {
        int resId;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }

                if (audioItem != null) {
                    if (audioItem.sourceType.isStream()) {
                        Toast.makeText(Podcast24419.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(category)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && category == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast24419.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setAudioIntent = new Intent(this, SetRingtoneService.class);
                            setAudioIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setAudioIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                            setAudioIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", category);
                            startService(setAudioIntent);
                        }
                    }
                } else {
                    resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Podcast24419.this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                resId = R.string.error_no_playlist;
                Toast.makeText(Podcast24419.this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            resId = R.string.unable_to_set_no_external_storage;
            String ringtoneTypeName = getRingtoneTypeName(category);
            String message = getString(resId, ringtoneTypeName);
            Toast.makeText(Podcast24419.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types setAudioAs is given; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Completes a fetch: clears the pending task and item at once so a state save in between
     * records no fetch, then on the main thread removes the progress dialog, fills the trackInfo
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;

                    // Stream details are added only for a non-null StreamInfo that is not the
                    // StreamInfo.empty() instance, compared by reference. The title then gains a
                    // blank line and the now-playing text, and the shoutcast section lists status,
                    // current and unique listeners, peak, maximum and bitrate on five lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String property = System.getProperty("line.separator");
                        if (streamInfo.getNowPlaying().length() > 0) {
                            trackInfoTitle = audioItem.title + property + property + streamInfo.getNowPlaying();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + property
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections hide; only title,
                    // description and any stream details show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The description opens scrolled to its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: onSaveInstanceState then saves
     * no fetch, and the track-info helpers fill every field of the dialog.
     */
    void removeTrackInfoDismissHandler() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Nothing to do: onPrepareDialog puts the filled fields into the dialog's views. */
    void refreshTrackInfoViews() {
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // Acts only when both the service and the loaded playlist exist; otherwise the service is
        // left untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist is this very object, no index needs moving. A
                // different playlist altogether returns at once, without handing the loaded one to
                // the service.
                if (!svcPlaylist.isSame(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The new playlist reflects the current playlist in the audio service
                    int svcTrackIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the item the service reports
                    // as current. Otherwise that item is searched in the loaded playlist, first as
                    // an item and then by URL: if the service reports index -1 while playing an
                    // item found at 2 in the loaded list, index 2 is chosen.
                    if (svcTrackIndex == -1 || AudioItem.isSameItem(svcPlaylist.getItem(svcTrackIndex), audioService.getCurrentItem()) == false) {
                        // Synchronize with what the audio service thinks is the current track.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            svcTrackIndex = loadedPlaylist.indexOfItem(audioItem);
                            if (svcTrackIndex == -1) {
                                svcTrackIndex = loadedPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            svcTrackIndex = -1;
                        }
                    }

                    // An index the loaded playlist does not have leaves its current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(svcTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(svcTrackIndex);
                    }
                }

                // The state is copied whenever the service has a playlist, so the long-press menu
                // reads the service's state from the playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // The service then gets the loaded playlist, even when it had none before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * With the menu item present its action view is expanded and the pending flag cleared;
     * otherwise the flag is set for onCreateOptionsMenu to act on.
     */
    private void startRefreshProgress() {
        boolean needAnimation = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needAnimation = true;
        }

        refreshInProgress = needAnimation;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Shows the current playlist. The adapter is created once, with the activity passed three
     * times, the playlist, the cache service (possibly null) and the row layout; later calls swap
     * in the playlist and, when bound, the cache source. Then the saved row is restored and any
     * autoplay request is tried.
     */
    private void updateListView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter dataAdapter = new PlaylistAdapter(Podcast24419.this, Podcast24419.this, Podcast24419.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24419);
            recyclerView.setAdapter(dataAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a track already playing or paused here is not interrupted. The requested index is
            // consumed even if it did not play; without a bound service nothing is consumed and
            // onServiceConnected tries again.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {

                    playTrack(0);
                }
            } else {
                // No request is waiting, so there is nothing to reset.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    // Connection to music service.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The service is reached through the ServiceBinder's reference, which works only for a
            // binder from the same process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist musicServicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist that is the same as this one wins: the
                // activity adopts the service's object and points the adapter at it. An empty or
                // missing service playlist is replaced with the activity's; a different non-empty
                // one is left alone.
                if (musicServicePlaylist != null && musicServicePlaylist.size() != 0) {

                    // Use the service's playlist object if it is the same playlist.
                    if (playlist.isSamePlaylist(musicServicePlaylist)) {
                        playlist = musicServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(musicServicePlaylist);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // The cache scan is restarted so row states reflect the player just reached.
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // A track requested through the AutoPlayTrack extra takes priority over
                // playFirstOnConnect, and both are consumed once used. As in updateListView,
                // playback starts only when the service is stopped, or paused on another playlist.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !matches);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;

                } else if (playFirstOnConnect) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    playFirstOnConnect = false;
                }
            }

            // The menu is rebuilt so the go-to-current item can show now that the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last value and serviceBindRequested
            // stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Switching to audio_cache.dat comes before mergeCacheFile, the same order onStart
            // uses when the service is still bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24419_cache.dat");

            // Cache use is enabled only while the service plays this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads per-row cache status from the service from now on; the scan
                // below then corrects stale records.
                adapter.setCacheSource(audioCacheService);
            }

            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // The adapter stops reading cache status; the audioCacheService field itself is
            // cleared only in onStop.
            cacheServiceBound = false;
            cacheLookup = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is this one, so playback
            // started from another screen changes nothing here.
            if (isPlayingPlaylist() == false) {

                // Ignore broadcasts for other playlists.
                return;
            }

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

                // A state change may alter any row's play indicator, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0, which moves the bar to its start.
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error text replaces the title text and is saved with the state.
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String message = null;
            RecyclerView.Adapter adapter;

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Cache status can change for any row, so the whole list is redrawn.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only if the deleted URL belongs to this playlist.
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast24419.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Only the two cache files this activity uses trigger a new scan, the same pair
                // selected when the service binds.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24419_cache.dat"))) {
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                // Only a non-empty error text is shown.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24419.this, message, Toast.LENGTH_LONG)
                            .show();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needRestart is computed before the playlist field is replaced, so it compares
                // the service with the previous playlist: true when the service has none or plays
                // the earlier version of this one.
                boolean needRestart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist gets repeat OFF and keeps the shuffle order that was in
                // effect, since getPlaybackOrder still reads the old playlist here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Syncing runs before the list is redrawn, so rows show the service's current
                    // track and state.
                    syncPlaylistWithService(playlist);

                    updateListView();

                    // The loaded playlist, with its synced index and modes, is saved back to the
                    // JSON file at once.
                    savePlaylist();

                    // syncPlaylistWithService may return without handing over the playlist, so the
                    // service gets it here when it had none or played the earlier version.
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The menu is rebuilt so the go-to-current item reflects the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except that no savePlaylist follows because the expansion
                // was started with SAVE_AFTER_EXPANDING.
                boolean needRestart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncPlaylistWithService(playlist);

                    updateListView();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.Podcast24419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, since valueOf
                    // throws for any other string; only ERROR_EXPANDING stops the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    // Brings the cache status of the playlist items up to date.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        // Captured on the main thread when the task is created, so the background scan keeps a
        // stable reference after onStop clears the activity's field.
        private final AudioCacheService audioCacheService = Podcast24419.this.audioCacheService;

        public CacheStatusTask() {
        }

        /**
         * A file counts only with a captured cache service, a non-empty name and an existing path
         * from getFilePath.
         */
        private boolean cachedFileExists(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getFilePath(fileName)).exists();
        }

        /**
         * Compares each playlist item's cache record with the files on storage and with the
         * player, and returns true when it changed anything so onPostExecute redraws the list. The
         * activity's playlist and audioService fields are read here on the worker thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (playlist != null && audioCacheService != null) {
                String url;
                boolean isCurrent;

                CacheItem.CacheStatus status;
                // keepDownloads holds whether external storage is readable and downloadQueued
                // whether it is writable. Unreadable storage makes every file check fail, so flags
                // are cleared and DOWNLOADED records reset to NONE.
                boolean keepDownloads = StorageUtils.isExternalStorageReadable();
                boolean downloadQueued = StorageUtils.isExternalStorageWritable();

                if (audioService != null) {

                    // Check if we are still playing from the playlist we gave it.
                    boolean audioServicePlaylistEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Get current audio item if it's the same.
                    AudioItem currentItem;
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty() and isCurrent is computed against it.
                    if (audioServicePlaylistEqual) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = playlist.size();
                    AudioItem item;
                    // The loop also checks isCancelled each time round, so a cancel from a new
                    // scan or onStop ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        // Get URL and state of item.
                        item = playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            isCurrent = item.isSameTrack(currentItem);

                            if (audioCacheService.isInCache(url)) {

                                // Track is in cache.
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A flagged record whose file is gone loses its flag, which counts
                                // as a change.
                                if (cacheItem.flagged) {

                                    // Have file flag set
                                    boolean fileExists = keepDownloads && cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {

                                        // File does not exist, clear file flag.
                                        audioCacheService.setFileFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    // Recorded as downloaded, but not known to have a file.
                                    boolean fileExists = keepDownloads && cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {

                                        // Found the file, so update the file flag.
                                        audioCacheService.setFileFlag(url, true);
                                    } else {

                                        // Did not find the file, so clear the status.
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    result = true;
                                }

                                status = cacheItem.status;
                                // With writable storage a QUEUED record is submitted again as a
                                // download when the item is downloadable and not a stream; this
                                // does not count as a change.
                                if (downloadQueued &&
                                        status == CacheItem.CacheStatus.QUEUED) {

                                    // Resubmit a queued download.
                                    if (item.isDownloadable() && !item.sourceType.isStream()) {
                                        audioCacheService.download(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (audioServicePlaylistEqual == false ||
                                                isCurrent == false)) {

                                    // Clear the playing or streaming status if the item isn't current.
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // For the current item the record follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other player state
                            // it is left alone and not counted.
                            if (audioServicePlaylistEqual && isCurrent) {

                                // Update status of the current track.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                } else {

                    // Sync the cache file flags without knowing the player state.
                    int itemCount = playlist.size();
                    AudioItem item;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        // Get URL and state of item.
                        item = playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // A flagged record with its file present needs nothing; one
                                // without loses the flag.
                                if (cacheItem.flagged) {

                                    // Have file flag set
                                    boolean fileExists = keepDownloads && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }

                                    // File does not exist, clear file flag.
                                    audioCacheService.setFileFlag(url, false);
                                } else {
                                    // Records that are neither flagged nor DOWNLOADED are skipped.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    // Recorded as downloaded, but not known to have a file.
                                    boolean fileExists = keepDownloads && cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setFileFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute receives the change flag.
            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the scan changed something, was not cancelled and the list still
            // exists.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
