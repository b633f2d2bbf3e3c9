/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. Playback runs in a bound audio service. A bound cache service keeps each URL's
 * status, saved position and downloaded copy. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it. The receivers and the connection
 * callbacks write into the status text, the seek bar, the play/pause buttons and the option-menu
 * items. showTrack is the central refresh: it sets trackIndex, fills the header, then pulls cache
 * status, saved position and live playback state, and per-track broadcasts are dropped unless
 * their URL matches getCurrentUri.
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

import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Several parts share these fields: the two service connections, the receivers, the click
 * listeners and the lifecycle callbacks. audioService and audioCacheService stay null until their
 * connection callbacks run, and they are null again after onStop, so most code tests them before
 * use.
 */
public class Podcast24398_Episode extends MivorioActivity {

    // Set to false to disable file downloading:
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable is
     * its only caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays at -1 until onCreate looks the id up through AppUtils. showTrack uses it to build the
     * analytics category for each track shown.
     */
    int podcastId = -1;
    /**
     * Comes from Podcast24398_PlaylistManager. When onServiceConnected finds that the service
     * holds the same playlist, this field is replaced by the service's own instance, so
     * getCurrentIndex then reflects the service's position.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only showTrack (after it validates the index) and onCreate (from
     * the saved bundle) assign it, and getCurrentUri reads it to pick the active URL.
     */
    private int trackIndex = -1;
    /**
     * The button fields, text fields and seekBar are found lazily with findViewById the first time
     * a helper needs them. onStop clears statusText and seekBar so they are looked up again on the
     * next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * All four menu items stay null until onCreateOptionsMenu runs, so every visibility update
     * checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created in onCreate. It registers and unregisters the three receivers below, which are
     * non-null exactly while registered, from onStart until onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped by the blinkTimer runnable on each tick to alternate the current-time text between
     * visible and invisible.
     */
    private boolean blinkOn;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Reloaded from PodcastPreferences on every onStart. In startPlayback, STREAM plays an
     * uncached downloadable track over the network; any other mode downloads it first.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * audioServiceBound becomes true only after onServiceConnected gets a live service.
     * audioServiceConnecting is set before bindService so onStart does not issue a second bind
     * while one is pending.
     */
    private boolean audioServiceBound;
    private boolean audioServiceConnecting;
    private AudioCacheService audioCacheService;
    /**
     * Holds the last toolbar swatch background that onToolbarSwatchReady applied to the controls
     * and header.
     */
    private int toolbarColor = 0;
    /**
     * cacheServiceStarted stops onStart from starting and binding the cache service again before
     * the first bind completes. onStop resets both flags so the next start rebinds.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private ProgressBar downloadProgress;
    /**
     * Created with the activity and used only to restore the status line some time after a cached
     * file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Used when applyIconColor is asked for the theme colour but the theme has no toolbar theme
     * attribute.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Caches the view after the first lookup. updateSeekBar and resetSeekBar also write this
     * field, and onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache status takes priority over the playback default unless it is NONE or no cache
     * service is bound. Example: during Playing with the cache reporting DOWNLOADED, the label
     * shows DOWNLOADED; with status NONE or no service, it shows PLAYING.
     */
    private CacheStatus statusOrDefault(String fileName, CacheStatus defaultStatus) {
        final CacheStatus s = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
        return s != CacheStatus.NONE ? s : defaultStatus;
    }

