/*
 * Shows one podcast episode from a shared Playlist, with play and pause controls, a seek bar,
 * cache status text and download, cancel and delete menus. It drives two bound services:
 * AudioService for playback and AudioCacheService for downloaded copies and saved positions.
 * onStart picks the playlist and track (from the saved "Track" index, the TRACK_INDEX intent
 * extra, or the playlist the audio service already holds), binds both services and registers three
 * local broadcast receivers; onStop saves the cache, unbinds the services and unregisters the
 * receivers, so any service field may be null between those calls. showTrack sets trackIndex and
 * redraws the episode. Most helpers decide whether this screen's track is the one loaded by
 * comparing the service's playlist and lastTrackIndex with playlist and trackIndex, and broadcasts
 * update the views only when they concern the file shown.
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

import java.util.Date;

public class Podcast24391_Episode extends MivorioActivity {

    /**
     * Static and shared by every instance; nothing in this class changes it. It gates the download
     * entries in both the context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One static checker serves all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not resolved yet. onCreate looks it up once, and showTrack uses it to build the
     * analytics category.
     */
    int podcastId = -1;
    /**
     * Set only by audioConnection and cleared in onStop or on disconnect, so every use must allow
     * for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Filled by audioCacheConnection and cleared like audioService. While it is null, the
     * download, delete and status helpers fall back to sending intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Flipped on every blinkRunnable tick, so it holds the visibility the next tick will apply.
     */
    private boolean statusVisible;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index into playlist of the episode shown, or -1 when none is shown. Only showTrack sets it
     * after creation, and only to an index whose item exists; onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;

    private int toolbarSwatchColor;
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set before bindService is called and cleared only in onStop, so onStart and
     * startAudioService do not issue a second bind while a connection is pending.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Together with cacheBound, this stops onStart from starting and binding the cache service
     * again while a bind is pending or already done.
     */
    private boolean cacheBindRequested;
    private boolean shareEnabled = true;
    /**
     * Re-read from preferences on every onStart. It is used by the play button and by context item
     * 15; stream item 14 always passes STREAM instead.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Main-thread handler; the DELETED broadcast uses it to restore the normal status text after a
     * delay.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Default tint kept until applyToolbarColor replaces it with the swatch text colour or a theme
     * contrast colour.
     */
    private int toolbarTintColor = 0xdfffffff;
    /**
     * Both listeners are created once, so updatePlayButtons can swap them on buttonsView without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24391_activity_title);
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
        // Reachability of the parent screen is decided by the shared ParentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a string-array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A swatchTextColor of -1 means no swatch text colour. In that case the toolbar_theme
     * attribute is resolved, and its contrast colour becomes the tint when the attribute exists;
     * otherwise the previous tint stays. The tint is then applied to the play and pause icons and
     * to the five text views of the header, skipping any view the layout lacks.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            // No swatch text color defined, fall back to the toolbar theme
            int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A result of 0 means the theme defines no toolbar_theme attribute; the tint then
            // keeps its current value.
            if (res != 0) {
                res = ThemeUtils.resolveThemeColor(this, res);
                toolbarTintColor = ThemeUtils.toContrastColor(res);
            }
        } else {
            toolbarTintColor = swatchTextColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps only the icon's alpha shape and fills it with the tint colour, so the
            // icon takes the colour whatever its original colour was.
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView curTime = (TextView)findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(toolbarTintColor);
        }

        TextView statusTxt = (TextView)findViewById(R.id.status_text);
        if (statusTxt != null) {
            statusTxt.setTextColor(toolbarTintColor);
        }

        TextView totTime = (TextView)findViewById(R.id.time_total);
        if (totTime != null) {
            totTime.setTextColor(toolbarTintColor);
        }

        TextView trackTxt = (TextView)findViewById(R.id.track_text);
        if (trackTxt != null) {
            trackTxt.setTextColor(toolbarTintColor);
        }

        TextView dateTxt = (TextView)findViewById(R.id.date_text);
        if (dateTxt != null) {
            dateTxt.setTextColor(toolbarTintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatchColor of -1 leaves both backgrounds untouched, but the text tint is still
        // applied below.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    /**
     * AudioCacheService reports NONE for files it does not know, and NONE is also assumed when the
     * service is unbound. Either way the caller's fallback is shown instead. Example:
     * syncPlaybackState passes PLAYING, so a track streamed without a cache entry shows PLAYING
     * rather than the NONE label.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus invalidStatus) {
        CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) {
            return invalidStatus;
        } else {
            return status;
        }
    }

    /**
     * Looked up lazily because onStop clears seekBar, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY show as an empty line rather than a label. Every other status shows its
     * own label for this context.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The live position is saved only when this screen's track is the one loaded in the audio
     * service; otherwise only the status is written. A position of -1, whether set here or
     * returned by the service, also saves status only. Does nothing while the uri, the cache
     * service or the playlist is missing.
     */
    private void saveProgressAndStatus(String uri, CacheItem.CacheStatus status) {
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            if (isTrackPlaying()) {
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(uri, position, status);
                return;
            }
            audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * Acts only when the service holds this playlist and its lastTrackIndex equals trackIndex. The
     * cache is marked PAUSED first, then a PAUSE intent is sent through startService, so the pause
     * arrives as a service command rather than a direct call.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (isPlaylistPlaying() && audioService.lastTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    private boolean isDownloading(String filename) {
        return (audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Returns false while the cache service is unbound, so the cancel entries stay hidden.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * False while the cache service is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, including NONE, PAUSED and ERROR.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers compare this value
     * with broadcast uris, so they reject empty uris first; isCurrentFile and the receivers do.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.url;
            }
        }
        return "";
    }

    /**
     * Checks only that the service holds this playlist and that its lastTrackIndex is this track.
     * It does not check whether audio is sounding, so it is also true while the track is paused or
     * stopped.
     */
    private boolean isTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()));
    }

    /**
     * Compares with the playlist's own current index rather than with the service's
     * lastTrackIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whichever of its tracks is loaded.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateStatus(String filename) {
        if (audioCacheService != null) {
            setStatus(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Writes free text over the status label; setStatus or later broadcasts replace it.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a saved position above zero is applied. The maximum is raised first when needed,
     * because a SeekBar clamps progress to its max. Example: with max 60000 and a saved position
     * of 75000, the max becomes 75000 and the bar shows 75000 rather than 60000.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService == null) {
            return;
        }
        int p = audioCacheService.getSavedPosition(filename);
        if (p > 0) {
            if (getSeekBar() != null) {
                if (seekBar.getMax() < p) seekBar.setMax(p);
                seekBar.setProgress(p);
                setCurrentTime(TimeFormatter.formatTime(p));
            }
        }
    }

    /**
     * Shows "go to current track" when the service holds this playlist, a track is shown and the
     * playlist's current index differs from it. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean menuVisible = gotoCurrentTrackItem.isVisible();
            boolean showMenu = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack());

            if (menuVisible != showMenu) {
                gotoCurrentTrackItem.setVisible(showMenu);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void updateMenuItems() {
        // Update the download/delete/cancel download menu items based on the current file's status
        boolean invalidateMenu = false;

        // Each item's visibility is compared with the new value, and the menu is invalidated once
        // at the end only if something changed, which avoids rebuilding the menu on every progress
        // broadcast.
        if (audioCacheService != null && playlist != null) {
            String targetFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // "Remote" means downloadable with no cached copy. Download and cancel require it; delete
            // requires a downloadable item with a cached copy.
            boolean isRemote = (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(targetFile));

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                // Download is offered only for a downloadable item with no cached copy whose
                // status still allows a download.
                boolean isVisible = isRemote && canDownload(targetFile);

                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isRemote && isDownloading(targetFile);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
        } else {
            // With no cache service or no playlist, all three file actions are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            // Invalidating the menu triggers onPrepareOptionsMenu, which recomputes the same items
            // with its own rules.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * startService keeps the audio service running after this screen unbinds. The bind is made
     * only once: when already bound, the seek bar is refreshed right away; otherwise
     * audioConnection refreshes it when the connection arrives.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);

        // Wait for the AudioService to connect so we can update the controls
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }

    }

    /**
     * Checks run in a fixed order: local file or asset plays with a seek, a live stream plays
     * without one, a non-downloadable item does nothing, an unbound cache shows a toast, a cached
     * file plays, STREAM plays from the network, and any other player type queues a download.
     * Returns early on a null playlist, an invalid trackIndex or a missing item.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service before the intent is sent, so the TRACK_INDEX
        // extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        Intent playIntent;

        if (item.isLocalFile() || item.isLocalAsset()) {
            playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            // The seek bar position becomes the start point and is also saved as the item's
            // progress, so a later visit resumes from the same spot.
            int seekTo = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.url, seekTo);
            }
            setStatus(CacheItem.CacheStatus.PLAYING);

            startAudioService(playIntent);
            return;
        }

        // A live stream is sent without SEEK_TO and without saving progress.
        if (item.isLiveStream()) {
            playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            setStatus(CacheItem.CacheStatus.STREAMING);
            startAudioService(playIntent);
            return;
        }

        if (item.isLiveStream() || !item.isDownloadable()) {
            return;
        }

        // Every later branch needs the cache service, so an unbound cache ends here with a toast.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasCachedFile(item.url)) {
            playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.url, seekTo);

            CacheItem.CacheStatus status;
            // STREAMING is shown when the service already has this file prepared; otherwise
            // PLAYING.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared()) {
                status = CacheItem.CacheStatus.STREAMING;
            } else {
                status = CacheItem.CacheStatus.PLAYING;
            }
            setStatus(status);

            startAudioService(playIntent);
            return;
        }

        // No cache file
        if (playerType == PlayerType.STREAM) {
            playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.url, seekTo);

            CacheItem.CacheStatus status;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted()) {
                status = CacheItem.CacheStatus.PLAYING;
            } else {
                status = CacheItem.CacheStatus.STREAMING;
            }
            setStatus(status);

            startAudioService(playIntent);
            return;
        }

        // Any other player type downloads instead of playing. The saved progress is set first so
        // the position survives the download. A false result from download shows a toast.
        if (canDownload(item.url)) {
            String filePath = item.url;
            if (filePath != null && filePath.length() > 0) {
                // The external storage check comes first; when the storage is not writable, no
                // download is attempted.
                if (StorageUtils.isExternalStorageWritable()) {
                    audioCacheService.setProgress(item.url, getSeekPosition());
                    if (!audioCacheService.download(filePath, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Maps the service state onto the buttons, the time blink and the status. Playing refreshes
     * the seek bar; Paused sets the blink timer going; Stopped resets the bar to 0. Preparing
     * shows "buffering" only for a downloadable item without a cached copy, because cached and
     * local files need no network.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        updatePlayButtons(audioService.isPlaying());

        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlink();

            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
            setStatus(status);
        } else if (state == PlaybackState.Paused) {
            stopBlink();
            setStatus(CacheItem.CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            setStatus(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Also used when a broadcast concerns another track, so the screen shows an idle 0:00 state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is always looked up again here. When the service is active with this track
     * loaded, the bar takes the service's duration and position and positionUpdater is scheduled
     * while audio plays; otherwise the saved cache position, or 0, is shown. A new change listener
     * is installed each time, and the buttons are set last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaying;
        isPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex);

        if (audioService.isActive() && isPlaying) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // One tick after 1000 ms; positionUpdater then keeps re-posting itself while
                // playback lasts.
                seekBar.postDelayed(positionUpdater, 1000);
            }
        } else {
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && currentItem != null) {
                int p = audioCacheService.getSavedPosition(currentItem.url);
                if (p > 0) {
                    if (seekBar.getMax() < p) seekBar.setMax(p);
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormatter.formatTime(p));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Reacts only to user drags. It seeks the service only when this track is loaded, but it
        // always updates the time text and the saved progress. Dragging while another track plays
        // therefore sets where this track will start.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                boolean isPlaying;
                isPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex);
                if (isPlaying) {
                    audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormatter.formatTime(progress));

                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFileName(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing doing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing doing
            }
        });

        boolean isPlayButton;
        // The play button shows unless the service is playing and has this track loaded; the
        // result is inverted for updatePlayButtons.
        isPlayButton = !audioService.isPlaying() || !((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex);
        updatePlayButtons(!isPlayButton);
    }

    /**
     * A null playlist or a missing item returns before trackIndex changes, so an invalid index
     * keeps the previous track on screen.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String artist = "";
        String dateString = "";

        // A parseable date is shown relative to now with minute resolution and abbreviated units;
        // a date DateParser cannot read is shown as it stands.
        if (item.publishedDate != null && item.publishedDate.length() > 0) {
            Date d;
            Date now = new Date();
            d = DateParser.parse(item.publishedDate);
            if (d != null) {
                dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.publishedDate;
            }
        }

        TextView view = (TextView) findViewById(R.id.title_text);
        if (view != null) {
            view.setText(title);
        }

        view = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: trackIndex 0 in a 12-item playlist formats as x_of_y
            // with 1 and 12.
            String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if (view != null) {
                view.setText(trackText);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        view = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (view != null) {
                view.setText(dateString);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        view = (TextView) findViewById(R.id.description_text);
        if (view != null) {
            if (description != null) {
                view.setText(description);
            } else {
                view.setText(getString(R.string.no_description));
            }
        }

        view = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView textView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // The status label comes from the cache, and syncPlaybackState below may then overwrite it
        // with the live playback state.
        updateStatus(item.url);

        CacheItem.CacheStatus status = getCacheStatus(item.url);
        // The download bar stays visible only while this file is still downloading.
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(item.url);

        // item.duration is in seconds, while the seek bar works in milliseconds: 1800 gives a max
        // of 1800000. This runs after restoreProgress, so a saved position above the duration is
        // clamped by setMax.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoItem();
        updateMenuItems();

        // Run last so the service's live state takes priority over the cached status shown above.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
    }

    private CacheItem.CacheStatus getCacheStatus(String fileUrl) {
        return (audioCacheService != null) ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns once onStop has cleared seekBar or the service is gone, which ends the loop. While
     * paused it updates once without re-posting; while playing it re-posts every 1000 ms. A
     * position for another track leaves the bar alone.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isPlaying;
                isPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex);

                if (isPlaying) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * isPlaying shows the pause button and hides play, or the reverse. buttonsView gets the click
     * listener for the same action, so tapping the row pauses or plays to match the visible icon.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Handle updating the play/pause button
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
     * Used for the Paused state; it starts blinkTimer, so blinkRunnable keeps flashing the current
     * time while playback is paused.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Used for Playing, Stopped and Preparing; it stops blinkTimer and forces the time text
     * visible. If currentTimeText has not been found yet, nothing happens.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run applies statusVisible and then flips it, so consecutive runs alternate between
     * visible and invisible.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    };

    /**
     * Field initializers run in source order, so blinkRunnable is already assigned when it is
     * passed here.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Skips ids already present, so building the menu twice or hitting overlapping branches never
     * adds duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileName())) {
                if (downloadEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String targetFile = getCurrentFileName();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(targetFile);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) &&
                            (status != CacheItem.CacheStatus.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // isTrackPlaying is false while the service is null, so the || stops before
                // audioService is dereferenced and Play is always added here.
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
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

            // Rewind appears only when the seek bar is past zero; delete appears whenever a cached
            // copy exists.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that return skip analytics. Cases that break (11 once its download is started, 14 and
     * 15) fall through to the "Play" analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this autoplay PendingIntent from matching an
                        // earlier one, which would otherwise be reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24391.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileName(), false, true, autoplayIntent);
                            break;
                        }
                        // With the cache service unbound, the same download is requested by
                        // starting AudioCacheService with a DOWNLOAD intent that carries the
                        // autoplay PendingIntent.
                        Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;

            case 12:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                break;

            case 15:
                // Play
                startPlayback(playMode);
                break;

            case 16:
                // Pause
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;

            case 18:
                // Rewind
                if (isPlaylistPlaying()) {
                    // Rewinds whichever track the service has loaded and clears the saved progress
                    // of the playlist's current item. The visible bar resets only if that track is
                    // the one shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                    return true;
                }
                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24391");
        return true;
    }

    /**
     * Most cases return directly. Share breaks out of the switch so its ACTION_SEND intent is
     * started after it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // The toast reports a missing playlist or, when the playlist has no current index,
                // that no track is current.
                int msgResId = R.string.error_no_playlist;
                if (playlist != null) {
                    int idx = playlist.getCurrentIndex();
                    if (idx != -1) {
                        showTrack(idx);
                        return true;
                    }
                    msgResId = R.string.no_current_track;
                }
                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Builds "title (author, source, date) url". Each part is optional, and a date
            // DateParser cannot read is dropped. Example: title T, author A, no source and a valid
            // date D gives "T (A, D) url". With no author, source or date, no parentheses are
            // added.
            case R.id.share: {
                String message = "";
                String episodeName = getTitle().toString();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String title = item2.title;
                        String author = item2.artist;
                        String source = item2.album;
                        String pubDate = item2.publishedDate;

                        boolean hasPart1 = (author != null && author.length() > 0);
                        boolean hasPart2 = (source != null && source.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        if (hasPart1 || hasPart2 || hasDate) {
                            title += " (";
                            Date publishDate;

                            if (hasPart1) {
                                title += author;

                                if (hasPart2) {
                                    title += ", " + source;
                                }

                                if (hasDate) {
                                    publishDate = DateParser.parse(pubDate);
                                    if (publishDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPart2) {
                                title += source;

                                if (hasDate) {
                                    publishDate = DateParser.parse(pubDate);
                                    if (publishDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                publishDate = DateParser.parse(pubDate);
                                if (publishDate != null) {
                                    title += DateUtils.formatDateTime(this, publishDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }

                        message = title + " " + item2.url;
                    }
                    // Whenever a playlist exists, the shared text is this message, replacing the
                    // activity title.
                    episodeName = message;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes through the listening_to format string as its only argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeName));
                break;
            }

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so updateGotoItem and updateMenuItems can change visibility
        // without the menu object.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is off, the share item is removed from the inflated menu instead of being
        // hidden.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // Delegates to the base class overload with the inflater and an extra flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs after every invalidation and recomputes visibility from scratch. Cancel here covers
     * both queued and downloading files, and all three file actions also depend on
     * downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable/disable menu items based on the current playlist

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int currentIndex = playlist.getCurrentIndex();
                // Hidden when the service plays another playlist, when there is no current index,
                // or when the current track is already shown.
                gotoCurrentTrackItem.setVisible(isPlaylistPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (audioCacheService != null) && playlist != null) {
            String targetFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(targetFile));

            if (downloadItem != null) {
                downloadItem.setVisible(isRemote && canDownload(targetFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(targetFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The intent is stored with setIntent so later getIntent calls see it. The playlist is
     * replaced only when the manager has one, and the track changes only when TRACK_INDEX is
     * present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);

        Playlist currentPlaylist = Podcast24391_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }

        // Jump directly to the specified track if one was specified in this intent
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Inflates the controls stub, wires the buttons and registers them for long-press context
     * menus, then resolves the podcast id. A saved or intent track is shown only if playlist is
     * already set; onStart handles it otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24391_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 leaves the inflated layout with the id from its own layout
            // file.
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                // Couldn't inflate the stub...
                stub.setVisibility(View.GONE);
            }
        }

        // Handle updating the play/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24391");
        }

        if (savedInstanceState != null) {
            // Restore the previous track id, if present
            trackIndex = savedInstanceState.getInt("Track");
            // showTrack is skipped while playlist is null; onStart later shows this restored index
            // because trackIndex is no longer -1.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent theIntent = getIntent();
            if (theIntent != null) {
                int index = theIntent.getIntExtra("TRACK_INDEX", -1);
                // The manager's playlist replaces the field before the intent's index is shown, so
                // the index refers to that playlist.
                playlist = Podcast24391_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme-based tint until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The field survives onStop, so a playlist already chosen is kept across restarts.
        if (playlist == null) {
            playlist = Podcast24391_PlaylistManager.getCurrentPlaylist();
        }

        // Jump directly to the specified track if one was specified in this intent
        if (playlist != null) {
            int trackIndex;
            // A track already shown takes priority over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent theIntent = getIntent();
                if (theIntent != null) {
                    trackIndex = theIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with START only connects the service; playback is requested later by
        // startAudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it outlives this screen. If it is
        // already bound, the shared file is reselected and this podcast's file merged in, in the
        // same order as audioCacheConnection uses.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24391_cache.dat");
        }

        // Listen for state changed broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Listen for filedownload broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory("android.intent.category.DEFAULT");

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, dlFilter);
            }
        }

        // Listen for audiocache broadcasts
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Draws the saved position straight away; audioConnection refreshes it again once the
        // service binds.
        updateSeekBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onStop() {
        super.onStop();

        // The cache save is requested before audioCacheService is set to null below, so it still
        // gets the live reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // The flags are reset with each unbind so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so getSeekBar and setStatus look the views up again, and so positionUpdater
        // stops on its next tick.
        statusText = null;
        seekBar = null;
    }

    /**
     * Adopts the service from the binder's reference and then reconciles playlists. An empty
     * service playlist takes ours; an equal one replaces ours, so both share one object; a
     * different one is replaced only if it is not preparing, playing or paused. Without a playlist
     * of its own, the screen takes over the service's playlist when that playlist names this
     * class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // A cleared reference leaves serviceBound false, so onStop will not try to unbind.
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                } else {
                    // Don't clobber a track that is preparing, playing or paused
                    if (serviceList.playbackState != PlaybackState.Preparing &&
                            serviceList.playbackState != PlaybackState.Playing &&
                            serviceList.playbackState != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Update menu items
                supportInvalidateOptionsMenu();

                // Paused on the track shown here: the time text starts blinking to match the
                // paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    AudioItem splaylistItem = playlist.getCurrentItem();
                    if (splaylistItem != null && splaylistItem.isSameTrack(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }

            } else {
                // No current playlist in this activity
                // Check to see if the AudioService is playing
                Playlist playlist = audioService.getPlaylist();
                // Only playlists played with player type 2 are considered. Ownership is accepted
                // on an exact class-name match or when the class name contains the playlist's
                // suffix.
                if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Does this activity claim ownership of the playlist?
                    String myClassName = Podcast24391_Episode.this.getClass().getName();
                    if (myClassName.equals(playlist.activityClassName) || myClassName.contains(playlist.activityClassSuffix)) {
                        // Yes -- switch to the playlist in playback
                        Podcast24391_Episode.this.playlist = playlist;
                        showTrack(Podcast24391_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays set, so onStart does not rebind until onStop resets the flags.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared audio_cache.dat is selected first and this podcast's cache file
                // merged into it, then the shown track's status and menus are refreshed.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24391_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatus(currentItem.url);

                        // When the service has this track loaded, its live position wins and the
                        // saved position is not applied.
                        boolean positionUpdated = false;
                        if (audioService != null) {
                            // Leave the position alone while this track is loaded in the audio service
                            Playlist audioPlaylist = audioService.getPlaylist();
                            boolean isPlaylistMatch = (playlist.isSamePlaylist(audioPlaylist) && (audioService.lastTrackIndex == trackIndex));
                            positionUpdated = isPlaylistMatch;
                        }

                        if (!positionUpdated) {
                            restoreProgress(currentItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Starts playback in the preferred mode and then logs the same "Play" event as the
            // context menu.
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24391");
        }

    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }

    }

    /**
     * Updates the controls from AudioService broadcasts. State changes are applied only when they
     * concern player type 2 and the track shown is the playlist's current track. Position
     * broadcasts also save progress to the cache, a track change moves the screen to the new
     * track, and an error shows the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");

                // Only respond to the notification if the playlist currently being displayed
                // matches the track currently being played
                if (playerType != 2 || playlist == null || audioItem == null ||
                        playlist.getCurrentIndex() != trackIndex || !audioItem.isSameTrack(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();

                    return;
                }

                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
                // null or for an unknown name.
                PlaybackState state = PlaybackState.valueOf(currentState);

                updatePlayButtons((state == PlaybackState.Playing));

                CacheItem.CacheStatus status = null;
                if (state == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();

                    status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
                } else if (state == PlaybackState.Paused) {
                    stopBlink();
                    status = CacheItem.CacheStatus.PAUSED;
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();

                    status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
                } else if (state == PlaybackState.Preparing) {
                    startBlink();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                if (status != null) {
                    setStatus(status);
                }

                // The goto item is refreshed only when playback begins, because that is when the
                // current index can move away from the track shown.
                if (PlaybackState.valueOf(currentState) == PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                // Position broadcasts for other files are ignored. Matching ones move the bar and
                // also save the position as cached progress.
                if (isCurrentFile(uri)) {
                    int p = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.formatTime(p));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, p);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Notification area text has changed.
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // A change is followed only when the service is playing this playlist, so another
                // podcast's track change never moves this screen.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Download progress, cancel and error broadcasts from FileDownloader, applied only to the
     * current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total, the message shows bytes of total and the bar is sized
                    // from kilobyte values of both. The bar hides once progress reaches the total.
                    // With an unknown total (0), only the byte count is shown and the bar is left
                    // as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgressMessage(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int p = TimeFormatter.toKilobytes(progress);
                        int t = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(t);
                            downloadProgressBar.setProgress(p);
                            downloadProgressBar.setVisibility((p < t) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // A non-empty error text replaces the status; otherwise the generic ERROR
                        // label is shown.
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Cache service broadcasts, all ignored unless they name the current file. LOADED instead
     * matches either of the two cache file names used in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                // See if there's a matching cache entry for the current track
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24391_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download in progress
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed, now ready for playback
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    hideDownloadProgress();

                    updateMenuItems();

                    // The label shows DOWNLOADED, and the status is also stored with the live
                    // position when this track is loaded in the audio service.
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);

                    saveProgressAndStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // Cache file has been deleted
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    // The "deleted" text is shown now and replaced after 4500 ms by the playback
                    // state, or by the cache status when nothing is playing or paused, since
                    // playback can continue after the cached copy is gone.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (audioService != null) {
                                                        if (audioService.isPlaying()) {
                                                            setStatus(CacheItem.CacheStatus.PLAYING);
                                                        } else if (audioService.isPaused()) {
                                                            setStatus(CacheItem.CacheStatus.PAUSED);
                                                        } else if (audioCacheService != null) {
                                                            setStatus(audioCacheService.getStatus(getCurrentFileName()));
                                                        }
                                                    } else if (audioCacheService != null) {
                                                        setStatus(audioCacheService.getStatus(getCurrentFileName()));
                                                    }
                                                    updateMenuItems();
                                                }
                                            },
                                4500
                        );
                    }

                    Toast.makeText(Podcast24391_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cache download was cancelled
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the error instead of the standard status
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status has changed
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be a CacheStatus constant name, since valueOf
                        // throws for an unknown name; a missing extra is skipped.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
