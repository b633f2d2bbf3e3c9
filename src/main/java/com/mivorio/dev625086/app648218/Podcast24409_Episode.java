/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. The screen keeps two pieces of state, `playlist` and `trackIndex`. Most
 * checks compare them with the bound AudioService's playlist and `lastTrackIndex` to decide
 * whether the live player belongs to the displayed track. In onStart the activity binds
 * AudioService and starts and binds AudioCacheService, then registers three local broadcast
 * receivers. onStop saves the cache and undoes all of that. Service callbacks, broadcasts and user
 * actions all funnel into showTrack, updateSeekBar, setStatus and updateDownloadMenu, which redraw
 * the title, timing, status text, play/pause buttons and menu items.
 */
package com.mivorio.dev625086.app648218;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev625086.app648218.AudioService.PlaybackState;
import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The screen is driven through MivorioActivity hooks such as setContentView, onToolbarSwatchReady
 * and the parent-navigation overrides. onCreate only inflates the controls and wires the buttons.
 * The playlist, the service bindings and the receivers are set up in onStart and released in
 * onStop, so they are rebuilt each time the screen becomes visible again.
 */
public class Podcast24409_Episode extends MivorioActivity {
    // Analytics id, looked up in onCreate if not set
    int analyticsId = -1;

    // Current playlist
    private Playlist playlist;

    // Index of displayed track
    private int trackIndex = -1;

    // Local broadcast manager for the service broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Whether or not sharing is enabled
    private boolean shareEnabled = true;

    // Whether or not downloading is supported
    private static boolean canDownload = true;

    // Play mode, read from the preferences
    private PlayerType streamMode = PlayerType.STREAM;

    // Message handler
    private final Handler handler = new Handler();

    // References to UI elements
    private MenuItem goToTrackItem;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every updater checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The views below are looked up lazily with findViewById on first use and then cached. onStop
     * clears statusView and seekBar so those two are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Navigation helper to check for logical parents
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // Whether or not we're/what service is bound to us
    private boolean audioServiceBound;
    /**
     * This is set when bindService is requested, so a second onStart cannot bind again before
     * onServiceConnected sets audioServiceBound. onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * This works like audioServiceBinding but for the cache service. It stops onStart from
     * starting and binding the cache service twice while a bind is still pending.
     */
    private boolean cacheServiceStarted;

    // Defaults
    private int accentColor = 0xdfffffff;

    // Background color of the toolbar
    private int toolbarColor;

    // Event queue receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null value means the receiver is currently registered with localBroadcastManager.
     * onStop unregisters each one and sets it back to null so that onStart registers a fresh one.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    // Click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * A single instance of each listener is shared. updatePlayPauseButtons swaps the click
     * listener on the buttons container between them, so tapping the container pauses while
     * playing and plays otherwise.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The play button uses the mode read from preferences in onStart. Context entry 14
            // forces PlayerType.STREAM instead.
            startPlayback(streamMode);