    /**
     * A value of -1 means: derive a contrasting colour from the toolbar theme's primary colour. If
     * that theme attribute resolves to 0, the previous iconColor is kept. The chosen colour then
     * tints the play/pause images with SRC_IN and recolours five text views.
     */
    private void applyIconColor(int color) {
        // -1 is also the int value of opaque white (0xFFFFFFFF). So a caller passing opaque white
        // gets the theme-derived colour instead.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.resolveThemeColor(this, toolbarTheme);
                iconColor = ThemeUtils.toContrastColor(primaryColor);
            }
        }
        else iconColor = color;
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(iconColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(iconColor);
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) totalText.setTextColor(iconColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(iconColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(iconColor);
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. Full state handling happens only
     * when the broadcast concerns this playlist's current track and that track is the one on
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED carries the state name, player type and current item. All three must
            // agree with this screen before the buttons and status text follow the service.
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // 2 is the player type this screen writes into the service and into every PLAY and
                // START intent it sends. Broadcasts from another player type, another track or
                // another item fall to the else branch, which shows the play button.
                if (playerType == 2 && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant. A
                    // missing or unknown name makes Enum.valueOf throw.
                    AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state);
                    setPlaybackControls(st == AudioService.PlaybackState.Playing);
                    CacheStatus status;
                    if (st == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        status = statusOrDefault(getCurrentUri(), CacheStatus.PLAYING);
                    }
                    else if (st == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        status = CacheStatus.PAUSED;
                    }
                    else if (st == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        status = statusOrDefault(getCurrentUri(), CacheStatus.STOPPED);
                    }
                    else if (st == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null ||
                                    !audioCacheService.hasCachedFile(item.url))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    else return;
                    showStatus(status);
                    // Reached only when the service's current index equals trackIndex, so this
                    // call hides the go-to-current-track item if it was visible.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // The service is busy with some other player or track, so this screen shows
                    // itself as idle: progress at zero and the play button visible.
                    resetSeekBar();
                    setPlaybackControls(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when they carry this track's URL. They are
                // also copied into the cache service so the position survives leaving the screen.
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored on this screen.
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this playlist.
                // Broadcasts that repeat the current index are ignored to avoid a needless
                // refresh.
                if (newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound; after onStop the screen
                // ignores them.
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache-service events. Each per-file branch acts only when the event's FROM_URI or
     * FILE equals the displayed track's URL, and it refreshes the status text and the
     * download-related menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // These are the two cache data names that the cache connection and onStart pass to
                // switchToFile and mergeCacheFile. A load of either one refreshes the menu items.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast24398_cache.dat"))) {
                    updateDownloadOptions();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                // A non-empty check comes before the comparison because getCurrentUri returns an
                // empty string when no track is shown.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadOptions();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadOptions();
                    showStatus(CacheStatus.DOWNLOADED);
                    // isTrackPlaying tests only that the service holds this playlist with this
                    // track as lastTrackIndex. A paused track therefore also has its live position
                    // stored.
                    if (audioCacheService != null && playlist != null) {
                        // When the service is not bound on this track, the position is -1 and only the
                        // status is stored. This leaves any saved position untouched.
                        final int position = isTrackPlaying() ? audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The "deleted" message replaces the status at once. The delayed runnable
                    // below puts back a real status after 4500 ms, which is 4.5 seconds.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable reads the service fields when it runs, not when it is
                        // posted. If onStop has cleared both services by then, it skips the status
                        // and only hides the download items through updateDownloadOptions.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Live playback state wins: PLAYING or PAUSED from the service.
                                // Otherwise the cached status for this URL is shown.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) showStatus(CacheStatus.PLAYING);
                                    else if (audioService.isPaused()) showStatus(CacheStatus.PAUSED);
                                    else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadOptions();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24398_Episode.this, context.getString(
                            R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatus(CacheStatus.CANCELLED);
                    updateDownloadOptions();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    // A non-empty error text from the service is shown inside the error_message
                    // format. Otherwise the generic ERROR label is used.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else showStatus(CacheStatus.ERROR);
                    updateDownloadOptions();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String s = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (s != null) {
                        // STATUS must be a CacheStatus constant name, or valueOf throws. A null
                        // extra is skipped.
                        CacheStatus status = CacheStatus.valueOf(s);
                        showStatus(status);
                        updateDownloadOptions();
                    }
                }
            }
        }
    }

    /**
     * Shows byte-level download progress for the displayed track and clears the progress bar when
     * a download ends in cancellation or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // TOTAL_BYTES defaults to 0 when the extra is missing. A size of 0 or less
                    // counts as unknown and takes the else branch: a text-only message with no
                    // progress bar change.
                    if (totalBytes > 0) {
                        String formatted = TimeFormatter.formatProgressMessage(context,
                                progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(formatted);
                        // ProgressBar takes int, so both byte counts go through toKilobytes first.
                        // The bar hides itself once progress reaches the total.
                        int progressInt = TimeFormatter.toKilobytes(progressBytes);
                        int totalInt = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // The max is set before the progress so the new progress is not
                            // limited by a smaller max left from a previous download.
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String formatted = TimeFormatter.formatBytesMessage(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(formatted);
                    }
                    // Called on each progress tick. It invalidates the options menu only when an
                    // item's visibility actually changes.
                    updateDownloadOptions();
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUri())) {
                    showStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadOptions();
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else showStatus(CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateDownloadOptions();
                }
            }
        }
    }

    /**
     * startService lets playback outlive the binding that onStop removes. If the service is
     * already bound, onServiceConnected will not run again, so the seek bar is refreshed right
     * here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceConnecting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else updateSeekBar();
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly. A downloadable
     * non-live track plays its cached copy if present, else streams in STREAM mode, else is queued
     * for download-then-play. Live or non-downloadable tracks stream with no seek offset. A bound
     * service first gets this playlist with auto-advance on.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoAdvance(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) return;
            // The seek bar position (in milliseconds, since showTrack sets the max to duration ×
            // 1000) becomes SEEK_TO, so playback resumes where the bar shows.
            if (item.isLocalFile() || item.isLocalAsset()) {
                // Local files are played directly.
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                int position = getSeekProgress();
                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, position);
                }
                showStatus(CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else if (!item.isLiveStream() && item.isDownloadable()) {
                // Without a bound cache service, cached-copy checks and downloads cannot be
                // decided, so only a toast is shown and nothing plays.
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
                else if (audioCacheService.hasCachedFile(item.url)) {
                    // Play the downloaded copy.
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int position = getSeekProgress();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.url, position);
                    // Shows STREAMING only if the service is already on this URL and reports
                    // streaming; otherwise PLAYING, since the cached copy will be used.
                    showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                            && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if (mode == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int position = getSeekProgress();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.url, position);
                    // The reverse of the cached case: PLAYING only when the service is on this URL
                    // and playing from cache, otherwise STREAMING.
                    showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                            && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                    startAudioService(intent);
                }
                else if (canStartDownload(item.url)) {
                    // Download first, then play.
                    String fileName = item.url;
                    if (fileName != null && fileName.length() > 0) {
                        // The seek position is saved before the download starts so playback after
                        // the download can begin there.
                        if (StorageUtils.isExternalStorageReadable()) {
                            audioCacheService.setProgress(item.url, getSeekProgress());
                            // Passes true where the plain download actions pass false, matching
                            // the download-then-play intent of this branch. A false return means
                            // the download could not be started.
                            if (!audioCacheService.download(fileName, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // Live or non-downloadable items are sent without SEEK_TO, so the service chooses
                // the start position.
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                showStatus(CacheStatus.STREAMING);
                startAudioService(intent);
            }
        }
    }

    /**
     * Shared by the play button and by the buttons container while idle. Each tap starts playback
     * in the preferred mode and records a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playbackMode);
            // Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24398");
        }
    }

    /**
     * Skips ids already in the menu, so a context menu rebuilt with the same ids gets no
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) menu.add(0, id, 0, stringId);
    }

    /**
     * STOPPED and READY blank the line rather than showing a label. Other statuses show their
     * label from getLabel.
     */
    private void showStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows exactly one of play or pause. It also points the whole buttons container's click at
     * the matching listener, so a tap anywhere on it toggles playback.
     */
    private void setPlaybackControls(boolean playing) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * A download may start unless the URL is already queued, downloading, downloaded or playing.
     * With no cache service it returns false.
     */
    private boolean canStartDownload(String fileName) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Switches the screen to the track at newIndex. If the playlist or item is missing, it returns
     * before trackIndex changes. It refills the header, then restores cache status, saved
     * position, duration, menu items and live playback state in that order.
     */
    private void showTrack(int newIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(newIndex);
        if (item == null) return;

        trackIndex = newIndex;
        String title = item.title;
        String description = item.description;
        String dateStr = "";
        if (item.publishedDate != null && item.publishedDate.length() > 0) {
            // A date that DateParser can parse is shown relative to now, abbreviated and with
            // minute resolution. An unparseable string is shown as it is.
            Date date = DateParser.parse(item.publishedDate);
            Date now = new Date();
            if (date != null) {
                CharSequence span = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateStr = span.toString();
            }
            else dateStr = item.publishedDate;
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) textView.setText(title);
        textView = (TextView) findViewById(R.id.track_text);
        String trackText;
        if (trackIndex != -1 && playlist != null) {
            // The label is 1-based: index 2 in a 10-item playlist passes 3 and 10 to x_of_y.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (textView != null) {
                textView.setText(dateStr);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            textView.setText(description != null ? description : getString(R.string.no_description));
        }
        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Order matters here. The cache status is shown first and refreshPlaybackState may replace
        // it. restoreSavedProgress raises the max if needed before the duration resets it.
        updateCacheStatus(item.url);
        CacheStatus status = getCacheStatus(item.url);
        // Only an active download keeps the progress bar, so switching away from a downloading
        // track hides it.
        if (status != CacheStatus.DOWNLOADING) hideDownloadProgress();
        restoreSavedProgress(item.url);
        // Duration is in seconds but the seek bar works in milliseconds. For example, 1800 s gives
        // a max of 1,800,000, matching the positions the service reports.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                getSeekBar().setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateDownloadOptions();
        refreshPlaybackState();

        // The analytics category includes the podcast title for podcastId; the action is "Show
        // Track" with the episode title.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")",
                "Show Track", title);
    }

    /**
     * True when the service holds this playlist, whatever track it is on. The stop, rewind and
     * go-to-track logic relies on this looser test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
        audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here, not QUEUED. updateDownloadOptions uses this test, while the
     * context menu and onPrepareOptionsMenu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, which the service advances when this field holds
     * the service's instance.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service's playlist is this one and its last track is the shown track, whether
     * it is playing, paused or stopped.
     */
    private boolean isTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
    }

    /**
     * The empty-string guard matters because getCurrentUri returns an empty string when no track
     * is shown, and that must never match.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
    }

    private CacheStatus getCacheStatus(String fileName) {
        return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this track. PAUSED is written into the cache before the
     * PAUSE intent goes out, so the stored status is already correct when state broadcasts arrive.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the seek bar view cannot be found, so playback then starts from the
     * beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else return 0;
    }

    private void showStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * The displayed item's URL is the key for every cache and download lookup. An empty string
     * means no track, or an index outside the playlist.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.url;
        }
        return "";
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getStatus(fileName));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only positive saved positions are applied. Example: the bar still has ProgressBar's default
     * max of 100 and the saved position is 95,000, so the max is first raised to 95,000 and the
     * progress is not cut off.
     */
    private void restoreSavedProgress(String fileName) {
        if (audioCacheService != null) {
            int position = audioCacheService.getSavedPosition(fileName);
            if (position > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < position) seekBar.setMax(position);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * The item is shown when the service plays this playlist but its current track is not the one
     * on screen. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            final boolean newState = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && !isOnCurrentTrack();
            if (visible != newState) {
                gotoTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Keeps the three download items in step with the cache while the menu is open. With no cache
     * service or playlist, all three are hidden. The menu is invalidated at most once, and only if
     * something changed.
     */
    private void updateDownloadOptions() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean itemOk = item != null && item.isDownloadable();
            // An item that already has a cached copy offers delete, not download or cancel.
            itemOk = itemOk && !audioCacheService.hasCachedFile(fileName);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                final boolean newState = itemOk && canStartDownload(fileName);
                if (visible != newState) {
                    downloadItem.setVisible(newState);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                final boolean newState = itemOk && isDownloading(fileName);
                if (visible != newState) {
                    cancelDownloadItem.setVisible(newState);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                final boolean newState = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(
                        getCurrentUri());
                if (visible != newState) {
                    deleteItem.setVisible(newState);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) supportInvalidateOptionsMenu();
    }

    /**
     * Applies the service's current state to the buttons and status, using the same mapping as the
     * STATE_CHANGED receiver but read directly from the service. It does not check that the
     * service is on this track.
     */
    private void refreshPlaybackState() {
        if (audioService == null) return;
        setPlaybackControls(audioService.isPlaying());
        AudioService.PlaybackState st = audioService.getState();
        CacheStatus status;
        if (st == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            status = statusOrDefault(getCurrentUri(), CacheStatus.PLAYING);
        }
        else if (st == AudioService.PlaybackState.Paused) {
            stopBlinking();
            status = CacheStatus.PAUSED;
        }
        else if (st == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            status = statusOrDefault(getCurrentUri(), CacheStatus.STOPPED);
        }
        else {
            if (st == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null ||
                            !audioCacheService.hasCachedFile(item.url))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            // Preparing and any other state return before showStatus, so a buffering message or
            // the cache status shown earlier stays.
            return;
        }
        showStatus(status);
    }

    /**
     * Re-finds the seek bar each time. If the service is active on this track, the bar shows the
     * live duration and position and progressUpdater is scheduled for one second later while
     * playing. Otherwise the bar shows the saved position from the cache, or zero. A new change
     * listener is installed on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            // Check if this activity is reflecting the playlist and track of the service.
            boolean onCurrentTrack = playlist != null && playlist.isSamePlaylist(
                    audioService.getPlaylist());
            onCurrentTrack = onCurrentTrack && audioService.lastTrackIndex == trackIndex;

            if (audioService.isActive() && onCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int playerPosition = audioService.getCurrentPosition();
                String posStr;
                if (playerPosition > 0) {
                    seekBar.setProgress(playerPosition);
                    posStr = TimeFormatter.formatTime(playerPosition);
                }
                else {
                    seekBar.setProgress(0);
                    // Non-positive positions show as zero so a player that has not started does
                    // not give a negative or garbage time.
                    posStr = "0:00";
                }
                setCurrentTimeText(posStr);
                int total = audioService.getDuration();
                posStr = total > 0 ? TimeFormatter.formatTime(total) : "0:00";
                setTotalTimeText(posStr);
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int savedPosition = audioCacheService.getSavedPosition(item.url);
                    String posStr;
                    if (savedPosition > 0) {
                        // The max grows to fit the saved position so the progress is not cut off
                        // while the real duration is unknown.
                        if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                        seekBar.setProgress(savedPosition);
                        posStr = TimeFormatter.formatTime(savedPosition);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTimeText(posStr);
                } else seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags count. The drag seeks the service only when it is on this
                    // track, but the new position is always saved to the cache, so an idle track
                    // resumes from the chosen spot.
                    if (fromUser && audioService != null) {
                        boolean onCurTrack = playlist != null && playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        onCurTrack = onCurTrack && audioService.lastTrackIndex == trackIndex;
                        if (onCurTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }
            });
            // The pause button appears only if the service is playing and is on this track.
            setPlaybackControls(audioService.isPlaying() && onCurrentTrack);
        }
    }

    /**
     * Zeroes both the bar and the current-time text; the total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Stopping leaves the current-time text in whatever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkTimer != null) blinkTimer.stop();
    }

    /**
     * Does nothing until currentTimeText has been found by setCurrentTimeText, because the blink
     * runnable toggles that field.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the service from the binder's reference. If the reference is empty, it returns without
     * marking the service bound. It then reconciles this screen's playlist with the service's
     * playlist and refreshes the seek bar and menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderService) {
            audioService = (AudioService) ((ServiceBinder) binderService).serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            updateSeekBar();
            if (playlist != null) {
                // See if there's already a playlist in the service.
                Playlist p = audioService.getPlaylist();
                // If the service already has a non-empty playlist, it is left alone while it is
                // preparing, playing or paused, so connecting from this screen does not interrupt
                // other audio.
                if (p != null && p.size() != 0) {
                    // Taking the service's own instance means index and state changes made by the
                    // service are seen directly through playlist.
                    if (playlist.isSamePlaylist(p)) playlist = p;
                    // Service already loaded with another playlist.
                    // Replace it only if nothing is being played.
                    else {
                        if (p.playbackState == AudioService.PlaybackState.Preparing
                                || p.playbackState == AudioService.PlaybackState.Playing
                                || p.playbackState == AudioService.PlaybackState.Paused) {
                            // Do nothing. Don't interrupt their music.
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // No playlist loaded in the service. Set it to ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // When the service is paused on the track shown here, the blinking stops so the
                // time stays still.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService != null && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameTrack(audioService.getCurrentItem())) stopBlinking();
                    }
                }
            }
            else // self activity playlist is null:
            {
                // Without a playlist of its own, this screen adopts the service's playlist if it
                // belongs to player type 2 and was set by this activity class: same full name, or
                // a name that contains the recorded suffix.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast24398_Episode.this.getClass().getName();
                    if (thisClassName.equals(p.activityClassName) || thisClassName.contains(p.activityClassSuffix)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Points the cache service at the shared cache data and merges this podcast's data into it. It
     * then shows the track's status and saved position unless the audio service is on this track,
     * in which case updateSeekBar already shows the live position.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binderService).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24398_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        boolean restoredPosition = false;
                        if (audioService == null) restoredPosition = false;
                        else {
                            boolean onCurTrack = playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                                    audioService.lastTrackIndex == trackIndex;
                            if (onCurTrack) restoredPosition = true;
                        }
                        if (!restoredPosition) restoreSavedProgress(item.url);
                    }
                    updateDownloadOptions();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick alternates the current-time text between visible and invisible, which makes it
     * flash while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Repeats every 1000 ms only while the service is playing. A paused service gets one last
     * update and no further posts. Positions are applied only when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean onCurTrack = playlist != null && playlist.isSamePlaylist(
                        audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
                if (onCurTrack) {
                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition > 0) {
                        seekBar.setProgress(playerPosition);
                        String posStr = TimeFormatter.formatTime(playerPosition);
                        setCurrentTimeText(posStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Inflates the episode controls, wires the buttons and their context menus, resolves the
     * podcast id and the track to show, then loads the content ad, routes volume keys to music and
     * applies the themed icon colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24398_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        if (podcastId == -1) podcastId = AppUtils.getPodcastId(this,
                "com.mivorio.dev625086.app648218.Podcast24398");
        // A restored index is kept even without a playlist. onStart then shows it in preference to
        // the intent's TRACK_INDEX, because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent thisActivityIntent = getIntent();
            if (thisActivityIntent != null) {
                // This local variable shadows the field. The field is only updated through
                // showTrack, which ignores indexes with no item.
                int trackIndex = thisActivityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24398_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }

        // Load ads into content
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Volume keys on this screen change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyIconColor(-1);
    }

    /**
     * Called when the existing instance is reused. It takes the manager's current playlist if
     * there is one and shows the requested track. An extra of -1 or a missing one keeps the
     * current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;

        setIntent(intent);

        Playlist p = Podcast24398_PlaylistManager.getPlaylist();
        if (p != null) {
            playlist = p;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later state changes can
     * toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes all item visibility from current state each time the menu is prepared. The
     * download items also depend on downloadEnabled, and cancel here also covers queued downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = gotoTrackItem;
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean onCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // The jump item needs a known current index in the service's playlist that differs
                // from the shown track.
                boolean canJump = onCurrentList && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex;
                item.setVisible(canJump);
            }
            else item.setVisible(false);
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean filesEnabled = audioItem != null && audioItem.isDownloadable()
                    && !audioCacheService.hasCachedFile(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(filesEnabled && canStartDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(filesEnabled && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(
                        getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles context-menu ids 11 to 19, which onCreateContextMenu assigns. Download-and-play with
     * an item, stream and play reach the analytics call at the end; the others return early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        Intent intent;
        switch (id) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent separate from ones created
                        // earlier, so each download-and-play carries its own track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent =
                                Podcast24398.createPlayPendingIntent(
                                        this, playlist, trackIndex, audioItem.title, requestCode);
                        // When the cache service is bound it is called directly. Otherwise an
                        // intent with the same URL and autoplay data starts it.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // The break leads to the analytics event. With no playlist or item, true
                        // is returned without tracking.
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancel works only while the cache service is bound; there is no intent fallback.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 14: {
                startPlayback(PlayerType.STREAM);
                break;
            }
            case 15: {
                startPlayback(playbackMode);
                break;
            }
            case 16: {
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Seeks the service to zero on whatever track it is playing from this playlist,
                // and resets that track's saved progress. The visible bar resets only if that
                // track is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24398");
        return true;
    }

    /**
     * Builds the actions from current state. A downloadable track with no cached copy gets the
     * download, cancel, stream, pause and stop choices. Other tracks get play, pause and stop.
     * Rewind and delete are added last, and nothing is added without a cache service and a
     * playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() &&
                    !audioCacheService.hasCachedFile(getCurrentUri())) {
                if (downloadEnabled && canStartDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus status;
                String fileName = getCurrentUri();
                boolean itemOk = audioCacheService != null;
                // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                itemOk = itemOk && (status = audioCacheService.getStatus(fileName)) != CacheStatus.STREAMING &&
                        status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                if (itemOk) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasCachedFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A backColor of -1 leaves the backgrounds as they are. The title colour is always passed to
     * applyIconColor, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int titleTextColor) {
        if (backColor != -1) {
            toolbarColor = backColor;

            LinearLayout llBottomControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llBottomControls != null) {
                llBottomControls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout llHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (llHeader != null) {
                llHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(titleTextColor);
    }

    /**
     * Option-menu actions mirror the context-menu ones. Delete and download fall back to starting
     * the cache service with an intent when it is not bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        switch (id) {
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index is the service's position when this screen
                    // holds the service's instance. -1 means the service has no current track.
                    int curItem = playlist.getCurrentIndex();
                    if (curItem != -1) {
                        showTrack(curItem);
                    }
                    else {
                        Toast.makeText(Podcast24398_Episode.this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Podcast24398_Episode.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) url", with the bracket included only when one of
            // the parts is present. Example: no artist, album "Season 2" and a parsable date give
            // "Episode 5 (Season 2, <short date>) <url>". With no playlist, the activity title is
            // shared instead.
            case R.id.share:
                String s = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist != null ? audioItem.artist : "";
                        String album = audioItem.album != null ? audioItem.album : "";
                        String dateStr = audioItem.publishedDate;
                        boolean hasArtist = artist.length() > 0;
                        boolean hasAlbum = album.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;
                        s = trackTitle;
                        if (hasArtist || hasAlbum || hasDate) {
                            s += " (";
                            if (hasArtist) {
                                s += artist;
                                if (hasAlbum) {
                                    s += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        s += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                s += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        s += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    s += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            s += ")";
                        }
                        s += " ";
                        s += audioItem.url;
                    }
                    title = s;
                }
                String text = getString(R.string.listening_to, title);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24398_activity_title);
    }

    /**
     * Decided entirely by the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Picks the playlist and track to show, reloads the play mode, binds the audio service, starts
     * and binds the cache service, registers the three receivers, then refreshes the seek bar. The
     * receivers are created only when null, so a repeated start does not register them twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24398_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            int intentTrackIndex;
            // An index restored from saved state takes priority over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                intentTrackIndex = trackIndex;
                showTrack(intentTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) showTrack(intentTrackIndex);
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it isn't bound.
        if (!audioServiceBound && !audioServiceConnecting) {
            audioServiceConnecting = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // The START intent binds with player type 2, so the service side associates the
            // binding with this kind of player.
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start audio cache service if it isn't started.
        if ((!cacheServiceBound) && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // Switch to normal cache file.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24398_cache.dat");
        }

        // Audio service receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        // File downloader receiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        // Audio cache service receiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Without a bound audio service this only looks up the bar; the live refresh happens again
        // in onServiceConnected.
        updateSeekBar();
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Refills the content ad area when the base activity reports a delayed ad load, using the same
     * call as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads into content
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Stores the shown index under "Track", which onCreate reads back. Bundle.getInt would return
     * 0 if the key were missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Asks the cache service to save, then unbinds both services and resets their flags so onStart
     * binds afresh. It then unregisters the receivers and clears the cached status and seek bar
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbinding below, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the service.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceConnecting = false;
            audioService = null;
        }

        // Unbind from the cache service.
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Remove receivers.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
