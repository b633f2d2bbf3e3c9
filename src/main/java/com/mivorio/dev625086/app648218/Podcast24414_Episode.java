/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: AudioService plays the audio and AudioCacheService stores downloaded files,
 * saved positions and per-file status. onStart takes the playlist from
 * Podcast24414_PlaylistManager, shows the track held in trackIndex or the one named in the launch
 * intent, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them again. Each receiver ignores broadcasts whose file url
 * differs from getCurrentFile(). The rest update the status text, the seek bar, the play and pause
 * buttons, and the visibility of the options and context menu items. When the player service
 * connects, its playlist and this activity's playlist are reconciled, so that trackIndex and the
 * service's current index refer to the same list.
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

import java.util.Date;

public class Podcast24414_Episode extends MivorioActivity {
    /**
     * -1 means the id is not yet resolved; onCreate looks it up only in that case, and showTrack
     * uses it to build the analytics category.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before any is shown. Only showTrack and
     * the saved-state restore in onCreate assign it. getCurrentFile, and with it every url
     * comparison in the receivers, goes through this index.
     */
    private int trackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Can be replaced by the service's own Playlist instance when the two are isSame, so that
     * current index and playback state are read from the object the service updates.
     */
    private Playlist playlist;
    /**
     * Set in audioConnection once bound; null while unbound and after onStop, so every use checks
     * it first or relies on isPlaylistActive or isPlayingCurrent, which check it.
     */
    private AudioService audioService;
    /**
     * Set in audioCacheServiceConnection; null while unbound and after onStop. Without it,
     * downloads and deletes fall back to starting AudioCacheService with an action intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and a style name.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Filled in onCreateOptionsMenu, so it is null until the options menu exists; updateGotoItem
     * and onPrepareOptionsMenu check for that.
     */
    private MenuItem goToTrackItem;

    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusText, blinkText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread; the deletion branch of
     * AudioCacheServiceReceiver posts its delayed status refresh here.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBinding and cacheStarted mark a bind already requested, so a second onStart before
     * the connection callback does not bind twice. onStop clears all four flags after unbinding.
     */
    private boolean serviceBound, cacheBound, serviceBinding, cacheStarted;
    /**
     * Flipped by each blinkTimer tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    private MenuItem cancelDownloadItem, downloadItem, deleteItem;

    /**
     * Single listener instances, so updatePlayPauseButtons can swap the container's click handler
     * between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Background colour from the toolbar swatch, applied to the controls bar and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * Starts playback in the mode from preferences and then records a Play analytics event for
     * this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // startPlayback returns without effect when no playlist is loaded or trackIndex is not
            // a valid index.
            startPlayback(playerMode);

            getActivityTitleForAnalytics();

            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24414");
        }
    }

    /**
     * pausePlayback does nothing unless the player service is bound and on this playlist and this
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, acting only when
     * FROM_URI equals the url of the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                // The length check stops an empty FROM_URI from matching the empty string
                // getCurrentFile returns when no track is shown.
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);

                    // With a known total size the message reads as "x of y" and the progress bar
                    // is updated; with an unknown total, the zero default, only the bytes received
                    // so far are shown and the bar is left as it is.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgressMessage(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts pass through the same TimeFormatter.toKilobytes call, so the
                        // bar's max and progress share one unit and are plain ints, as ProgressBar
                        // requires.
                        final int progressSeconds = TimeFormatter.toKilobytes(progress);
                        final int totalSeconds = TimeFormatter.toKilobytes(total);

                        // Looked up lazily and cached in the field, so the bar can be updated even
                        // if no earlier code found it.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSeconds);
                            downloadProgress.setProgress(progressSeconds);
                            // The bar hides itself once the converted progress reaches the
                            // converted total; for example progress equal to total gives GONE,
                            // anything smaller keeps it VISIBLE.
                            downloadProgress.setVisibility(progressSeconds < totalSeconds ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytesMessage(
                                context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The menu is recomputed on each progress broadcast, but updateMenuItems
                    // invalidates it only when a visibility actually changes.
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    // Cancellation shows the CANCELLED label, removes the bar and lets the
                    // download items reappear.
                    setStatusState(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {

                final String url = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                    // A message carried in the broadcast is shown inside the error_message string;
                    // without one the generic ERROR label is used.
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    // The bar is hidden on error because no further progress broadcast is expected
                    // for this url.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: cache file loaded, download started or finished, file
     * deleted, cancelled, failed, or status changed. Each branch that concerns a file acts only
     * for the url of the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // LOADED matters for either of the two cache files this activity uses, the shared
                // one passed to switchToFile and the podcast one passed to mergeCacheFile; once
                // either loads, the stored statuses can change which download items show.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                                         || fileName.equals("Podcast24414_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String toUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                // When a download begins, the menu switches from offering Download to offering
                // Cancel.
                if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String toUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentFile())) {
                    // Finished or already cached: the progress bar goes away and the DOWNLOADED
                    // label is shown before the status is written back to the cache.
                    hideDownloadProgress();

                    updateMenuItems();

                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    // The downloaded status is stored together with the player's current position
                    // when the service is on this track, so the position recorded for this file is
                    // kept.
                    if (toUri != null && audioCacheService != null && playlist != null) {
                        // -1 stands for "the player is not on this track", choosing the
                        // status-only call below.
                        int seekPos = -1;

                        // isPlayingCurrent also checks audioService for null, so the
                        // getCurrentPosition call that follows cannot run while unbound.
                        if (isPlayingCurrent())
                            seekPos = audioService.getCurrentPosition();

                        if (seekPos != -1)
                            audioCacheService.setProgressAndStatus(toUri, seekPos, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(toUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                // The label first reads "deleted" and the Toast confirms it; the delayed task
                // below then replaces the label with the real state.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // After 4500 ms the temporary text is replaced: PLAYING or PAUSED when the
                        // player reports them, otherwise the status the cache holds for the
                        // current file. getCurrentFile runs when the task runs, so if another
                        // track was shown meanwhile, that track's status is used.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheStatus status;

                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        status = CacheItem.CacheStatus.PLAYING;

                                        setStatusState(status);
                                    } else if (audioService.isPaused()) {
                                        status = CacheItem.CacheStatus.PAUSED;

                                        setStatusState(status);
                                    } else if (audioCacheService != null) {
                                        status = audioCacheService.getStatus(getCurrentFile());
                                        setStatusState(status);
                                    }
                                } else if (audioCacheService != null) {
                                    status = audioCacheService.getStatus(getCurrentFile());

                                    setStatusState(status);
                                }

                                // The delete item can now be hidden and the download items shown
                                // again.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24414_Episode.this,
                                   context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Unlike the downloader's cancel branch, this one leaves the progress bar
                    // visibility unchanged.
                    setStatusState(CacheItem.CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // As in the downloader receiver, a broadcast message takes priority over the
                    // generic ERROR label.
                    final String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file under the FILE extra instead of FROM_URI.
                final String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    final String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs an exact CacheStatus constant name; any other string
                        // throws IllegalArgumentException and the broadcast is not handled.
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);

                        setStatusState(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the player service's broadcasts: playback state, position, track change and error.
     * It updates buttons, blink, seek bar and status only for this activity's playlist and track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                // Missing extras default to 0, so a state broadcast that carries no player type is
                // never taken as being about this screen.
                final int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");

                // The state counts as this screen's only if the service runs player type 2, the
                // playlist's current index is the shown track and the broadcast item is the same
                // track. Any other state broadcast falls to the else branch, which resets this
                // page's bar and shows the play button.
                if (playerType == 2 &&
                    playlist != null &&
                    item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameTrack(playlist.getCurrentItem())) {

                    // valueOf requires stateName to be an exact PlaybackState name; a missing or
                    // unknown name throws instead of being ignored.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status;

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        startBlink();

                        // A status the cache knows wins over PLAYING; for example a downloaded
                        // file being played keeps its DOWNLOADED label, and PLAYING appears only
                        // when the cache reports NONE.
                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Pausing stops the blink so the paused position stays readable.
                        stopBlink();

                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // "Buffering" is shown only when the audio will come over the
                                // network: the item is downloadable and not in the cache, or the
                                // cache service is not bound to say.
                                if (audioItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }

                        // Returning here keeps the buffering text from being overwritten by
                        // setStatusState below, and skips the goto-item update.
                        return;

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stop rewinds the displayed position to 0:00 without touching the
                        // position saved in the cache.
                        resetProgress();

                        startBlink();

                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    } else
                        return;

                    setStatusState(status);

                    // Re-parsing stateName yields the same value as state, so this is true exactly
                    // when playback is running; only then does the goto item need a refresh.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for some other track or player type means this page is not
                    // playing: its bar resets and the play button shows.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    startBlink();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file url rather than by track index, so updates for
                // another episode are ignored.
                final String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isCurrentFile(file)) {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field if needed, so the direct field use on the
                    // next line is only reached when the view exists.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }

                    // Each reported position is also stored in the cache, which restoreProgress
                    // and updateSeekBar later read back to resume at that point.
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, seekPos);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text.
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // The page follows the service to its new track only when the service holds this
                // playlist; an index equal to the shown one needs no redraw.
                final int index = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);

                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // Only a bound service's error changes the label, since an unbound page has no
                // playback of its own.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * A background colour of -1 means none was supplied, so the controls bar and header keep their
     * layout colours; the text colour is handled separately, including its own -1 case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Tints the play and pause icons and colours the time, status, track-number and date texts. A
     * text colour of -1 is replaced by the colour of the theme's toolbar_theme attribute; if that
     * attribute does not resolve (id 0), toolbarTint keeps its previous value.
     */
    private void applyToolbarColor(int textColor) {

        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeUtils.resolveThemeColor(this, themeId);
                toolbarTint = textColor;
            }
        } else {
            toolbarTint = textColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            // SRC_IN keeps the icon's shape and alpha but paints every visible pixel in the tint
            // colour.
            play.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }

        TextView status = (TextView) findViewById(R.id.status_text);

        if (status != null) {
            status.setTextColor(toolbarTint);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(toolbarTint);
        }

        TextView track = (TextView) findViewById(R.id.track_text);

        if (track != null) {
            track.setTextColor(toolbarTint);
        }

        TextView date = (TextView)findViewById(R.id.date_text);

        if (date != null) {
            date.setTextColor(toolbarTint);
        }
    }

    /**
     * Tint used until applyToolbarColor sets one, for example when the theme attribute cannot be
     * resolved on the first call from onCreate.
     */
    private int toolbarTint = -536870913;

    /**
     * Reconciles playlists when the player service connects. If the service has none or an empty
     * one, it is given this playlist. If both are isSame, the service's instance is adopted. If
     * they differ and the service is not preparing, playing or paused, the service is switched to
     * this one. A service busy with another playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // A null reference is treated like no service, and serviceBound stays false.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;

            // Runs before the playlists are reconciled, so the first refresh compares against the
            // service's existing playlist.
            updateSeekBar();

            if (playlist != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;

                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                           servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                           servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Asks for onPrepareOptionsMenu to run again, now that the service is known, to
                // recompute the goto-track item.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the blink stops so the paused time
                // stays visible, matching the Paused branch of the state receiver.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    AudioService.PlaybackState state = audioService.state;

                    if (state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            AudioItem podcastItem = audioService.getCurrentItem();

                            if (currentItem.isSameTrack(podcastItem)) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // No playlist yet: take the service's podcast playlist if it belongs to this activity.

                Playlist servicePlaylist = audioService.getPlaylist();

                // Only a non-empty service playlist with player type 2 is considered, and it is
                // adopted only when this activity's class name equals its recorded activity class
                // name or contains its recorded suffix; the page then shows the service's current
                // track.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {

                    int playerType = audioService.getPlayerType();

                    if (playerType == 2) {
                        String className = Podcast24414_Episode.this.getClass().getName();

                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassSuffix)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Binds the cache, loads the cache files this activity uses, then shows the stored status and,
     * where suitable, the stored position of the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // cacheBound is set even when the reference is null, so onStop still unbinds the
            // connection.
            cacheBound = true;

            if (audioCacheService != null) {
                // The same pair of calls onStart repeats when the cache is already bound, so both
                // the shared and the podcast-specific entries are available for status lookups.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24414_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateStatusFor(audioItem.url);

                        // The saved position is restored only when the player is not on this
                        // track; otherwise the seek bar follows the live player through
                        // updateSeekBar and progressUpdater.
                        boolean isCurrentPlayList = audioService != null &&
                                                    playlist.isSame(audioService.getPlaylist()) &&
                                                    audioService.lastTrackIndex == trackIndex;

                        if (!isCurrentPlayList) {
                            restoreProgress(audioItem.url);
                        }
                    }

                    // Download, cancel and delete depend on cache status, which is only known from
                    // here on.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Each tick sets the current-time text to blinkVisible and then flips the flag, so successive
     * ticks alternate visible and invisible; startBlink forces it visible when starting.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (blinkText != null) {
                blinkText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player while it is playing or paused, writing the position to the bar only if the
     * service is on this track. It re-posts itself through the seek bar every 1000 ms while
     * playing, so a pause or stop ends the loop with the last position shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) &&
                                         audioService.lastTrackIndex == trackIndex;

                if (isCurrentTrack) {
                    final int seekPos = audioService.getCurrentPosition();

                    // Zero or negative positions show as 0:00 with the bar at its start.
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // The seek bar's own queue is used, so the updates run on the UI thread that
                    // owns the bar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the episode controls, hooks up play, pause and long-press menus, restores the track
     * index, loads the ad and applies the default tint. The playlist itself is loaded later, in
     * onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24414_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {

            // The stub in the main layout is filled with the episode controls layout at runtime.
            musicControls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout rather
            // than taking the stub's.
            musicControls.setInflatedId(-1);

            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so they are looked up here and not
        // earlier.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the button container opens the menu built in
            // onCreateContextMenu.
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

        if (podcastId == -1) {
            // The podcast id is resolved from this podcast's key and cached in the field for later
            // analytics.
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24414");
        }

        if (savedInstanceState != null) {
            // The index saved under "Track" by onSaveInstanceState; onStart shows it again once
            // the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();

            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24414_PlaylistManager.getCurrentPlaylist();

                showTrack(requestedTrack);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is placed in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentAdLayout);

        // While this screen is visible, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor use the theme colour until the swatch supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu each time it opens. Uncached downloadable episodes get download,
     * stream and cancel choices; others get play, pause and stop. Rewind appears when the bar is
     * past 0 and delete when the file is cached. Without the cache service or a playlist only the
     * header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem current = playlist.getItem(trackIndex);

        // This first branch covers episodes that can be downloaded but are not in the cache yet.
        if (current != null && current.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile())) {

            // Download items require the global download switch and a cache status that is not
            // queued, downloading, downloaded or playing.
            if (enableDownloads && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_PLAY_AND_DOWNLOAD_ID, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_DOWNLOAD_ID, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
            }

            final String fileName = getCurrentFile();

            boolean isDownloadable = false;

            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

                // Streaming is offered only from an idle status; an episode already streaming,
                // downloading, downloaded, playing or paused gets no Stream entry.
                isDownloadable = status != CacheItem.CacheStatus.STREAMING &&
                                 status != CacheItem.CacheStatus.DOWNLOADING &&
                                 status != CacheItem.CacheStatus.DOWNLOADED &&
                                 status != CacheItem.CacheStatus.PLAYING &&
                                 status != CacheItem.CacheStatus.PAUSED;
            }

            if (isDownloadable) {
                addMenuItem(menu, CONTEXT_STREAM_ID, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrent checks audioService for null first, so the isPlaying calls in these
            // conditions are reached only when the service is bound.
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
            }

        } else if (audioService == null) {

            // With no player bound isPlayingCurrent is false, so the condition is true without
            // touching audioService and Play is offered.
            if (!isPlayingCurrent() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_PLAY_ID, R.string.audio_context_menu_play);
            }

        } else {

            // Play when this track is not playing, otherwise Pause; Stop while playing or paused.
            if (!isPlayingCurrent() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_PLAY_ID, R.string.audio_context_menu_play);
            }

            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_PAUSE_ID, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_STOP_ID, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the displayed position is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_REWIND_ID, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here because of the early return above.
        if (audioCacheService.hasCachedFile(getCurrentFile())) {
            addMenuItem(menu, CONTEXT_DELETE_ID, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Context item ids, distinct from each other; onContextItemSelected switches on them.
     */
    private static final int CONTEXT_PLAY_AND_DOWNLOAD_ID = 11;
    private static final int CONTEXT_DOWNLOAD_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_STREAM_ID = 14;
    private static final int CONTEXT_PLAY_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_REWIND_ID = 18;
    private static final int CONTEXT_DELETE_ID = 19;

    /**
     * Adds an item only when its id is not already in the menu, so the same id cannot appear
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {

        MenuItem item = menu.findItem(menuId);

        if (item == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, stringId);
        }
    }

    /**
     * Cases that end with break (play-and-download with a found item, stream, play) drop through
     * to the Play analytics event after the switch; cases that return true skip it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // Without a bound cache service, the download is requested by starting
                    // AudioCacheService with a DOWNLOAD action intent; AUTOPLAY false means it
                    // only downloads.
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case CONTEXT_PLAY_AND_DOWNLOAD_ID:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        // Get a unique request code.

                        int requestCode = RequestCodes.next();

                        // PendingIntent for playing this track once the download has finished.

                        PendingIntent playAndDownloadIntent = Podcast24414.getPlayPendingIntent(this, playlist, trackIndex,
                                                                                  audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            // The PendingIntent is handed over so the cache service can start
                            // playback of this track once the file arrives.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playAndDownloadIntent);
                        } else {
                            // Unbound fallback: the same request as an intent, with AUTOPLAY true
                            // and the play PendingIntent as an extra.
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playAndDownloadIntent);
                            startService(intent);
                        }

                        // Reached only when the item exists; a missing item returns true below
                        // without analytics.
                        break;
                    }
                }

                return true;

            case CONTEXT_CANCEL_DOWNLOAD_ID:

                if (audioCacheService != null) {
                    // Cancel needs the bound service; unbound there is no fallback intent.
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case CONTEXT_STREAM_ID:

                // Forces streaming regardless of the preferred mode.
                startPlayback(PlayerType.STREAM);

                break;

            case CONTEXT_PLAY_ID:

                startPlayback(playerMode);

                break;

            case CONTEXT_PAUSE_ID:

                // Pause applies only when the player is on this track; otherwise nothing happens.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }

                return true;

            case CONTEXT_STOP_ID:

                // Stop is sent only when the service holds this playlist, so another podcast's
                // playback is not stopped.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            case CONTEXT_REWIND_ID:

                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService is bound. The saved position reset
                    // below belongs to the playlist's current item, which can differ from the
                    // shown one.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    // The shown bar is reset only when the rewound track is the one on screen.
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                return true;

            case CONTEXT_DELETE_ID:

                if (audioCacheService != null) {
                    // Unbound fallback below starts the service with a DELETE action intent for
                    // the same url.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24414");

        return true;
    }

    /**
     * Options item ids come from the menu resource so onOptionsItemSelected can compare against
     * them.
     */
    private static final int OPTIONS_DOWNLOAD = R.id.download;
    private static final int OPTIONS_CANCEL_DOWNLOAD = R.id.cancel_download;
    private static final int OPTIONS_DELETE = R.id.delete;

    private static final int OPTIONS_GOTO_PLAYING_TRACK = R.id.goto_current_track;
    private static final int OPTIONS_REWIND = R.id.rewind;
    private static final int OPTIONS_STOP = R.id.stop;
    private static final int OPTIONS_SHARE = R.id.share;

    /**
     * When true, share is kept as a toolbar action with its icon; when false, it is removed from
     * the menu.
     */
    private boolean showShare = true;

    /**
     * Inflates the episode menu and keeps references to the items whose visibility later code
     * toggles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(OPTIONS_GOTO_PLAYING_TRACK);

        downloadItem = menu.findItem(OPTIONS_DOWNLOAD);
        cancelDownloadItem = menu.findItem(OPTIONS_CANCEL_DOWNLOAD);
        deleteItem = menu.findItem(OPTIONS_DELETE);

        if (showShare) {
            MenuItem shareItem = menu.findItem(OPTIONS_SHARE);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(OPTIONS_SHARE);
        }

        // The base activity's overload receives the inflater and the already-filled menu.
        retVal = super.onCreateOptionsMenu(inflater, menu, true);

        return retVal;
    }

    /**
     * Recomputes visibility each time the menu is invalidated. Goto is shown when the service
     * holds this playlist and its current track is set and differs from the shown one. Download
     * items are hidden outright when downloads are off or the cache or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();

                goToTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (!enableDownloads || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            final String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // True for a downloadable episode that is not yet in the cache; download and cancel
            // depend on it, delete on the opposite.
            boolean isPlayable = item != null && item.isDownloadable() &&
                                 !audioCacheService.hasCachedFile(fileName);

            // Download additionally needs an idle status and cancel a queued or downloading one,
            // so the two never show together.
            if (downloadItem != null) downloadItem.setVisible(isPlayable && isDownloadable(fileName));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isPlayable && isQueuedOrDownloading(fileName));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Jumps to the track the playlist marks as current; a toast explains when there is none or
        // no playlist.
        if (id == OPTIONS_GOTO_PLAYING_TRACK) {
            if (playlist != null) {
                final int currentTrack = playlist.getCurrentIndex();

                if (currentTrack != -1) {
                    showTrack(currentTrack);
                    return true;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return true;
        } else if (id == OPTIONS_SHARE) {
            // Builds "title (artist, album, date) url", leaving out each empty part; with a
            // playlist, the text comes only from the shown item. For example an item with title
            // "Ep 5", an artist and a parsable date but no album gives "Ep 5 (artist, formatted
            // date) url".
            String titleAndDate = "";
            String title = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    titleAndDate = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String dateStr = audioItem.publishedDate;

                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = dateStr != null && dateStr.length() > 0;

                    if (hasArtist || hasAlbum || hasDate) {
                        titleAndDate += " (";

                        if (hasArtist) {
                            titleAndDate += artist;

                            if (hasAlbum) {
                                titleAndDate += ", " + album;
                            }

                            if (hasDate) {
                                // An unparsable date adds nothing, so only the artist and album
                                // appear inside the brackets.
                                final Date episodeDate = DateParser.parse(dateStr);
                                if (episodeDate != null) {
                                    titleAndDate += ", " + DateUtils.formatDateTime(this,
                                                                                    episodeDate.getTime(),
                                                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            titleAndDate += album;

                            if (hasDate) {
                                final Date episodeDate = DateParser.parse(dateStr);
                                if (episodeDate != null) {
                                    titleAndDate += ", " + DateUtils.formatDateTime(this,
                                                                                    episodeDate.getTime(),
                                                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            final Date episodeDate = DateParser.parse(dateStr);
                            if (episodeDate != null) {
                                // With only a date there is no leading comma inside the brackets.
                                titleAndDate += DateUtils.formatDateTime(this,
                                                                         episodeDate.getTime(),
                                                                         DateUtils.FORMAT_ABBREV_ALL |
                                                                         DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        titleAndDate += ")";
                    }

                    titleAndDate += " " + audioItem.url;
                }

                // With a playlist loaded the share text comes from the item string built above;
                // the window title is used only when no playlist exists.
                title = titleAndDate;
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // The text is wrapped in the listening_to string and sent as plain text to whichever
            // app handles ACTION_SEND.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

            startActivity(intent);

            return true;

        } else if (id == OPTIONS_REWIND) {
            if (isPlaylistActive()) {
                // Same steps as the context menu's rewind: player to 0, saved position of the
                // playlist's current item to 0, and the shown bar reset only when it is that
                // track.
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.url, 0);
                    }
                }

                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            }

            return true;
        } else if (id == OPTIONS_STOP) {
            if (isPlaylistActive()) {
                // Stop goes to the service as an intent and only when it holds this playlist.
                Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP",
                                                  null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }

            return true;
        }
        else if (id == OPTIONS_DOWNLOAD) {
            if (audioCacheService != null) {
                // With the service bound the download starts directly without autoplay; otherwise
                // the same request goes as a DOWNLOAD intent.
                audioCacheService.download(getCurrentFile(), false);
            } else {
                Intent fileDownloaderIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(),AudioCacheService.class);
                fileDownloaderIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                fileDownloaderIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                startService(fileDownloaderIntent);
            }

            return true;

        } else if (id == OPTIONS_CANCEL_DOWNLOAD) {
            if (audioCacheService != null) {
                // No fallback intent for cancel: without the bound service nothing happens.
                audioCacheService.cancelDownload(getCurrentFile());
            }

            return true;

        } else if (id == OPTIONS_DELETE) {
            if (audioCacheService != null) {
                // Deleting the cached file leads to the DELETED broadcast handled in
                // AudioCacheServiceReceiver.
                audioCacheService.deleteCachedFile(getCurrentFile());
            } else {
                Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
            }

            return true;

        } else if (R.id.preferences == id) {
            startActivity(new Intent(this, PodcastPreferences.class));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses how to play the shown episode, in this order: local file or asset from the saved
     * position; live or non-downloadable items streamed with no seek; an error toast if the cache
     * is unbound; cached files from the saved position; STREAM mode streamed from the saved
     * position; otherwise the file is downloaded and started afterwards.
     */
    private void startPlayback(PlayerType playerType) {

        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null) {
            // Ensure the player has the current play list.

            audioService.setPlaylist(playlist);
            // The player type 2 set here is the value the state receiver and the connection
            // callback check to recognise this activity's playback.
            audioService.playerType = 2;
            // Caching is switched on before any PLAY intent below reaches the service.
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null)
            return;

        if (item.isLocalFile() || item.isLocalAsset()) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            // The start position is read from the seek bar, which restoreProgress or the user
            // filled, and written back to the cache so both agree.
            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPos);

            if (audioCacheService != null) {
                audioCacheService.setProgress(item.url, seekPos);
            }

            setStatusState(CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);

            return;
        }

        // Live streams and non-downloadable items get no SEEK_TO extra and show STREAMING.
        if (item.isLiveStream() || !item.isDownloadable()) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            setStatusState(CacheItem.CacheStatus.STREAMING);
            startAudioService(intent);

            return;
        }

        if (audioCacheService == null) {
            // Every path below needs the cache service, so without it playback is refused with a
            // toast.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

            return;
        }

        if (audioCacheService.hasCachedFile(item.url)) {
            // The file has already been downloaded.

            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPos);

            audioCacheService.setProgress(item.url, seekPos);

            // If the service already has this file prepared the label reads STREAMING, otherwise
            // PLAYING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared() ?
                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);

            return;
        }

        if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPos);

            audioCacheService.setProgress(item.url, seekPos);

            // Here a completed player on this file gives PLAYING; any other case shows STREAMING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted() ?
                    CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

            startAudioService(intent);

            return;
        }

        // Not cached and not streaming: download the file.

        if (isDownloadable(item.url)) {

            final String path = item.url;

            if (path == null || path.length() <= 0)
                return;

            // Ensure that external storage is available.

            if (!StorageUtils.isExternalStorageWritable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();

                return;
            }

            // The position is stored before downloading so that playback after the download
            // resumes there.
            audioCacheService.setProgress(item.url, getSeekPosition());

            // The true argument asks the cache to start playback after the download, unlike the
            // plain Download menu entries, which pass false; the boolean result reports whether
            // the download began.
            boolean started = audioCacheService.download(path, true);

            if (!started) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }

            return;
        }
    }

    /**
     * Keeps the three download items in step with cache status between menu preparations. It
     * changes only items whose visibility differs and calls supportInvalidateOptionsMenu only if
     * something changed. Cancel here shows only while downloading, not while queued as in
     * onPrepareOptionsMenu.
     */
    private void updateMenuItems() {

        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            boolean inCache = false;
            String fileName = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // The flag is true when the item is downloadable and not yet in the cache.
                inCache = item.isDownloadable() && !audioCacheService.hasCachedFile(fileName);
            }

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = inCache && isDownloadable(fileName);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);

                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = inCache && isDownloading(fileName);

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);

                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                final boolean isVisible = deleteItem.isVisible();
                final boolean shouldBeVisible = inCache && audioCacheService.hasCachedFile(getCurrentFile());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);

                    invalidate = true;
                }
            }
        } else {
            // Without the cache service or a playlist no download action can work, so any visible
            // item is hidden.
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

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the file's cache status is none of queued, downloading, downloaded or playing;
     * false whenever the cache service is unbound.
     */
    private boolean isDownloadable(final String fileName) {

        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

        return status != CacheItem.CacheStatus.QUEUED &&
               status != CacheItem.CacheStatus.DOWNLOADING &&
               status != CacheItem.CacheStatus.DOWNLOADED &&
               status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Queued or downloading status; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(final String fileName) {

        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

        return status == CacheItem.CacheStatus.QUEUED ||
               status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file does not count.
     */
    private boolean isDownloading(final String fileName) {

        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares only the playlist's current index with the shown track and does not check that the
     * service holds this playlist.
     */
    private boolean isCurrentTrack() {

        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the bound service holds a playlist isSame to this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {

        return audioService != null &&
               playlist != null &&
               playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track, by its last
     * track index.
     */
    private boolean isPlayingCurrent() {

        return audioService != null &&
               playlist != null &&
               playlist.isSame(audioService.getPlaylist()) &&
               audioService.lastTrackIndex == trackIndex;
    }

    /**
     * Empty and null names never match, even when no track is shown and getCurrentFile returns "".
     */
    private boolean isCurrentFile(final String fileName) {

        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * NONE stands for "unknown" while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String fileName) {

        return audioCacheService != null ?
               audioCacheService.getStatus(fileName) :
               CacheItem.CacheStatus.NONE;
    }

    /**
     * The url of the shown episode, or "" when there is no playlist or no item at trackIndex;
     * callers reject empty values.
     */
    private String getCurrentFile() {

        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);

            return item != null ? item.url : "";
        }

        return "";
    }

    /**
     * 0 when the seek bar view does not exist.
     */
    private int getSeekPosition() {

        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Cache status wins when known; for example a DOWNLOADED file with default PLAYING gives
     * DOWNLOADED, while an unbound cache or NONE gives the default.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileName, CacheItem.CacheStatus defaultState) {

        final CacheItem.CacheStatus status = audioCacheService != null ?
                                             audioCacheService.getStatus(fileName) :
                                             CacheItem.CacheStatus.NONE;

        return status != CacheItem.CacheStatus.NONE ? status : defaultState;
    }

    private void setStatusText(final String text) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label text.
     */
    private void setStatusState(final CacheItem.CacheStatus status) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Without the cache service the label is left unchanged.
     */
    private void updateStatusFor(String fileName) {

        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

            setStatusState(status);
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's click handler at the matching
     * action, so a tap anywhere on the buttons toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {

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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Displays the episode at index and makes it the current one for every other method. An index
     * with no item is ignored and trackIndex stays unchanged. Otherwise trackIndex is set first,
     * so the status, progress, menu and playback refreshes at the end all use the new url.
     */
    private void showTrack(int index) {

        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);

        if (item == null)
            return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        if (item.publishedDate != null && item.publishedDate.length() > 0) {
            Date pubDate = DateParser.parse(item.publishedDate);
            Date today = new Date();

            if (pubDate != null) {
                // A relative time with minute resolution and abbreviated units; for example an
                // episode published two days before now shows as about "2 days ago".
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(),
                                                           DateUtils.MINUTE_IN_MILLIS,
                                                           DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // A date string that cannot be parsed is shown as it is.
                date = item.publishedDate;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);

        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null) {
            // Track numbers are shown one-based: index 0 in a 12-item playlist reads as 1 of 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);

        if (date != null && date.length() > 0) {

            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }

        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);

        // Missing descriptions show the no_description text instead of an empty view.
        if (description == null)
            description = getString(R.string.no_description);

        if (textView != null) {
            textView.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if ("".length() > 0) {

            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        updateStatusFor(item.url);

        // The download bar stays visible only while the new track is downloading.
        if (getCacheState(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Saved position first; the duration-based max set just below may then replace a max that
        // restoreProgress raised.
        restoreProgress(item.url);

        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));

            if (getSeekBar() != null) {
                // The bar's max is duration times 1000; for example a duration of 1800 gives
                // 1800000.
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoItem();
        updateMenuItems();
        // Brings the buttons, blink and label into line with the service's state for the new
        // track.
        updatePlaybackState();

        getActivityTitleForAnalytics();

        // Category combines "Podcast" with the podcast title found by podcastId, for example
        // "Podcast (title)".
        String category = "Podcast" + " (" + AppUtils.getPodcastTitle(this, podcastId) + ")";

        Analytics.trackEvent(category, "Show Track", title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    private void updateGotoItem() {

        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (visible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {

        return true;
    }

    @Override
    public void onBackPressed() {

        // finish is called before the default back handling.
        finish();

        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        // Analytics use the activity title string rather than the episode title.
        return getString(R.string.Podcast24414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A new launch intent can bring a new playlist from the manager; the current one is kept if
     * the manager has none, and the track changes only when TRACK_INDEX is given.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24414_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
                playlist = newPlaylist;

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
        }
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared static checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the playlist from the manager if needed and shows the saved track, or the launch
     * intent's one. It then reads the play mode, binds the player and cache services unless
     * already bound or binding, registers the receivers once, and refreshes the seek bar, which
     * does nothing until the player service has connected.
     */
    @Override
    public void onStart() {
        int trackToShow = -1;

        super.onStart();

        if (playlist == null)
            playlist = Podcast24414_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {

            // A track already shown, or restored from saved state, takes priority over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                trackToShow = trackIndex;
            } else {
                final Intent intent = getIntent();

                if (intent != null) {
                    trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }

            if (trackToShow != -1) {
                showTrack(trackToShow);
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Set before binding so a second onStart while the bind is pending does not bind
            // again; onStop and a successful unbind clear it.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(),AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the service if needed; the START intent carries player type
            // 2.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it; BIND_IMPORTANT gives the binding higher priority.
            startService(intent);

            bindService(intent, audioCacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24414_cache.dat");
        }

        // Each receiver is created only when its field is null; onStop nulls the fields, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            // The filters also require CATEGORY_DEFAULT, so broadcasts must match both action and
            // category to be delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // No effect until audioService is set; the connection callback repeats this call once
        // bound.
        updateSeekBar();
    }

    /**
     * Applies the bound service's current state to this page the same way the STATE_CHANGED branch
     * does. A service on another track just shows the play button; an unbound service changes
     * nothing.
     */
    private void updatePlaybackState() {

        if (audioService != null && !isPlayingCurrent()) {
            updatePlayPauseButtons(false);
        } else if (audioService != null) {
            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);

            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheStatus status;

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                startBlink();

                status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();

                status = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }

                // Returns before setStatusState so the buffering text stays.
                return;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();

                startBlink();

                status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            } else
                return;

            setStatusState(status);
        }
    }

    /**
     * Blinking needs blinkText, which setCurrentTime looks up on first use; before that call
     * nothing blinks.
     */
    private void startBlink() {
        if (blinkTimer != null && blinkText != null) {
            blinkTimer.start();

            blinkText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // Stopping leaves the text at whatever visibility the last tick gave it.
            blinkTimer.stop();
        }
    }

    /**
     * Resets only the displayed position; the position saved in the cache is left alone.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The value from getSavedPosition is used as a millisecond position, the unit formatMillis expects.
     * A value of 0 or less leaves the bar as it is.
     */
    private void restoreProgress(String fileName) {

        if (audioCacheService != null) {
            final int pos = audioCacheService.getSavedPosition(fileName);
            if (pos > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < pos) seekBar.setMax(pos);
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            }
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
     * Looks the bar up once and caches it; onStop clears the field so it is found again after a
     * restart.
     */
    private SeekBar getSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The current-time text is the same view the blink timer toggles, hence the field name.
     */
    private void setCurrentTime(String currentTime) {

        if (blinkText == null) {
            blinkText = (TextView) findViewById(R.id.time_current);
        }
        if (blinkText != null) {
            blinkText.setText(currentTime);
        }
    }

    /**
     * Starting the service delivers the intent and keeps the service alive apart from the binding;
     * binding as well gives this page a reference once connected. If already bound, only the bar
     * is refreshed.
     */
    private void startAudioService(Intent serviceIntent) {

        startService(serviceIntent);

        if (!serviceBound) {
            serviceBinding = true;

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {
            updateSeekBar();
        }
    }

    private void setTotalTime(final String totalTime) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Static switch shared by all instances; when false the download, cancel and delete items stay
     * hidden.
     */
    private static boolean enableDownloads = true;

    /**
     * Refreshes the bar from the live player when the service is active on this track, including
     * max, position, total time and the polling loop; otherwise it shows the position saved in the
     * cache. Each call installs a new change listener and ends by updating the play and pause
     * buttons.
     */
    private void updateSeekBar() {
        // The bar is looked up again on every call, so a reinflated view is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
            return;

        boolean isCurrentTrack = playlist != null &&
                                 playlist.isSame(audioService.getPlaylist()) &&
                                 audioService.lastTrackIndex == trackIndex;

        if (audioService.isActive() && isCurrentTrack) {
            // While live the max is the player's duration, in the same unit as its positions.
            seekBar.setMax(audioService.getDuration());

            final int seekPos = audioService.getCurrentPosition();

            if (seekPos > 0) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();

            // An unknown or zero duration shows 0:00 as total time.
            if (duration <= 0) {
                setTotalTime("0:00");
            } else {
                setTotalTime(TimeFormatter.formatTime(duration));
            }

            if (audioService.isPlaying()) {
                // Starts the one-second polling loop in progressUpdater.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            AudioItem audioItem = null;

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioCacheService != null && audioItem != null) {

                final int pos = audioCacheService.getSavedPosition(audioItem.url);

                if (pos > 0) {
                    // The max is raised if needed so a saved position beyond it is not clamped by
                    // the bar.
                    if (seekBar.getMax() < pos) seekBar.setMax(pos);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // No cache entry or no item: the bar goes to 0 and the time text is left as it
                // was.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act: the player seeks only when it is on this track, but the
                // position is always saved to the cache so the next play starts there via SEEK_TO.
                if (fromUser && audioService != null) {
                    final boolean isCurrentTrack = playlist != null &&
                                                   playlist.isSame(audioService.getPlaylist()) &&
                                                   audioService.lastTrackIndex == trackIndex;

                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatTime(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The pause button shows only while the service is playing this very track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Pauses only when the bound player is on this playlist and track: it marks the file PAUSED in
     * the cache and sends the PAUSE action to the service.
     */
    private void pausePlayback() {

        if (audioService == null || playlist == null)
            return;

        final boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) &&
                                       audioService.lastTrackIndex == trackIndex;

        if (!isCurrentTrack)
            return;

        if (audioCacheService != null) {
            // The cache status is set before the service pauses, so the label is already PAUSED
            // when broadcasts arrive.
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }

        final Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under "Track" so onCreate can restore it after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub, seek bar and text views looked up
        // later.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the cache state, unbinds both services, clears the binding flags and service
     * references, and unregisters every receiver so broadcasts stop while the page is hidden; the
     * next onStart rebinds and re-registers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheServiceConnection);

            cacheBound = false;
            // cacheStarted is cleared with cacheBound so the next onStart starts and binds the
            // cache service again.
            cacheStarted = false;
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

        // These two views are found again on next use; the other cached views keep their
        // references.
        statusText = null;
        seekBar = null;
    }
}
