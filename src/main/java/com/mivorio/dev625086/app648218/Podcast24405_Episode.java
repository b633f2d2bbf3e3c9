/*
 * Displays one episode of a shared playlist and keeps its play, pause, seek and download controls
 * in step with two bound services: a player service that plays playlist items and a cache service
 * that downloads audio files and tracks their status. onStart loads the playlist, shows the track
 * at trackIndex, binds both services and registers three local broadcast receivers; onStop asks
 * for the cache to be saved, then unbinds the services and unregisters the receivers. Binding is
 * asynchronous, so audioService and audioCacheService can be null at any time, and methods check
 * them before use. The shown item's URL, from getCurrentFile(), is the key for matching broadcasts
 * and for reading and writing cache status and saved position, so broadcasts about other files are
 * ignored.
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

/**
 * Shows a podcast episode with playback, download and share controls.
 */
public class Podcast24405_Episode extends MivorioActivity {

    // Context menu item ids.
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Runs the delayed status refresh after a DELETED broadcast. The no-argument Handler is tied
     * to the thread that creates the activity, so the posted runnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * cacheBinding marks a bind request in flight and cacheBound a completed connection. onStart
     * binds only when both are false, and onStop clears both so the next start binds again.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Same pair for the player service. startAudioService also sets serviceBinding when it has to
     * bind.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private View buttonsView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    /**
     * Looked up in onCreate while still -1. It is used only to name the podcast in the Show Track
     * analytics event.
     */
    int podcastId = -1;
    /**
     * Playlist index of the shown episode, or -1 when none is shown. showTrack sets it only for an
     * index that holds an item, and onCreate restores it from the saved "Track" value.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareOption = true;
    /**
     * Menu items kept from onCreateOptionsMenu so that updateGotoMenu, updateMenuItems and
     * onPrepareOptionsMenu can toggle them. They stay null until the options menu has been
     * created, and every user checks for that.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Mode used by the play button and by MENU_PLAY. onStart replaces it from the preferences, so
     * a changed default takes effect on the next start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Determines whether the download commands should be offered to the user.
     */
    private static boolean downloadsEnabled = true;

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Plays the shown track in the preferred playMode and logs a Play event. updatePlayButtons
     * also puts this listener on the buttons container whenever playback is not running.
     */
    final class PlayClickListener implements ImageButton.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24405");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * pausePlayback acts only when the player service is on this playlist's shown track, so a tap
     * while another episode plays does nothing.
     */
    final class PauseClickListener implements ImageButton.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Null until audioConnection delivers the service, and null again after a disconnect or
     * onStop.
     */
    private AudioService audioService;
    /**
     * Runs when the player binding completes. It decides which playlist the service and this page
     * share, then refreshes the seek bar, the menu and the blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderService) {
            // The binder holds the service through serviceReference. A cleared reference ends the
            // callback early, leaving serviceBound false.
            ServiceBinder binder = (ServiceBinder) binderService;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Has to follow the assignment above, because updateSeekBar reads audioService to show
            // the live position and duration.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the page adopts the service's instance, so later reads of the
                    // current index and playback state see the service's values directly.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } 
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Don't replace the service's playlist if it is..
                        // - prepared for or
                        // - currently playing or
                        // - paused.
                        
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value every PLAY intent sends and the one the
                        // STATE_CHANGED receiver and the no-playlist branch below test for.
                        audioService.playerType = 2;
                    }
                }
                else {
                    // Set the service's playlist, even if it isn't playing currently.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
                // go-to-track item now that the service is known.
                supportInvalidateOptionsMenu();

                // Stop time blinking if it is running currently.
                if (audioService != null) {
                    // Stops the blink only for a paused service whose current item is the shown
                    // track; for a playing service or another track the blink state is left as it
                    // is.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                            stopTimeBlink();
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, the page takes over the service's playlist only
                // if it is non-empty, was set by player type 2 and names this activity, either by
                // full class name or by containing its suffix.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Check if the service's playlist belongs to this activity.
                    String activityClassName = Podcast24405_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName) ||
                            activityClassName.contains(servicePlaylist.activityClassSuffix)) {
                        playlist = servicePlaylist;
                        // showTrack also sets trackIndex, so the page now follows the service's
                        // current track.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the reference so later null checks skip all service calls until a new
            // connection arrives.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Null until cacheConnection delivers the service, and null again after a disconnect or
     * onStop.
     */
    private AudioCacheService audioCacheService;