            // Send the analytics event
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24409");
        }
    }

    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * This receiver handles FileDownloader progress, cancellation and error broadcasts. Each
     * branch acts only when the FROM_URI extra is non-empty and equals the displayed track's url,
     * so broadcasts for other episodes, and any broadcast while no track is shown
     * (getCurrentFileUri returns ""), are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts are converted by
                    // TimeFormatter.toKilobytes into the int units the ProgressBar needs. The
                    // bar's max is set to the total and its progress to the amount received.
                    if (total > 0) {
                        final String status = TimeFormatter.formatProgressMessage(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        final int sProgress = TimeFormatter.toKilobytes(progress);
                        final int sTotal = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(sTotal);
                            downloadProgress.setProgress(sProgress);
                            // The bar stays visible only while progress is below the total. When
                            // the converted progress reaches the converted total, the bar is
                            // hidden even before any DOWNLOADED broadcast arrives.
                            if (sProgress < sTotal) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // If the size is unknown (total is zero or negative), only a "downloading
                        // N" message is shown and the progress bar is left as it was.
                        final String status = TimeFormatter.formatBytesMessage(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    
                    // Update download menu
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    // Update download menu
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    // A non-empty error text from the broadcast is preferred over the generic
                    // ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    // Update download menu
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Returns the url of the item at trackIndex. It returns "" when there is no playlist or no
     * item at that index, and callers treat "" as matching nothing.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.url;
            }
        }
        return "";
    }

    /**
     * This is the same test the receivers write inline: the uri must be non-null, non-empty and
     * equal to the displayed track's url.
     */
    private boolean isCurrentItem(final String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    private void setStatusMessage(final String status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label, so an idle or ready
     * track shows no status text. Every other CacheStatus shows its own label.
     */
    private void setStatus(final CacheStatus cacheStatus) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * This does nothing until the cache service is bound. cacheServiceConnection calls it again
     * for the displayed track once the binding completes.
     */
    private void updateStatusFor(final String fileUri) {
        if (audioCacheService != null) {
            final CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
            setStatus(cacheStatus);
        }
    }

    /**
     * blinkVisible flips on every run, so successive runs alternate the elapsed-time text between
     * visible and invisible. This is how a paused track is shown.
     */
    private boolean blinkVisible;
    private Runnable blinkUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * startBlink and stopBlink drive this timer. onDestroy stops it so the runnable no longer
     * touches currentTimeView after the screen is gone.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkUpdater);

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when currentTimeView has already been found. In that case the view
     * is forced back to VISIBLE so it cannot stay hidden after a blink cycle.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This keeps the seek bar and elapsed time in step with the live player. It reposts itself
     * every 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop. updateSeekBar starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // determine if this playlist is running?
                final boolean isCurrentlyRunning = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

                // update progress bar so they can see where they are
                if (isCurrentlyRunning) {
                    final int currentPosition = audioService.getCurrentPosition();
                    // Any position of zero or less is shown as the start, 0 at "0:00".
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // while the audio is playing, update again in a second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * When the binding completes, this decides which playlist wins. If the screen has none, it
     * adopts the service's playlist when that playlist belongs to this screen. If the screen has
     * one, it either takes the service's copy or pushes its own, depending on whether the service
     * is busy with something else.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // If the binder no longer holds the service, the callback returns without marking the
            // service as bound.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // The seek bar is refreshed first so it shows either the live position or the cached
            // one before the playlist reconciliation below.
            updateSeekBar();

            if (playlist != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                final int numTracks = newPlaylist != null ? newPlaylist.size() : 0;
                if (numTracks != 0) {
                    // Is this the same playlist?
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // If this is the same playlist, update playlist with new copy
                        playlist = newPlaylist;
                    } else {
                        // If this is not the same playlist, only override the service playlist if the service playlist
                        // is not currently preparing, playing or paused
                        if (newPlaylist.playbackState != PlaybackState.Preparing && newPlaylist.playbackState != PlaybackState.Playing && newPlaylist.playbackState != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // No current playlist set in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // If the displayed track is the playlist's current one and the service is paused
                // on that same track, the elapsed time starts blinking to match the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Get current playlist from the audio service
                final Playlist currentPlaylist = audioService.getPlaylist();
                // The service playlist is adopted only if it is non-empty, its player type is 2,
                // and either its activityClassName equals this class's name or this class's name
                // contains its activityClassSuffix. The screen then shows that playlist's current
                // track.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String activityClassName = Podcast24409_Episode.this.getClass().getName();
                    if (activityClassName.equals(currentPlaylist.activityClassName)
                            || activityClassName.contains(currentPlaylist.activityClassSuffix)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing audioService makes every later call site take its "service not bound"
            // branch.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service binds, this selects the cache files and then fills in what depended
     * on the cache: the status line, the saved seek position and the download menu.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // "audio_cache.dat" is switched to first and "Podcast24409_cache.dat" is merged
                // into it afterwards. onStart repeats the same two calls in the same order when
                // the service is already bound.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24409_cache.dat");

                // Make sure we switch to the correct state if necessary
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.url);

                        // If this track is not the one in the service, reload seek position from cache
                        if (audioService == null
                                || (!playlist.isSamePlaylist(audioService.getPlaylist())
                                    || audioService.lastTrackIndex != trackIndex)) {
                            updateSeekFromCache(item.url);
                        }
                    }

                    // Update download menu
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * This receiver follows AudioCacheService results for the displayed track only. It updates the
     * status line, the download progress and the download/cancel/delete menu items, and writes
     * DOWNLOADED back to the cache when a file finishes or was already cached.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // For LOADED, only the two cache files this screen uses ("audio_cache.dat" and
                // "Podcast24409_cache.dat") cause a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24409_cache.dat"))) {
                    // Update download menu
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Update download menu
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Stop progress bar
                    hideDownloadProgress();

                    // Update download menu
                    updateDownloadMenu();

                    // Update status to downloaded
                    setStatus(CacheStatus.DOWNLOADED);

                    // Set in cache status, with position if known
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "position unknown". A real position is saved together with the
                        // status only while the service's playlist and lastTrackIndex match the
                        // displayed track; otherwise only the status is set, which keeps any saved
                        // position.
                        int position = -1;
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Show status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Reset status after a few seconds
                    if (handler != null) {
                        // After 4500 ms the "deleted" text is replaced by PLAYING or PAUSED taken
                        // from the service, or else by the cache's status for whatever track is
                        // displayed at that moment, and the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    // Show toast
                    Toast.makeText(Podcast24409_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatus(CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheStatus.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
                    final String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant,
                        // because valueOf throws IllegalArgumentException for any other string.
                        final CacheStatus cacheStatus = CacheStatus.valueOf(status);
                        setStatus(cacheStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * This receiver mirrors player events onto the controls. STATE_CHANGED updates the buttons,
     * seek bar, blink and status. POSITION_CHANGED moves the bar and stores the position.
     * TRACK_CHANGED follows the player to a new track. ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // Only a state change for player type 2 is applied, and only when the playlist's
                // current index is the displayed track and the broadcast's item is that same
                // track. Any other change takes the reset branch further down.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {
                    final PlaybackState playbackState = PlaybackState.valueOf(state);
                    final boolean playing = playbackState == PlaybackState.Playing;
                    updatePlayPauseButtons(playing);

                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        // Stop blinking time
                        stopBlink();
                        // During playback the cache status wins if it is known. For example, a
                        // cached file keeps DOWNLOADED. Only NONE falls back to PLAYING.
                        final CacheStatus cacheStatus = getCacheStateOr(getCurrentFileUri(), CacheStatus.PLAYING);
                        setStatus(cacheStatus);
                    } else if (playbackState == PlaybackState.Paused) {
                        // Start blinking time
                        startBlink();
                        final CacheStatus cacheStatus = CacheStatus.PAUSED;
                        setStatus(cacheStatus);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        // Stop blinking time
                        stopBlink();
                        final CacheStatus cacheStatus = getCacheStateOr(getCurrentFileUri(), CacheStatus.STOPPED);
                        setStatus(cacheStatus);
                    } else if (playbackState == PlaybackState.Preparing) {
                        // Stop blinking time
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isDownloadable()) {
                                    // Don't overwrite status if the item is already in the cache
                                    if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.url)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The go-to-track menu item is re-evaluated only when playback actually
                    // starts.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change that belongs to another player type or track resets this
                    // screen's bar and buttons to stopped, so it never shows someone else's
                    // progress as its own.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    // Stop blinking time
                    stopBlink();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                // The position is applied only when the FILE extra is the displayed track's url.
                // It also becomes that file's saved progress in the cache, so reopening the
                // episode resumes from there.
                if (isCurrentItem(fileName)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Ignore this intent
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(intentAction)) {
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // The screen follows the player to its new track only when the service runs this
                // same playlist and the index really changed. A missing extra gives -1, which
                // makes showTrack find no item and do nothing.
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(intentAction)) {
                // The error status is shown only while the service is bound, whatever track the
                // error concerns.
                if (audioService != null) {
                    setStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * The SeekBar is looked up once and cached in seekBar. Callers then use the field directly
     * after a non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Unlike the other getters, this always looks the SeekBar up again. It then takes one of two
     * paths: the live duration and position when the service is active on the displayed track, or
     * the position saved in the cache otherwise. Finally it installs the drag listener and sets
     * the play/pause buttons. Without a bound service only the lookup happens.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                // determine if this playlist is running?
                final boolean isCurrentlyRunning = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;

                if (audioService.isActive() && isCurrentlyRunning) {
                    seekBar.setMax(audioService.getDuration());
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                    // if the audio is playing then update it again in a second
                    if (audioService.isPlaying()) {
                        // This starts the once-a-second progressUpdater loop, but only while audio
                        // is actually playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // When the displayed track is not the active one, the bar shows the cached
                    // resume point. If there is no cache service or no item, the bar is set back
                    // to 0 without changing the time text.
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && item != null) {
                        final int cachedPosition = audioCacheService.getSavedPosition(item.url);
                        if (cachedPosition > 0) {
                            // The max is raised so the progress is not clamped. For example, a bar
                            // with max 0 and a saved position of 30000 first gets max 30000 and
                            // then progress 30000.
                            if (seekBar.getMax() < cachedPosition) { seekBar.setMax(cachedPosition); }
                            seekBar.setProgress(cachedPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // Register a listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                final boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
                                if (playing) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                        // ignore
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // ignore
                    }
                });

                // The pause button is shown only when the service is playing and is on this exact
                // track.
                updatePlayPauseButtons(audioService.isPlaying() && isCurrentlyRunning);
            }
        }
    }

    /**
     * This is true for a paused player as well. It only checks that the service holds this
     * playlist and that its lastTrackIndex equals the displayed index, so callers add isPlaying or
     * isPaused where they need it.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * This compares the playlist's own current index, not the service's, with the displayed track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isDownloading(final String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Without a bound cache service, these status helpers answer false, so the download-related
     * menu items stay hidden.
     */
    private boolean isQueuedOrDownloading(final String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * True for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. NONE, ERROR and
     * CANCELLED therefore allow a new download.
     */
    private boolean isDownloadable(final String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus != CacheStatus.QUEUED
                && cacheStatus != CacheStatus.DOWNLOADING
                && cacheStatus != CacheStatus.DOWNLOADED
                && cacheStatus != CacheStatus.PLAYING;
    }

    /**
     * Returns the cache's status unless it is NONE or the service is unbound. For example, (uri,
     * STOPPED) gives STOPPED for an unknown file and DOWNLOADED for a cached one.
     */
    private CacheStatus getCacheStateOr(final String fileUri, final CacheStatus defaultState) {
        CacheStatus state = CacheStatus.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(fileUri);
        }
        return state != CacheStatus.NONE ? state : defaultState;
    }

    private CacheStatus getCacheState(final String fileUri) {
        CacheStatus state = CacheStatus.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(fileUri);
        }
        return state;
    }

    /**
     * Redraws the whole screen for the track at newTrackIndex. If there is no playlist or no item
     * at that index, nothing changes, not even trackIndex. Otherwise it fills in the metadata,
     * then the status, progress bar, seek position and duration, then the menu items. It ends by
     * syncing with the player's live state.
     */
    private void showTrack(final int newTrackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                // Store the new track index
                trackIndex = newTrackIndex;
                // Extract metadata
                final String title = item.title;
                final String description = item.description;
                final String pubDate = item.publishedDate;
                // The position text is one-based. For example, index 2 in a playlist of 10 gives
                // x_of_y with 3 and 10.
                final String trackProgress = trackIndex != -1 && playlist != null ? getString(R.string.x_of_y, trackIndex + 1, playlist.size()) : null;
                String dateText = "";
                // Parse out the date
                if (pubDate != null && pubDate.length() > 0) {
                    // A date that DateParser understands is shown relative to now with abbreviated
                    // units. A date it cannot parse is shown as the raw string, and an empty date
                    // hides the date view.
                    final Date parsedDate = DateParser.parse(pubDate);
                    final Date now = new Date();
                    if (parsedDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = pubDate;
                    }
                }

                final TextView titleTv = (TextView) findViewById(R.id.title_text);
                if (titleTv != null) {
                    titleTv.setText(title);
                }

                final TextView trackTv = (TextView) findViewById(R.id.track_text);
                if (trackProgress != null) {
                    if (trackTv != null) {
                        trackTv.setText(trackProgress);
                        trackTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTv != null) {
                        trackTv.setVisibility(View.GONE);
                    }
                }

                final TextView dateTv = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTv != null) {
                        dateTv.setText(dateText);
                        dateTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTv != null) {
                        dateTv.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionTv = (TextView) findViewById(R.id.description_text);
                if (descriptionTv != null) {
                    // A null description shows the no_description text instead of leaving the
                    // previous episode's description in place.
                    descriptionTv.setText(description != null ? description : getString(R.string.no_description));
                }

                String artistInfo = "";
                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistInfoTv = (TextView) findViewById(R.id.artist_text);
                if (artistInfo.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistInfoTv != null) {
                        artistInfoTv.setText(artistInfo);
                        artistInfoTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistInfoTv != null) {
                        artistInfoTv.setVisibility(View.GONE);
                    }
                }

                // Make sure the right status for this item is shown while loading
                updateStatusFor(item.url);

                final CacheStatus cacheState = getCacheState(item.url);
                // The download bar stays visible only if this track is still downloading. The
                // FileDownloader PROGRESS broadcasts keep updating it.
                if (cacheState != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved position is applied before the duration. The duration then sets the
                // max to item.duration * 1000 (90 gives 90000), and that replaces any max the
                // saved position had raised.
                updateSeekFromCache(item.url);

                final String totalTime = item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : null;
                if (totalTime != null) {
                    setTotalTimeText(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateDownloadMenu();

                // This runs last, so a live player state overrides the cached status and seek
                // position set above.
                syncWithService();

                // Send the analytics event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast ("
                        + AppUtils.getPodcastTitle(this, analyticsId)
                        + ")", "Show Track", title);
            }
        }
    }

    /**
     * Brings the buttons, seek bar, blink and status in line with the service's current state. The
     * cases match the STATE_CHANGED branches of AudioServiceReceiver, but the state is read
     * directly from the bound service. Without a binding nothing changes.
     */
    private void syncWithService() {
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            final PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                // Switch back to using real seek position
                updateSeekBar();
                // Stop blinking time
                stopBlink();
                final CacheStatus cacheStatus = getCacheStateOr(getCurrentFileUri(), CacheStatus.PLAYING);
                setStatus(cacheStatus);
            } else if (state == PlaybackState.Paused) {
                // Start blinking time
                startBlink();
                final CacheStatus cacheStatus = CacheStatus.PAUSED;
                setStatus(cacheStatus);
            } else if (state == PlaybackState.Stopped) {
                // Reset the seek position
                resetSeekBar();
                // Stop blinking time
                stopBlink();
                final CacheStatus cacheStatus = getCacheStateOr(getCurrentFileUri(), CacheStatus.STOPPED);
                setStatus(cacheStatus);
            } else if (state == PlaybackState.Preparing) {
                // Stop blinking time
                stopBlink();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable()) {
                            // Don't overwrite status if the item is already in the cache
                            if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.url)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the displayed track according to where it lives. Live streams, local assets and local
     * files are played directly. Cached downloadable files are played from the cache. Uncached
     * files are either streamed or downloaded with auto-play, depending on playerType.
     */
    private void startPlayback(final PlayerType playerType) {
        // Make sure there is a playlist set up and valid for the track about to be played
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The bound service receives this playlist, player type 2 and caching enabled before
            // the PLAY intent is sent. The TRACK_INDEX in the intent then refers to this same
            // list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // If this is a resource, just play it
                if (item.isLiveStream() || item.isLocalAsset() || item.isLocalFile()) {
                    final Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

                    // Set player type
                    serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

                    // Set seek time based on current position
                    int seekTo = getSeekProgress();
                    serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekTo);
                    }

                    setStatus(CacheStatus.PLAYING);

                    startAudioService(serviceIntent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    // Check if track is in cache
                    if (audioCacheService != null) {
                        // A file that is already in the cache plays immediately whatever the
                        // chosen mode. Its resume point is overwritten with the seek bar's
                        // position.
                        if (audioCacheService.hasCachedFile(item.url)) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

                            // Set player type
                            serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

                            // Set seek time based on current position
                            int seekTo = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);

                            // Overwrite previous position
                            audioCacheService.setProgress(item.url, seekTo);

                            // STREAMING is shown only when the service is already prepared on this
                            // same item; otherwise the status is PLAYING.
                            setStatus(audioService != null
                                  && isCurrentItem(audioService.getCurrentItem().url)
                                  && audioService.isPrepared()
                                  ? CacheStatus.STREAMING
                                  : CacheStatus.PLAYING);

                            startAudioService(serviceIntent);

                        } else {
                            // Handle user-specified switch to the desired action
                            if (playerType == PlayerType.STREAM) {
                                final Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

                                // Set player type
                                serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

                                // Set seek time based on current position
                                int seekTo = getSeekProgress();
                                serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);

                                // Overwrite previous position
                                audioCacheService.setProgress(item.url, seekTo);

                                // The labels here are the other way round from the cached branch:
                                // PLAYING when the service has completed this same item, STREAMING
                                // otherwise.
                                setStatus(audioService != null
                                          && isCurrentItem(audioService.getCurrentItem().url)
                                          && audioService.isCompleted()
                                          ? CacheStatus.PLAYING
                                          : CacheStatus.STREAMING);

                                startAudioService(serviceIntent);

                            } else {
                                // Download and play - check if this is a downloadable item
                                if (isDownloadable(item.url)) {
                                    // Start downloading the file
                                    final String fileUri = item.url;
                                    if (fileUri != null && fileUri.length() > 0) {
                                        // The resume point is saved before the download starts, so
                                        // the later auto-play can begin from it. download is
                                        // called with true here, while the plain download actions
                                        // pass false.
                                        final boolean externalReady = StorageUtils.isExternalStorageWritable();
                                        if (externalReady) {
                                            audioCacheService.setProgress(item.url, getSeekProgress());
                                            if (!audioCacheService.download(fileUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // Show error if storage is not available
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Show error if the cache is not available
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. The container's click
     * listener is switched to match, so a tap on it does the opposite of the current state.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The go-to-track item is shown when the service plays this playlist but the playlist's
     * current track is not the displayed one. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoItem() {
        if (goToTrackItem != null) {
            final boolean oldVisibility = goToTrackItem.isVisible();
            final boolean newVisibility = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (oldVisibility != newVisibility) {
                goToTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Adding is skipped if an item with the same id already exists, so the context menu never gets
     * duplicate entries for one action.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int menuItemTitleId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, menuItemTitleId);
        }
    }

    /**
     * Sets the download, cancel and delete items from the cache state of the displayed track.
     * Without a cache service or a playlist, all three are hidden. The menu is invalidated once at
     * the end, and only if at least one visibility changed.
     */
    private void updateDownloadMenu() {
        boolean needRefresh = false;
        if (audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            boolean downloadable = false;
            final AudioItem item = playlist.getItem(trackIndex);
            // An item counts as downloadable only if the track is downloadable and not already
            // cached. Download and cancel both require this; delete requires the opposite.
            if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileUri)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                final boolean oldVisibility = downloadItem.isVisible();
                final boolean newVisibility = downloadable && isDownloadable(fileUri);
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    needRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean oldVisibility = cancelDownloadItem.isVisible();
                final boolean newVisibility = downloadable && isDownloading(fileUri);
                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    needRefresh = true;
                }
            }

            if (deleteItem != null) {
                final boolean oldVisibility = deleteItem.isVisible();
                // Delete is offered only for a downloadable track whose file is already in the
                // cache.
                final boolean newVisibility = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileUri());
                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needRefresh = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needRefresh = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needRefresh = true;
                }
            }
        }

        if (needRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The download progress bar is looked up lazily and then hidden. Callers use this when a
     * download ends, fails, or belongs to another track.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar's progress is the resume position for startPlayback and downloads. It falls
     * back to 0 when the bar cannot be found.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Only a positive saved position is applied. A position of zero or less leaves the bar and
     * time text as they were.
     */
    private void updateSeekFromCache(String fileUri) {
        if (audioCacheService != null) {
            final int testPosition = audioCacheService.getSavedPosition(fileUri);
            if (testPosition > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < testPosition) { seekBar.setMax(testPosition); }
                seekBar.setProgress(testPosition);
                setCurrentTimeText(TimeFormatter.formatTime(testPosition));
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pausing applies only when the service is on the displayed track. PAUSED is written
            // to the cache before the PAUSE intent is sent.
            final boolean isCurrentlyRunning = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
            if (isCurrentlyRunning) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                }
                
                startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only view setup happens here. The playlist is loaded in onStart, so track display is
        // deferred until then unless a playlist is already present.
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Podcast24409_activity_title);

        // Inflate the episode controls
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The music_controls stub is filled with episode_controls. With NO_ID the inflated
            // layout keeps its own id, and the stub is hidden if inflation returns nothing.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            // Inflate
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                // Set the viewstub to not visible
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up button click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or their container opens the context
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Look up the analytics id if none is set
        if (analyticsId == -1) {
            // The id is looked up by the podcast's class key and is used only for analytics
            // titles.
            analyticsId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24409");
        }

        if (savedInstanceState != null) {
            // A restored index is kept even when it cannot be shown yet, because onStart calls
            // showTrack with it once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Handle the intent that started the activity
            final Intent launchIntent = getIntent();
            if (launchIntent != null) {
                final int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);

                // The launch intent's TRACK_INDEX is shown with the playlist currently held by
                // Podcast24409_PlaylistManager.
                playlist = Podcast24409_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Load the content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout. onDelayedAdLoad repeats this call later.
        AdLoader.loadAd(this, contentAdLayout);

		// Make sure to refer to the correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Passing -1 makes the accent colour come from the theme until onToolbarSwatchReady
        // supplies real colours.
        applyToolbarColor(-1);     
	}

    @Override
    protected void onToolbarSwatchReady(final int background, final int foreground) {
        // -1 means there is no background colour. Otherwise the controls and the episode header
        // get the toolbar's background colour.
        if (background != -1) {
            toolbarColor = background;
            final LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episode_header = (LinearLayout) findViewById(R.id.episode_header);
            if (episode_header != null) {
                episode_header.setBackgroundColor(toolbarColor);
            }
        }

        // Use the foreground color for the other items
        applyToolbarColor(foreground);
    }

    /**
     * A foreground of -1 falls back to a contrast colour derived from the theme's toolbar_theme
     * attribute. If that attribute resolves to 0, the previous accentColor is kept. The chosen
     * colour then tints the icons and texts that sit on the toolbar-coloured background.
     */
    private void applyToolbarColor(final int foreground) {
        if (foreground != -1) {
            accentColor = foreground;
        } else {
            final int accent = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (accent != 0) {
                accentColor = ThemeUtils.toContrastColor(
                    ThemeUtils.resolveThemeColor(this, accent)
                );
            }
        }

        ImageView i = (ImageView)findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView)findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView)findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView)findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView)findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // These class names are the activities that count as logical parents for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is delegated to the shared static ParentChecker with
        // the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24409_activity_title);
	}

    /**
     * The order matters here. First the playlist is loaded and a track shown, then the play mode
     * is read. Next the audio service is bound and the cache service started and bound. After that
     * the three receivers are registered, and finally the seek bar is refreshed with whatever is
     * already available.
     */
    @Override
	public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24409_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track that was already displayed, or restored from saved state, is shown again
            // after a stop. Only a screen without one falls back to the launch intent.
            if (trackIndex != -1) {
                final int newTrackIndex = trackIndex;
                showTrack(newTrackIndex);
            } else {
                // Handle the intent that started the activity
                final Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    final int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Add audio service control
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);

            // Set player type
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            // The bind intent carries the START action and player type 2. Binding does not start
            // the service itself.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

		// If we're not currently bound to the cache service, and it is not starting, start it
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            final Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start it
            startService(intent);
            // Bind to it
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        // Otherwise switch to the podcast cache file
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24409_cache.dat");
        }

        // Each receiver is created and registered only if none exists. onStop sets the fields back
        // to null, so every visible period has exactly one registration per receiver.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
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

        if (fileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // At this point the services are usually not connected yet. The connection callbacks call
        // updateSeekBar again once they are.
        updateSeekBar();
	}

    @Override
    public void onStop() {
        super.onStop();

        // Save the cache state
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding clears both flags and the references, so the next onStart binds again and all
        // service calls take their unbound branches in between.
        if (audioServiceBound) {
            // Unbind from service
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These cached views are dropped, so the next lookup finds the current layout's views.
        statusView = null;
        seekBar = null;
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the displayed track
        savedInstanceState.putInt("Track", trackIndex);

        super.onSaveInstanceState(savedInstanceState);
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
    public void onPause() {
        super.onPause();
	}

    @Override
    public void onDestroy() {
        // The blink timer is stopped before teardown so the blink runnable does not keep toggling
        // the time view.
        blinkTimer.stop();
        super.onDestroy();
	}

    /**
	 * Called whenever the activity receives a new intent
	 */
    @Override
	public void onNewIntent(final Intent intent) {
        // The new intent replaces the stored one. The playlist is refreshed from the manager only
        // when it returns one, and a TRACK_INDEX of -1 keeps the current track.
        if (intent != null) {
            setIntent(intent);

            final Playlist newPlaylist = Podcast24409_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The entries offered depend on the cache and the player. Download, cancel and stream
        // appear for an uncached downloadable track; play, pause and stop appear otherwise. Rewind
        // and delete are added in both cases. Without a cache service or playlist, only the header
        // is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                // The first branch covers a downloadable track that is not yet cached. Pause and
                // stop are offered there only while the service is on this track.
                if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileUri())) {
                    if (canDownload && isDownloadable(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Check if stream option should be shown
                    final CacheStatus cacheStatus = getCacheState(getCurrentFileUri());
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    final boolean canStream = audioCacheService != null && cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED;
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // For a cached or non-downloadable track, play is offered whenever this track
                    // is not actively playing. Pause and stop also need the bound service to be on
                    // it.
                    if (audioService == null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears only when the seek bar is past 0. Delete appears only when the
                // file is in the cache.
                final boolean canRewind = seekBar != null && seekBar.getProgress() > 0;
                if (canRewind) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                final boolean showDelete = audioCacheService.hasCachedFile(getCurrentFileUri());
                if (showDelete) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The ids match those added in onCreateContextMenu. 11 is download and play, 12 download,
        // 13 cancel, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind and 19
        // delete.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets a fresh request code, so its
                        // PendingIntent does not collide with earlier ones. The cache service
                        // fires it to start playing the track once the download is done.
                        final int pendingIntentRequestCode= RequestCodes.next();

                        final PendingIntent playItemIntent = Podcast24409.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentRequestCode);

                        if (audioCacheService != null) {
                            // Go ahead and start download
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, playItemIntent);
                        } else {
                            // Without a binding, the same download-and-play request is sent as a
                            // DOWNLOAD intent carrying the AUTOPLAY extras.
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playItemIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24409");
                    }
                }

                return true;

            case 12:
                if (audioCacheService != null) {
                    // Go ahead and start download
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case 13:
                // Cancelling is possible only through the bound service. Without a binding the
                // entry is consumed and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;

            case 14:
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24409");

                return true;

            case 15:
                startPlayback(streamMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24409");

                return true;

            case 16:
                // Pausing is requested only while the service is on the displayed track.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }

                return true;

            case 17:
                // Stopping needs the service to be on this playlist; the STOP intent then goes to
                // the service.
                if (isPlayingThisPlaylist()) {
                    // Send request to stop
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    // Start the service
                    startService(intent);
                }

                return true;

            case 18:
                // The service seeks to 0, and the saved progress of the playlist's current item is
                // cleared. The seek bar is reset only when the displayed track is the one playing.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    // With the service bound, it deletes directly. Otherwise a DELETE intent is
                    // sent, and the result comes back as the DELETED broadcast.
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);

        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are captured here for updateGotoItem and updateDownloadMenu, which change
        // their visibility later without re-inflating the menu.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is pinned to the action bar with its share icon.
        // When it is disabled the item is removed from the menu.
        if (shareEnabled) {
            // Get the share item
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) {
                // Put it in the action bar
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is shown when the service holds this playlist and the playlist's current
        // index is set (not -1) and differs from the displayed one.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isPlaying && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Here cancel uses the queued-or-downloading test, while updateDownloadMenu uses
        // downloading only. Whichever ran last decides the visible state.
        if (canDownload && audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            boolean downloadable = false;
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileUri)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // Call super
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        final int itemId = item.getItemId();
		switch (itemId) {

            case R.id.share:
                // The share text has the form title, then the available artist, album and date in
                // parentheses, then a space and the url. For example, title "Ep" with album "Show"
                // and nothing else gives "Ep (Show) " followed by the url. A date that cannot be
                // parsed is left out.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    String text = "";
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String pubDate = audioItem.publishedDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title = title + ")";
                        }

                        title = title + " ";
                        text = title + audioItem.url;
                    }
                    // With a playlist loaded, the built text replaces the activity title. It stays
                    // "" when the displayed index has no item.
                    shareText = text;
                }
                // create the send intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                // set the type
                shareIntent.setType("text/plain");

                // build the body of the message to be shared
                String msg = getString(R.string.listening_to, shareText);

                // add the message
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                return true;

            case R.id.rewind:
                // This works like context entry 18. The seek bar is reset only when the displayed
                // track is the one playing.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    // Send request to stop
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    // Start the service
                    startService(intent);
                }

                return true;

            case R.id.download:
                // This matches context entry 12. It downloads without auto-play, through the bound
                // service or through a DOWNLOAD intent.
                if (audioCacheService != null) {
                    // Go ahead and start download
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Go-to-track jumps to the playlist's current index. With no current track, or
                    // no playlist, it shows a toast instead.
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);

                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.preferences:
                // We're using a preference activity, call it
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

    /**
     * The elapsed-time view is looked up lazily. The blink runnable and stopBlink act on the same
     * cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView. setText(text);
        }
    }


    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded into the same layout again when the base class reports a
        // delayed ad load.
        super.onDelayedAdLoad();

        // Load the content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * The intent is sent as a started-service command first. If the service is not bound, it is
     * also bound with the same intent, and onServiceConnected then refreshes the seek bar. If it
     * is already bound, the seek bar is refreshed right away.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
}