    /**
     * On connect, selects the shared cache file, merges this podcast's cache into it, and then
     * restores the shown track's status, seek position and menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binderService) {
            ServiceBinder binder = (ServiceBinder) binderService;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set even when the reference is empty, so onStart will not bind again
            // until onStop clears it.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's cache merged into it.
                // onStart repeats the same pair on later starts while the binding is still held.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24405_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);

                        // Restore the seek bar's progress if this is not handled by updateSeekBar() already.

                        boolean updatedSeekBar =
                                audioService != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.lastTrackIndex == trackIndex;
                        // updatedSeekBar is true when the player service is on this track of this
                        // playlist; updateSeekBar then shows the live position, and the saved one
                        // is not allowed to overwrite it. For example, with the service on track 3
                        // and trackIndex 3 the restore is skipped.
                        if (!updatedSeekBar) {
                            restoreSeekProgress(item.url);
                        }
                    }
                    // Runs even when the index holds no item, since the cache can now be queried
                    // for the download, cancel and delete items.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Registered in onStart when null and set back to null in onStop, so each start registers a
     * fresh receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Each tick flips the current-time view between visible and invisible; timeBlinkOn holds the
     * visibility the next tick applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime has looked up and cached timeCurrentView.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }   
        }
    });

    private boolean timeBlinkOn;
    private SeekBar seekBar;

    /**
     * The downloader and cache receivers follow the same life cycle as audioReceiver: registered
     * in onStart when null, dropped in onStop.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last swatch other than -1 from onToolbarSwatchReady, used as the background of the controls
     * and the header.
     */
    private int toolbarColor;

    /**
     * Taken from Podcast24405_PlaylistManager in onStart or onNewIntent, or from the player
     * service when it connects; null until one of these provides it.
     */
    private Playlist playlist;

    /**
     * Handles cache service broadcasts about the shown file only, comparing each FROM_URI or FILE
     * extra with getCurrentFile(). A match updates the status text, progress bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Cache file loads are not tied to one episode, so only the file name is checked,
                // against the two names this activity switches to and merges.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24405_cache.dat"))) {
                    // This broadcast tells us that the application-specific audio_cache.dat
                    // was just loaded or a user-specific Podcast24405_cache.dat was just merged
                    // into the active cache file. This means that the menu items now have to be
                    // updated.

                    updateMenuItems();
                }
            } 
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the shown file has begun, which changes which download commands
                // apply.
                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } 
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The current file was downloaded.

                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                // Downloaded or already cached: the progress bar goes away and the status reads
                // DOWNLOADED right away, before the cache entry itself is updated.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // Set the status in the file cache as well in order to display it
                    // correctly the next time the file is displayed.

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            // -1 means there is no live position. When the player is on this track
                            // its position is stored together with the status, for example
                            // setProgressAndStatus(uri, 42000, DOWNLOADED) while playing at 42000,
                            // so reopening the episode resumes from there.
                            int seekPosition = -1;
                            if (isPlayingCurrent()) {
                                seekPosition = audioService.getCurrentPosition();
                            }

                            if (seekPosition != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // The current file was deleted.

                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {

                    // Shows the deleted message at once; the real status replaces it only after
                    // the delay below.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Get the cache status after 4.5 seconds in order to display
                    // the 'Deleted' message for a while.

                    if (handler != null) {
                        // After 4500 ms the status text shows PLAYING or PAUSED if the player
                        // service reports that state, and otherwise the cache's status for the
                        // file. Without a player service, only the cache status is used.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, while the status refresh is still waiting.
                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast24405_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The current download was cancelled.

                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFile())) {
                    // Cancelled: the status shows CANCELLED. The cache receiver leaves the
                    // progress bar as it is, while the downloader's own CANCELLED broadcast hides
                    // it.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string; without
                    // one the generic ERROR label is used.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra rather than FROM_URI.
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException if the STATUS string is not the
                        // exact name of a CacheStatus constant.
                        CacheItem.CacheStatus c = CacheItem.CacheStatus.valueOf(status);
                        showCacheStatus(c);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies player service broadcasts to the page. State changes drive the buttons, blink and
     * status; position updates move the seek bar and are saved to the cache; track changes move
     * the page to the service's new track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never passes the check for 2 below.
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // True only when the broadcast comes from player type 2 with an item, this
                // playlist's current index is the shown track, and that item matches the
                // playlist's current one. Every other state broadcast falls to the idle branch
                // below.
                boolean stopTimeBlink =
                        playerType == 2 &&
                                playlist != null &&
                                item != null &&
                                playlist.getCurrentIndex() == trackIndex &&
                                item.isSameTrack(playlist.getCurrentItem());

                if (stopTimeBlink) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // The pause button appears for Playing; every other state shows the play
                    // button.
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // Synch the cache status with the player state.

                    if (state == AudioService.PlaybackState.Playing) {
                        // Playing: the seek bar catches up with the service, and the status shows
                        // the cache's status if there is one, else PLAYING. A cached DOWNLOADED
                        // entry therefore keeps its DOWNLOADED label while playing.
                        updateSeekBar();
                        startTimeBlink();
                        CacheItem.CacheStatus c = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(c);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped: progress returns to 0:00 and the status falls back to STOPPED,
                        // which showCacheStatus renders as empty text.
                        resetProgress();
                        startTimeBlink();
                        CacheItem.CacheStatus c = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(c);
                    } else if (state == AudioService.PlaybackState.Preparing) {

                        // Start blinking both on buffering and playing.
                        startTimeBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            // The buffering message is only for downloadable files not yet in the
                            // cache; an unbound cache service counts as not cached.
                            if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // The start of playback can change the playlist's current index, so the
                    // go-to-track item is checked again.
                    if (state == AudioService.PlaybackState.Playing) {

                        // Update the track position.
                        updateGotoMenu();
                    }
                }
                else {
                    // The broadcast is about another track or player, so this page is shown as
                    // idle.
                    resetProgress();
                    updatePlayButtons(false);
                    startTimeBlink();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field, which the next line reads directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    // Store the progress in the cache in order to update the bar's
                    // position correctly the next time the file is started.

                    if (audioCacheService != null) {
                        // Saving each position means the bar is restored correctly when the
                        // episode is shown again without the player on it.
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used in the UI at present.
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // If a different track is now playing switch to that track's details page.

                int activeTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service only while its playlist is the one shown here and the index
                // differs from the shown track.
                if (activeTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(activeTrackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // Show the error status.

                if (audioService != null) {
                    // Shows ERROR only while the player service is bound; the broadcast carries no
                    // file name to match against.
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown file, driving the
     * status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0L);

                    // Known total: an "x of y" message plus a bar measured in kilobytes. An
                    // unknown total (0) gives a message with the byte count alone and leaves the
                    // bar untouched.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgressMessage(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int kbProgress = TimeFormatter.toKilobytes(progress);
                        int kbTotal = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            // Looked up lazily and cached, so later broadcasts reuse the same
                            // view.
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(kbTotal);
                            downloadProgress.setProgress(kbProgress);
                            // The bar hides once kbProgress reaches kbTotal. A final update where
                            // both convert to the same kilobyte count therefore removes it.
                            downloadProgress.setVisibility(kbProgress < kbTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFile())) {
                    // Cancelled: CANCELLED status, bar hidden, and the download commands
                    // re-evaluated.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 &&
                        fileUri.equals(getCurrentFile())) {
                    // Same message rule as the cache ERROR broadcast, but this handler also hides
                    // the progress bar.
                    String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the seek bar up once and caches it. onStop clears the field, so the next call looks it
     * up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar =  (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for the file and uses def only when the cache has no entry or is
     * unbound. For example, DOWNLOADED stays DOWNLOADED, while NONE becomes def.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus def) {
        CacheItem.CacheStatus cacheStatus =
                audioCacheService != null ?
                        audioCacheService.getStatus(fromUri) :
                        CacheItem.CacheStatus.NONE;

        if (cacheStatus != CacheItem.CacheStatus.NONE) {
            return cacheStatus;
        }
        return def;
    }

    /**
     * -1 means no color was given: the tint becomes the contrast color of the toolbar theme's
     * color, and stays unchanged if the theme attribute does not resolve. Any other value is used
     * directly as the tint.
     */
    private void applyToolbarColor(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int textRgb = ThemeUtils.resolveThemeColor(this, themeResId);
                tintColor = ThemeUtils.toContrastColor(textRgb);
            }
        }
        else {
            tintColor = swatchRgb;
        }

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Starts the player service with the intent so it runs on its own, and binds it if not yet
     * bound. When it is already bound, the seek bar is refreshed at once, since no connection
     * callback will follow.
     */
    private void startAudioService(Intent intent) { 
        startService(intent);
        
        if (!serviceBound) {        
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {

            // Update the timer and the seek bar's progress bar.
            
            updateSeekBar();
        }
    }

    /**
     * Skips an id already present in the menu, so no command is listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Decides how the shown track is played. Local files and raw resources play directly. For
     * remote items, a cached copy plays first, then streaming in STREAM mode, and otherwise a
     * download is started. Live streams and non-downloadable remote items are streamed.
     */
    private void playEpisode(PlayerType playMode) {
        // Nothing happens without a playlist or for an index outside it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The bound service gets this playlist, player type 2 and caching before the PLAY
            // intent, which carries only a track index and a seek position.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Remote items only; local files and assets go to the last branch.
                if (!item.isLocalFile() && !item.isLocalAsset()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            // A cached copy takes precedence over the play mode.
                            if (audioCacheService.hasCachedFile(item.url)) {
                                // Play the cached file.

                                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                                // The seek bar's progress is both the resume position sent to the
                                // player and the value written back to the cache.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.url, seekPosition);
                                // STREAMING if the service is already streaming this same file,
                                // otherwise PLAYING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(intent);
                                return;
                            }

                            if (playMode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.url, seekPosition);
                                // PLAYING if the service is already playing this same file from
                                // the cache, otherwise STREAMING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(intent);
                                return;
                            }

                            // Download the file and play it afterwards.

                            if (canDownload(item.url)) {
                                String url = item.url;
                                if (url != null && url.length() > 0) {
                                    // Downloads need writable external storage. The seek position
                                    // is stored first so playback after the download can start
                                    // there.
                                    if (StorageUtils.isExternalStorageWritable()) {
                                        audioCacheService.setProgress(item.url, getSeekPosition());
                                        // download is called with true here, where the plain
                                        // download commands pass false; a false result means the
                                        // download did not start.
                                        if (!audioCacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // While the cache service is unbound, downloadable remote items are
                            // not played in any mode, and only this toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams and non-downloadable items are streamed without a SEEK_TO
                        // extra, and no progress is written to the cache.
                        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        showCacheStatus(CacheItem.CacheStatus.STREAMING);
                        startAudioService(intent);
                    }
                } else {
                    // Local files and assets resume from the seek bar; the cache progress is
                    // written only when the cache service is bound.
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and sets the buttons container's click
     * action to the opposite command, so a tap on it pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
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
     * False while the cache service is unbound, and for files already queued, downloading,
     * downloaded or playing. Any other status, such as NONE, CANCELLED or ERROR, allows a
     * download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Fills the page for the item at index and makes it the shown track; an index without an item
     * changes nothing. It then restores the cache status, seek position, total time and menus,
     * syncs with the player and logs a Show Track event.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;

            String title = item.title;
            String description = item.description;

            // A parsable date is shown relative to now, at minute resolution and in abbreviated
            // form; an unparsable one is shown as the raw text, and an empty one hides the date
            // view.
            String date = "";
            if (item.publishedDate != null && item.publishedDate.length() > 0) {
                Date d = DateParser.parse(item.publishedDate);
                Date now = new Date();
                if (d != null) {
                    CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    date = relativeTime.toString();
                } else {
                    date = item.publishedDate;
                }
            }
            
            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(title);
            }

            TextView trackView = (TextView) findViewById(R.id.track_text);
            // The label is 1-based: trackIndex 2 in a playlist of 10 passes 3 and 10 to the x_of_y
            // string.
            if (trackIndex != -1 && playlist != null) {
                String x_of_y = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                if (trackView != null) {
                    trackView.setText(x_of_y);
                    trackView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
            }

            TextView dateView = (TextView) findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (dateView != null) {
                    dateView.setText(date);
                    dateView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
            }
            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
            if (descriptionTextView != null) {
                // A null description shows the no_description text; an empty one is shown as it
                // is.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionTextView.setText(description);
            }

            String artist = "";
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            updateCacheStatus(item.url);

            // The download bar stays only while the cache reports this file as DOWNLOADING.
            if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Restore the UI to the current file's state.

            restoreSeekProgress(item.url);

            // setMax runs after restoreSeekProgress, so a duration of 90 sets the max to 90000,
            // and a restored progress above that is clamped by the SeekBar. A duration of 0 or
            // less keeps whatever max the bar already had.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(item.duration));

                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            updateGotoMenu();
            updateMenuItems();

            // Synch the seek bar and play button with the service's playback state.

            syncPlaybackState();
            
            // Report this event to the analytics service.

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
        }
    }

    /**
     * True when the page's playlist is the one loaded in the player service, whatever track is
     * playing.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the shown track with the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for the cancel command: both the QUEUED and DOWNLOADING states can be cancelled.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Narrower than isPlaylistActive: it also requires the service's last track index to be the
     * shown one.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex);
    }

    /**
     * Null or empty names never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFile()));
    }

    /**
     * NONE stands in for every status while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the player service is on the shown track of this playlist. The cache is
     * marked PAUSED before the PAUSE intent, so the stored status is set without waiting for the
     * player's broadcast.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.lastTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                // Mark the current file as 'Paused' in the cache.

                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            // Pause playback.   

            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shares statusTextView with showCacheStatus; whichever of the two ran last decides the text.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Returns the shown item's URL, or an empty string with no playlist or item. Because the
     * broadcast handlers reject empty extras, an empty result matches no broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }
        return "";
    }

    /**
     * Without a bound cache service the status text is left as it is.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            showCacheStatus(status);
        }
    }

    /**
     * Looked up once and cached in the same field the downloader receiver uses.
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
     * The value from getSavedPosition() is used directly as the bar's progress and formatted as
     * milliseconds. Zero or less leaves the bar unchanged.
     */
    private void restoreSeekProgress(String fromUri) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getSavedPosition(fromUri);
            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    // Grows the max to fit a saved position beyond it, so setProgress is not
                    // clamped.
                    if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatTime(savedPosition));
                }
            }
        }
    }

    /**
     * The go-to-track item is shown only while the service is bound, a track is shown, the
     * playlist is the service's and the shown track is not the current one. The menu is rebuilt
     * only when the visibility actually changes.
     */
    private void updateGotoMenu() {
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible();
            boolean isVisible = 
                audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (wasVisible != isVisible) {
                goToTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Toggles the download, cancel and delete items from the shown file's cache state, and
     * rebuilds the menu once at the end if any of them changed.
     */
    private void updateMenuItems() {

        // Update action bar / menu items depending on the download status.

        boolean invalidateMenu = false;
        // With no cache service or playlist, all three items are hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        } else {
            String filename = getCurrentFile();
            
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a downloadable item whose file is not yet in the cache; the
            // download and cancel items both require it.
            boolean downloadable = 
                item != null &&
                    item.isDownloadable() &&
                    !audioCacheService.hasCachedFile(filename);
                
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = downloadable && canDownload(filename);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel is offered here only while the cache reports DOWNLOADING for the file.
                boolean isVisible = downloadable && isDownloading(filename);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete needs a downloadable item whose file is in the cache.
                boolean isVisible = (item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
        }
        // Rebuilding the menu calls onPrepareOptionsMenu, which computes these items again from
        // the same state.
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Matches the buttons, blink and status to the player at the moment it is called, using the
     * same per-state rules as the STATE_CHANGED receiver. When the service is on another track,
     * only the play button is shown and the status is left alone.
     */
    private void syncPlaybackState() {
        if (audioService != null && !isPlayingCurrent()) {
            updatePlayButtons(false);
        } else if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            // Synch the cache status with the player state.

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startTimeBlink();
                CacheItem.CacheStatus c = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                showCacheStatus(c);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startTimeBlink();
                CacheItem.CacheStatus c = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                showCacheStatus(c);
            } else if (state == AudioService.PlaybackState.Preparing) {

                // Start blinking both on buffering and playing.
                startTimeBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {

                        // Only show the buffering message if the file isn't cached.

                        if (audioCacheService == null || !audioCacheService.hasCachedFile(item.url)) {
                            // The buffering message appears only for downloadable files without a
                            // cached copy.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs timeCurrentView, which setCurrentTime caches; before that the timer is not started.
     * The view is made visible so each blink cycle starts from the shown state.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00 without touching the cache's saved position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar =  (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker, passing this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press commands built in onCreateContextMenu. Each known id returns true,
     * and any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_STREAM:
                // Streams even when the preferred mode is download.
                playEpisode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24405");
                return true;

            case MENU_PLAY:
                playEpisode(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24405");
                return true;

            case MENU_PAUSE:
                // Pauses only if the service is on the shown track.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            case MENU_STOP: {
                // Stops the service only while it holds this page's playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Uses a request code from RequestCodes.next() for the play PendingIntent
                        // the cache uses to start playback after the download.
                        int reqCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24405.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, reqCode);

                        if (audioCacheService != null) {
                            // Bound cache service: a direct call. Otherwise a DOWNLOAD intent with
                            // AUTOPLAY true and the same PendingIntent starts the cache service.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24405");
                    }
                }
                return true;
            }
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    // A plain download without autoplay, sent as a direct call or as an intent
                    // depending on whether the cache service is bound.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    // Cancel does nothing while the cache service is unbound.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            // Rewinds the service's current track, resets the saved progress of the playlist's
            // current item and moves the bar back only when the shown track is the one playing.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Rewind the cached file progress in sync with the player.

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    // Rewind the seekbar for the current file directly.

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into their stub, wires the play and pause buttons, looks up the
     * podcast id, restores the shown index and applies the theme tint. The playlist and services
     * are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24405_activity_title);

        // The stub is given the episode_controls layout. Passing NO_ID keeps the inflated root's
        // own id instead of the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for the context menu makes a long press on play, pause or the buttons
            // area open the menu built in onCreateContextMenu.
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
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24405");
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; onStart then shows that track once
            // it has a playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24405_PlaylistManager.getCurrentPlaylist();

                showTrack(newIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and player state. Nothing but the header
     * is added while the cache service is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Not-yet-cached downloadable items get download, cancel, stream, pause and stop
            // choices; everything else gets play, pause and stop.
            boolean downloadable = 
                item != null &&
                    item.isDownloadable() &&
                    !audioCacheService.hasCachedFile(getCurrentFile());

            if (downloadable) {
                // Download commands need downloads enabled and a status that canDownload accepts.
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden while the file is streaming, downloading, downloaded, playing
                // or paused.
                boolean canStream = true;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                    canStream = (
                            status != CacheItem.CacheStatus.STREAMING &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING &&
                                    status != CacheItem.CacheStatus.PAUSED);
                }

                if (canStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Play the current file in the default play mode.

                if (audioService == null) {
                    // With no service, isPlayingCurrent() is false, so the condition
                    // short-circuits before audioService is used and Play is always offered.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind the current track to position 0.

            if (seekBar != null) {
                // Rewind appears only when the cached seek bar exists and shows progress above 0.
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            // Delete appears for any cached file, whichever branch ran above.
            if (audioCacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the episode menu and keeps the items that other methods toggle. With sharing
     * enabled, the share item is always shown on the toolbar with the share icon; otherwise it is
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hands over to the base class's three-argument onCreateOptionsMenu with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer changes the view after the activity is gone.
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Called for a new intent while the activity already exists: it adopts the manager's current
     * playlist when there is one and shows TRACK_INDEX. A missing index (-1) keeps the shown
     * track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast24405_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    /**
     * Handles toolbar and overflow commands. Cases that return early skip the shared return true
     * at the end, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind rule as the context menu: service to 0, the playlist's current
                // item's saved progress to 0, and the bar only for the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Update the file's progress in the cache.

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setProgress(item1.url, 0);
                        }
                    }

                    // Rewind the seekbar for the current file directly.

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Shows the playlist's current track, or a toast when the playlist has no current
                // index or there is no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                // break leads to the shared return true at the end of the method.
                break;
            case R.id.share:
                // Builds "title (artist, album, date) url", leaving out the parts that are
                // missing. For example, title "Ep" with artist "A" and a parsable date gives "Ep
                // (A, date) url"; a date that does not parse is dropped. Without a playlist, the
                // activity title is shared instead.
                String trackTitle = "";
                String text = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        trackTitle = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.publishedDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {

                            trackTitle = trackTitle + " (";

                            if (hasArtist) {
                                trackTitle = trackTitle + artist;

                                if (hasAlbum) {
                                    trackTitle = trackTitle + ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle = trackTitle + album;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle = trackTitle + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle = trackTitle + ")";
                        }

                        trackTitle = trackTitle + " ";
                        trackTitle = trackTitle + item1.url;
                    }
                    text = trackTitle;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and offered to any app
                // that accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.listening_to, text));
                startActivity(sendIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on each menu rebuild and sets every toggled item from scratch. It hides all download
     * items when downloads are disabled, the cache service is unbound or there is no playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to-track is visible only when the service holds this playlist and its current
                // index is set and differs from the shown track.
                goToTrackItem.setVisible(isThisPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Show the download options depending on the current track's cache status.

        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable =
                item != null &&
                    item.isDownloadable() &&
                    !audioCacheService.hasCachedFile(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                // Cancel here is offered for both queued and running downloads.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so recreation keeps the shown track.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if needed, shows the track, reads the play mode, binds both services when
     * not already bound or binding, registers the receivers and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24405_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int newIndex = -1;
            // An index already shown takes precedence over the intent's TRACK_INDEX, so returning
            // to the page keeps the same episode.
            if (trackIndex != -1) {
                newIndex = trackIndex;
                showTrack(newIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {

            // Bind to the audio service.

            serviceBinding = true;
            // The player service is only bound here with BIND_AUTO_CREATE; it is started by later
            // startService calls such as the PLAY intent in startAudioService.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds it. BIND_NOT_FOREGROUND keeps this binding from raising the service's
            // priority to the foreground level.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } else if (cacheBound && audioCacheService != null)   {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24405_cache.dat");
        }

        // Each filter lists only the actions its receiver handles, in the default category,
        // registered with the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs last, after the receivers are in place. Any service already bound at this point
        // shows its live position at once.
        updateSeekBar();
    }

    /**
     * Shows either the player's live position and duration, when the service is active on this
     * track, or the cache's saved position. It also installs the drag listener and sets the play
     * and pause buttons.
     */
    private void updateSeekBar() {
        boolean isActiveTrack = false;

        // The bar is looked up again on every call instead of through getSeekBar, which replaces
        // any cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            isActiveTrack =
                playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.lastTrackIndex == trackIndex;

            // For an active track, the service's duration becomes the max and the current position
            // the progress; a position of 0 or less shows 0:00.
            if (audioService.isActive() && isActiveTrack) {
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Keep the position display updated while playing.

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress updater on the bar's handler only while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Otherwise the saved position is restored, growing the max if needed; with no
                // saved position, or with no cache service or item, the bar returns to 0.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int savedPosition = audioCacheService.getSavedPosition(item.url);
                    if (savedPosition > 0) {
                        if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatTime(savedPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isThisTrack = (audioService.lastTrackIndex == trackIndex);
                        // A drag seeks the player only when the service is on this playlist's
                        // shown track. The time label and the cache's saved progress follow the
                        // drag in every case, so a later play resumes there.
                        boolean isStreaming = (isThisPlaylist && isThisTrack);
                        if (isStreaming) {
                            audioService.seekTo(progress);
                        }

                        // Display the updated progress.

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        // Update the progress in the cache.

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

            // The pause button shows only when the service is playing this track; the buttons are
            // only updated when the bar and service both exist.
            boolean isPlaying = audioService.isPlaying() && isActiveTrack;
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Releases everything onStart set up: the cache save request is made first, while
     * audioCacheService is still set, then both bindings are dropped and their flags cleared so
     * the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped and looked up again later. A pending progressUpdater finds
        // seekBar null and stops rescheduling.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Refreshes the bar and time once a second while the player is playing or paused, but only
     * moves them when the service is on the shown track. It reschedules itself only while playing,
     * so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrack = audioService.lastTrackIndex == trackIndex;
                boolean isStreaming = isThisPlaylist && isThisTrack;
                if (isStreaming) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reschedule the update while the player is playing.

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A swatch other than -1 colors the controls and header backgrounds. The text color is always
     * passed to applyToolbarColor, where -1 falls back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textRgb);
    }
}
