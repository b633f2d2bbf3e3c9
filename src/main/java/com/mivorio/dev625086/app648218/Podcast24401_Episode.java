/*
 * Shows one podcast episode with its details, play and pause buttons, a seek bar, a status line
 * and download, delete and share actions, and keeps them in step with a playback service and a
 * cache service. onStart picks the playlist and track, binds both services and registers three
 * local broadcast receivers. The two service connections reconcile this screen's playlist with the
 * one the playback service holds. Buttons and menus then act either by calling the bound services
 * directly or by sending them action intents, and the receivers repaint the buttons, seek bar,
 * status text and menu items as state, position and download broadcasts arrive. onStop saves the
 * cache, unbinds, unregisters and drops cached views, so every visible period starts from a fresh
 * binding.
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
 * Extends MivorioActivity and overrides its hooks for layout, toolbar swatch, analytics titles and
 * parent navigation. Most view fields are found lazily and may stay null when the layout lacks a
 * view, so each use checks for null. Service fields are filled by the connection callbacks and are
 * cleared in onStop.
 */
public class Podcast24401_Episode extends MivorioActivity
{
    // Context menu item ids
    private static final int AUDIO_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids go into menu.add and are matched by the switch in onContextItemSelected, so each
     * must stay distinct from the others.
     */
    private static final int AUDIO_MENU_DOWNLOAD = 12;
    private static final int AUDIO_MENU_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_MENU_STREAM = 14;
    private static final int AUDIO_MENU_PLAY = 15;
    private static final int AUDIO_MENU_PAUSE = 16;
    private static final int AUDIO_MENU_STOP = 17;
    private static final int AUDIO_MENU_REWIND = 18;
    private static final int AUDIO_MENU_DELETE = 19;

    /**
     * Static, so one value is shared by every instance of this screen. It gates the download
     * entries in both the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * is first built, so every method that toggles them checks for null.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Found lazily from R.id.download_progress by hideDownloadProgress or the download progress
     * receiver.
     */
    private ProgressBar downloadProgress;

    /**
     * Cached lazily by setStatusText and setStatusMessage, and set back to null in onStop so the
     * next start looks the view up again.
     */
    private TextView statusTextView;

    /**
     * Also nulled in onStop; setupSeekBar re-finds it on each call, and progressUpdater stops once
     * it is null.
     */
    private SeekBar seekBar;

    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the receivers
     * below.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created in onStart only while null and set back to null in onStop, so each
     * visible period registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The shown playlist. The audio connection may swap it for the service's own Playlist object
     * when both describe the same list, so current index and playback state are then shared with
     * the service.
     */
    private Playlist playlist;
    /**
     * Non-null only between a successful onServiceConnected and either onServiceDisconnected or
     * onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Flipped on every blink tick to decide whether the elapsed-time label is shown or hidden
     * next.
     */
    private boolean blinkVisible;

    /**
     * Stays -1 until onCreate resolves it; showTrack passes it to AppUtils.getPodcastTitle for the
     * analytics event.
     */
    int podcastId = -1;

    /**
     * Index of the shown episode in playlist; -1 means none shown yet. showTrack sets it only
     * after getItem returns an item for the index.
     */
    private int trackIndex = -1;
    private int swatchColor;

    /**
     * serviceBound is true once connected; serviceBinding is set before bindService so onStart
     * does not issue a second bind while the first is pending. onStop clears both.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBinding;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean showShareItem = true;
    /**
     * Default play mode for the play button and the Play context entry; onStart overwrites it from
     * preferences each time.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Looks the seek bar up only when the field is null, so the cost is paid once per start;
     * returns null when the layout has no seek bar.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status and falls back to defaultStatus when the cache reports
     * NONE or is not bound. Example: a cached file reporting DOWNLOADED returns DOWNLOADED, while
     * NONE with default PLAYING returns PLAYING.
     */
    private CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        } else {
            status = CacheStatus.NONE;
        }
        if (status != CacheStatus.NONE)
        {
            return status;
        }
        else
        {
            return defaultStatus;
        }
    }

    /**
     * Created when the activity is constructed, so its posts run on that thread's looper; the
     * DELETED handler uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();

    private Podcast24401_Episode.PlayClickListener playClickListener = new Podcast24401_Episode.PlayClickListener();

    /**
     * Used for the play button and for the buttons area while nothing plays: starts playback in
     * the preferred mode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24401");
        }
    }

    private Podcast24401_Episode.PauseClickListener pauseClickListener = new Podcast24401_Episode.PauseClickListener();

    /**
     * Used for the pause button and for the buttons area while this track plays; pausePlayback
     * acts only when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Color for the control icons and text; applyToolbarColor replaces it, and keeps this value
     * when no theme color can be resolved.
     */
    private int toolbarColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves both backgrounds as they are, but the text color is still applied
        // below, where -1 means derive it from the theme.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * With foreground -1, takes the contrast color of the theme's toolbar style; if that attribute
     * resolves to 0 the previous toolbarColor is reused. The chosen color then tints the play and
     * pause icons and colors the five time, status, track and date labels.
     */
    private void applyToolbarColor(int foreground)
    {
        if (foreground == -1)
        {
            int toolbarStyleId = ThemeUtils.resolveThemeAttr(Podcast24401_Episode.this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0)
            {
                this.toolbarColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(Podcast24401_Episode.this, toolbarStyleId));
            }
        }
        else
        {
            this.toolbarColor = foreground;
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with toolbarColor.
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(toolbarColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(toolbarColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(toolbarColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(toolbarColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
        {
            dateView.setTextColor(toolbarColor);
        }
    }

    /**
     * Reconciles this screen's playlist with the one the playback service already holds, so
     * opening an episode does not cut off audio started elsewhere.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            // If get() yields no service the method returns before marking the connection bound,
            // leaving serviceBound false.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null)
            {
                return;
            }
            serviceBound = true;
            setupSeekBar();
            // This screen already has a playlist: either hand it to the service or adopt the
            // service's copy.
            if (playlist != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced, tagged with player type
                // 2, the same value the state receiver filters on.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // Adopting the service's own object means later getCurrentIndex calls see the
                    // track the service is on.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                    }
                    else
                    {
                        // A different playlist replaces the service's only when it is not
                        // preparing, playing or paused, so audio started from another list keeps
                        // playing.
                        AudioService.PlaybackState state = serviceList.playbackState;
                        if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Recomputes the options menu, since Go to Track depends on whether the service
                // now holds this playlist.
                supportInvalidateOptionsMenu();
                if (audioService != null)
                {
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem()))
                            {
                                stopBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen takes the service's playlist only when
                // it is non-empty, uses player type 2 and was recorded for this activity class, by
                // exact class name or by containing the stored suffix; it then shows the service's
                // current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = getClass().getName();
                    if (className.equals(serviceList.activityClassName) || className.contains(serviceList.activityClassSuffix))
                    {
                        playlist = serviceList;
                        int index = playlist.getCurrentIndex();
                        showTrack(index);
                    }
                }
            }
        }

        // Called when the connection is lost rather than on unbind; onStop clears the same fields
        // itself when it unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, loads the cache files, refreshes the status line and saved
     * position of the shown track, and updates the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // Set even when get() yields null, so onStop still unbinds this connection.
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // The shared cache file is selected before the per-podcast file is merged into it;
                // onStart repeats the same two calls in the same order when already bound.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24401_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatusFor(item.url);
                        // The saved position is restored only when the playback service is not on
                        // this exact track; otherwise setupSeekBar shows the live position
                        // instead.
                        boolean same = false;
                        if (audioService != null)
                        {
                            same = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
                        }
                        if (!same)
                        {
                            restoreProgress(item.url);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Sends the intent as a start command so the service runs the action, and binds with the same
     * intent only if not yet bound, letting onServiceConnected set up the seek bar; when already
     * bound the seek bar is refreshed at once.
     */
    private void startAndBind(Intent startIntent)
    {
        startService(startIntent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Built on long press of the play button, pause button or buttons area, all registered in
     * onCreate. Apart from the title nothing is added unless both the cache service and a playlist
     * are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // First case: a downloadable item with no cached file, so download, cancel and stream
            // entries are considered.
            if ((item != null && item.isDownloadable()) && !audioCacheService.hasCachedFile(getCurrentFileName()))
            {
                // Download and Download and Play appear only while the cache status allows a new
                // download, as canStartDownload checks.
                if (downloadEnabled && canStartDownload(getCurrentFileName()))
                {
                    addMenuItem(menu, AUDIO_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, AUDIO_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName()))
                {
                    addMenuItem(menu, AUDIO_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus status = getCacheStatus(getCurrentFileName());
                // Stream is hidden while the file is streaming, downloading, downloaded, playing
                // or paused. Example: a QUEUED or CANCELLED status still offers Stream.
                boolean streamVisible = status != CacheStatus.STREAMING &&
                                        status != CacheStatus.DOWNLOADING &&
                                        status != CacheStatus.DOWNLOADED &&
                                        status != CacheStatus.PLAYING &&
                                        status != CacheStatus.PAUSED;
                if (streamVisible)
                {
                    addMenuItem(menu, AUDIO_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // Pause only while the service is on the shown track and playing; Stop also while
                // it is paused there.
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, AUDIO_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, AUDIO_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null)
            {
                if (!(isPlayingThisTrack() && audioService.isPlaying()))
                {
                    addMenuItem(menu, AUDIO_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else
            {
                // Cached or non-downloadable item with the service bound: Play is offered unless
                // the shown track is already playing.
                if (!(isPlayingThisTrack() && audioService.isPlaying()))
                {
                    addMenuItem(menu, AUDIO_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, AUDIO_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, AUDIO_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the bar has moved past 0. It reads the field rather than
            // getSeekBar, so a view dropped by onStop hides the entry.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, AUDIO_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the shown file has a cached copy, whichever branch ran
            // above.
            if (audioCacheService.hasCachedFile(getCurrentFileName()))
            {
                addMenuItem(menu, AUDIO_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids already in the menu, so calling it twice for the same entry still leaves one item.
     * Items use group 0 and order 0, keeping insertion order.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int label)
    {
        MenuItem item = menu.findItem(menuId);
        if (item == null)
        {
            item = menu.add(0, menuId, 0, label);
        }
    }

    /**
     * Cases that break (Stream, Play and Download and Play when an item exists) fall through to
     * the analytics event after the switch; every other case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case AUDIO_MENU_DOWNLOAD:
            {
                // When the cache service is bound it is called directly; otherwise the same
                // request goes out as a DOWNLOAD start intent with the source URL and autoplay
                // false.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case AUDIO_MENU_DOWNLOAD_AND_PLAY:
            {
                // A fresh request code per call keeps each play PendingIntent distinct; it travels
                // with the download request, directly or as the AUTOPLAY_INTENT extra with
                // autoplay true.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24401.createPlayPendingIntent(Podcast24401_Episode.this, playlist, trackIndex, audioItem.title, requestId);
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(getCurrentFileName(), false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Only this path logs the play event; a missing playlist or item returns
                        // true without logging.
                        break;
                    }
                }
                return true;
            }
            case AUDIO_MENU_CANCEL_DOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }
            case AUDIO_MENU_STREAM:
            {
                startPlayback(PlayerType.STREAM);
                break;
            }
            case AUDIO_MENU_PLAY:
            {
                startPlayback(playbackMode);
                break;
            }
            case AUDIO_MENU_PAUSE:
            {
                if (isPlayingThisTrack())
                {
                    pausePlayback();
                }
                return true;
            }
            case AUDIO_MENU_STOP:
            {
                // STOP is sent only when the service holds this playlist, so a list started from
                // another screen is not stopped from here.
                if (!isPlaylistLoaded())
                {
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            }
            case AUDIO_MENU_REWIND:
            {
                // Seeks the service to 0 and stores zero progress for the playlist's current item,
                // which may differ from the shown one; the bar and label reset only when the
                // service is on the shown track.
                if (isPlaylistLoaded())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case AUDIO_MENU_DELETE:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            }
            default:
                // Ids not handled here are left to the superclass.
                return super.onContextItemSelected(item);
        }
        // Reached only through a break above; records a play event for this podcast.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24401");
        return true;
    }

    /**
     * STOPPED and READY clear the line; any other status shows its own label, for example PAUSED
     * shows the paused label.
     */
    private void setStatusText(CacheStatus status)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusTextView.setText("");
            }
            else
            {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free text for messages with no CacheStatus, such as buffering, download byte counts and
     * error details.
     */
    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    /**
     * The elapsed and total labels are cached the first time they are found; a missing view makes
     * these calls no-ops.
     */
    private void setCurrentTime(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * False without a cache service; otherwise true for any status except queued, downloading,
     * downloaded or playing, so NONE, CANCELLED and ERROR all allow a new download.
     */
    private boolean canStartDownload(String fileName)
    {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheStatus.QUEUED &&
               status != CacheStatus.DOWNLOADING &&
               status != CacheStatus.DOWNLOADED &&
               status != CacheStatus.PLAYING;
    }

    /**
     * Only DOWNLOADING counts here; updateDownloadMenuItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu also count QUEUED.
     */
    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    /**
     * No-op until the cache service is bound; the cache connection calls it again once it is.
     */
    private void updateStatusFor(String fileName)
    {
        if (audioCacheService != null)
        {
            setStatusText(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * Makes track the shown episode: trackIndex is set only when the playlist returns an item, so
     * an out-of-range index leaves the screen unchanged. It then fills the text views, status,
     * position, duration and menus, syncs with the service and logs a show-track event.
     */
    private void showTrack(int track)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(track);
            if (item != null)
            {
                trackIndex = track;

                String trackName = item.title;
                String description = item.description;
                String dateString = "";

                // A parsable date becomes relative text at minute resolution with abbreviated
                // months, measured against now; an unparsable one is shown as the raw string.
                if (item.publishedDate != null && item.publishedDate.length() > 0)
                {
                    Date date = DateParser.parse(item.publishedDate);
                    Date currentDate = new Date();
                    if (date != null)
                    {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else
                    {
                        dateString = item.publishedDate;
                    }
                }

                // Episode title
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(trackName);
                }

                // Track number within playlist
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The index is 1-based for display: index 0 in a 12-item playlist passes 1 and
                    // 12 to the x_of_y string.
                    String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackStatus);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackTextView != null) trackTextView.setVisibility(View.GONE);
                }

                // Publication date
                TextView dateView = (TextView)findViewById(R.id.date_text);
                // An empty date string hides the date view instead of showing a blank line.
                if (dateString != null && dateString.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(dateString);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null) dateView.setVisibility(View.GONE);
                }

                // Description.
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    // A null description shows the no_description string rather than empty text.
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }

                // Podcasters.
                CharSequence artistName = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if (artistName.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(artistName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                updateStatusFor(item.url);
                CacheStatus status = getCacheStatus(item.url);
                // The download bar stays visible only while this file is downloading, so switching
                // to another track hides a bar left from the previous one.
                if (status != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // Runs before the duration is applied, so a positive duration below sets the bar's
                // maximum after any raise made here.
                restoreProgress(item.url);
                // A duration of 0 or less leaves the total label and bar maximum as they were.
                // Otherwise the maximum is duration times 1000, so 90 gives 90000.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateMenuVisibility();
                updateDownloadMenuItems();

                // Service state is synced last, after the saved progress is drawn, so a playing or
                // stopped service overrides it.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String podcastName = AppUtils.getPodcastTitle(this, podcastId);
                Analytics.trackEvent("Podcast (" + podcastName + ")", "Show Track", trackName);
            }
        }
    }

    /**
     * Go to Track is visible only with the service bound, a track shown, the service holding this
     * playlist, and its current index elsewhere. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateMenuVisibility()
    {
        if (goToTrackItem != null)
        {
            boolean oldValue = goToTrackItem.isVisible();
            boolean newValue = audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack();
            if (oldValue != newValue)
            {
                goToTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only the track index survives recreation; onCreate reads it back under the same key.
        state.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: views are found after the superclass sets the layout, and the track
        // can be shown only after podcastId is resolved for analytics.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24401_activity_title);

        // The controls stub is filled with episode_controls; NO_ID lets the inflated layout keep
        // its own root id instead of the stub's.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Both buttons and the surrounding area get click listeners and context-menu registration,
        // so a long press anywhere on the controls opens the audio menu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        // Resolved once from this screen's fully qualified name string.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24401");
        }

        // A restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it once it loads the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist set but no track yet, the intent's TRACK_INDEX picks the episode and the
        // manager's current playlist replaces the field before showing.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24401_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Gives controls a theme-derived color until onToolbarSwatchReady delivers a swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * For a reused instance the new intent is stored, so later getIntent calls see its extras; the
     * manager's playlist replaces the field only when non-null, and a TRACK_INDEX of -1 keeps the
     * shown track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast24401_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Captures the items the other menu methods toggle, and either pins share to the action bar
     * with its icon or removes it. The superclass three-argument variant builds the rest.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Go to Track needs the service to hold this playlist with a current index other than the
     * shown one. Download and cancel appear only for a downloadable item that is not yet cached,
     * delete only for one that is.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Example: service holds this playlist at index 3 while index 1 is shown, so the
                // item shows; at index 1, or with index -1, it hides.
                goToTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }
        // Without downloads enabled, a bound cache service and a playlist, all three download
        // items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showIcons = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileName);
            if (downloadItem != null)
            {
                downloadItem.setVisible(showIcons && canStartDownload(fileName));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(showIcons && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Preferences and share break to startActivity with the intent they built; every other handled
     * item returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }
            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.goto_current_track:
            {
                // Jumps to the playlist's current index, or shows a toast when there is no current
                // track or no playlist.
                int messageId;
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else
                {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind:
            {
                // Same rewind steps as the context menu: seek to 0, zero the saved progress of the
                // current item, reset the bar only for the shown track.
                if (isPlaylistLoaded())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.share:
            {
                // Without a playlist the subject stays the activity title.
                String shareText = "";
                String subject = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String category = audioItem.album;
                        String pubDate = audioItem.publishedDate;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasCategory = category != null && category.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Details join with commas inside parentheses. Example: title Ep 5, author
                        // Ann, category News and a parsable date give Ep 5 (Ann, News, date), then
                        // a space and the URL; a date that fails to parse is dropped.
                        if (hasAuthor || hasCategory || hasDate)
                        {
                            String details = title + " (";
                            if (hasAuthor)
                            {
                                details = details + author;
                                if (hasCategory)
                                {
                                    details = details + ", " + category;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasCategory)
                            {
                                details = details + category;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + audioItem.url;
                    }
                    // Whenever a playlist is set, the built share text replaces the title as the
                    // subject passed to the listening_to string.
                    subject = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
            }
            case R.id.stop:
            {
                // STOP is sent only when the service holds this playlist.
                if (isPlaylistLoaded())
                {
                    startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist matches with this one.
     */
    private boolean isPlaylistLoaded()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Compares the playlist's current index with the shown one; with the service's playlist
     * adopted, that index follows the service.
     */
    private boolean isCurrentTrack()
    {
        if (playlist == null) return false;
        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Uses the service's lastTrackIndex, so it stays true while paused or after playback ends as
     * long as the last index matches the shown one.
     */
    private boolean isPlayingThisTrack()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex);
    }

    /**
     * True when fileName equals the shown track's URL; null or empty names give false, so the
     * empty name returned with no track never matches.
     */
    private boolean isPlayingFile(String fileName)
    {
        if (fileName == null || fileName.length() <= 0) return false;
        return fileName.equals(getCurrentFileName());
    }

    /**
     * NONE stands for both no status and no bound cache service.
     */
    private CacheStatus getCacheStatus(String fileName)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(fileName);
        }
        else
        {
            return CacheStatus.NONE;
        }
    }

    /**
     * Returns the shown item's URL, used as the cache key everywhere here, or an empty string when
     * no item is shown.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Needs a valid trackIndex. Items that are not streamed, or are live streams, go straight to a
     * PLAY intent; streamed downloadable items either play the cached copy, stream, or start a
     * download, depending on cache state and mode.
     */
    private void startPlayback(PlayerType mode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null)
        {
            // The playlist is handed over before the intent is sent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            if (item.isStreamed() && !item.isLiveStream())
            {
                if (!item.isLiveStream() && item.isDownloadable())
                {
                    if (audioCacheService != null)
                    {
                        // A cached copy plays from the bar's position, which is also saved as
                        // progress; the status shown depends on whether the service already has
                        // this URL prepared.
                        if (audioCacheService.hasCachedFile(item.url))
                        {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int playPosition = getSeekProgress();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", playPosition);
                            audioCacheService.setProgress(item.url, playPosition);
                            CacheStatus newStatus;
                            if (audioService != null &&
                                isPlayingFile(audioService.getCurrentItem().url) &&
                                audioService.isPrepared())
                            {
                                newStatus = CacheStatus.STREAMING;
                            }
                            else
                            {
                                newStatus = CacheStatus.PLAYING;
                            }
                            setStatusText(newStatus);
                            startAndBind(intent);
                        }
                        else
                        {
                            // Not cached, stream mode: plays from the bar's position, showing
                            // PLAYING only when the service has completed this URL and STREAMING
                            // otherwise.
                            if (mode == PlayerType.STREAM)
                            {
                                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                                int playPosition = getSeekProgress();
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", playPosition);
                                audioCacheService.setProgress(item.url, playPosition);
                                CacheStatus newStatus;
                                if (audioService != null &&
                                    isPlayingFile(audioService.getCurrentItem().url) &&
                                    audioService.isCompleted())
                                {
                                    newStatus = CacheStatus.PLAYING;
                                }
                                else
                                {
                                    newStatus = CacheStatus.STREAMING;
                                }
                                setStatusText(newStatus);
                                startAndBind(intent);
                            }
                            else
                            {
                                // Not cached, another mode: downloads with autoplay when allowed
                                // and storage is writable, saving the bar position first; a
                                // refused start or missing storage shows a toast.
                                if (canStartDownload(item.url))
                                {
                                    String fileName = item.url;
                                    if (fileName != null && fileName.length() > 0)
                                    {
                                        if (StorageUtils.isExternalStorageWritable())
                                        {
                                            audioCacheService.setProgress(item.url, getSeekProgress());
                                            boolean success = audioCacheService.download(fileName, true);
                                            if (!success)
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A downloadable stream cannot be handled without the cache service, so
                        // the user is told instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                // Non-streamed or live items play directly; progress is saved only when the cache
                // service is bound.
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                int playPosition = getSeekProgress();
                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", playPosition);
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(item.url, playPosition);
                }
                setStatusText(CacheStatus.PLAYING);
                startAndBind(intent);
            }
        }
    }

    /**
     * Acts only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE intent goes out, so the status reads paused even before the state broadcast
     * returns.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean playingThis = isPlayingThisTrack();
            if (playingThis)
            {
                if (audioCacheService != null)
                {
                    String fileName = getCurrentFileName();
                    audioCacheService.setStatus(fileName, CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Falls back to 0 without a seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Recomputes download, cancel and delete visibility, and invalidates the menu once only if any
     * of them changed. Without a cache service or playlist, all visible items are hidden.
     */
    private void updateDownloadMenuItems()
    {
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFileName();
            boolean oldValue;
            boolean newValue;

            AudioItem item = playlist.getItem(trackIndex);
            boolean showIcons = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(fileName);

            if (downloadItem != null)
            {
                oldValue = downloadItem.isVisible();
                newValue = showIcons && canStartDownload(fileName);
                if (oldValue != newValue)
                {
                    downloadItem.setVisible(newValue);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                oldValue = cancelDownloadItem.isVisible();
                newValue = showIcons && isDownloading(fileName);
                if (oldValue != newValue)
                {
                    cancelDownloadItem.setVisible(newValue);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                oldValue = deleteItem.isVisible();
                newValue = item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName());
                if (oldValue != newValue)
                {
                    deleteItem.setVisible(newValue);
                    changed = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) supportInvalidateOptionsMenu();
    }

    /**
     * Moves the bar to the cache's saved position when it is above 0, raising the maximum first if
     * needed. Example: max 0 and saved 42000 set max and progress to 42000.
     */
    private void restoreProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            int savedPosition = audioCacheService.getSavedPosition(fileName);
            if (savedPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatTime(savedPosition));
                }
            }
        }
    }

    /**
     * Hides the download bar, looking it up first if it has not been found yet.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: the playlist and track are set before the services bind, so the connection
     * callbacks can match playlists and restore this track's progress.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The manager's playlist is used only if none is set; a known trackIndex wins over the
        // intent's TRACK_INDEX.
        if (playlist == null)
        {
            playlist = Podcast24401_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            int track;
            if (trackIndex != -1)
            {
                track = trackIndex;
                showTrack(track);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                    {
                        showTrack(track);
                    }
                }
            }
        }
        // Read on every start, so a preference change made elsewhere applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, not started; startAndBind starts it when
        // playback is requested.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT is added to its binding.
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
            // Already bound: the cache files are reloaded in the same order as in the connection
            // callback.
            if (audioCacheService != null)
            {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24401_cache.dat");
            }
        }
        // Local broadcasts reach only receivers in this app; the three receivers cover playback
        // state, raw downloads and cache events.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }

        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Without a bound service this does nothing; onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string as the toolbar, used to label analytics.
        return getString(R.string.Podcast24401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are listed in an array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same layout used in onCreate once the superclass signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Order matters: the cache is saved while audioCacheService still holds the bound
        // reference, before unbinding sets it to null.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Both flags are cleared with the reference, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so a stopped screen ignores broadcasts and onStart
        // registers fresh ones.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these views forces a fresh lookup after restart; the null seekBar also ends any
        // pending progressUpdater run.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout to the superclass, which calls this hook.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Puts the bar and elapsed label back to zero, used when playback stops or a broadcast
     * concerns another track.
     */
    private void resetSeekBar()
    {
        if (getSeekBar() != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the bar each time and needs both the bar and the service. It shows live duration
     * and position when the service is active on this track, otherwise the cache's saved position,
     * then attaches the drag listener and updates the buttons.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = audioService.lastTrackIndex == trackIndex;
            boolean playingThis = samePlaylist && sameTrack;
            // Live case: the maximum becomes the service's duration, and an empty position or
            // duration shows 0:00.
            if (audioService.isActive() && playingThis)
            {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                String positionString;
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    positionString = TimeFormatter.formatTime(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionString = "0:00";
                }
                setCurrentTime(positionString);

                int duration = audioService.getDuration();
                String durationString;
                if (duration > 0)
                {
                    durationString = TimeFormatter.formatTime(duration);

                }
                else
                {
                    durationString = "0:00";
                }
                setTotalTime(durationString);
                if (audioService.isPlaying())
                {
                    // Starts the one-second refresh only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Not active on this track: the saved position is shown, raising the maximum when
                // it is larger; without a cache service or item the bar goes to 0.
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getSavedPosition(item.url);
                    String positionString;
                    if (position > 0)
                    {
                        if (seekBar.getMax() < position) seekBar.setMax(position);
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // Replaced on each call. User drags seek the service only when it is on this track,
            // but the label and saved progress update either way, so a later play starts from the
            // dragged spot.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = audioService.lastTrackIndex == trackIndex;
                        boolean playingThis = samePlaylist && sameTrack;
                        if (playingThis)
                        {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.formatTime(position));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileName(), position);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Pause shows only when the service is playing this track; otherwise play shows.
            boolean playing = audioService.isPlaying() && playingThis;
            setPlayButtons(playing);
        }
    }

    /**
     * Each run copies the service position into the bar while it is on this track, and reposts
     * itself after 1000 ms only while playing, so pausing ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = audioService.lastTrackIndex == trackIndex;
                    boolean playingThis = samePlaylist && sameTrack;
                    if (playingThis)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons area does the opposite of
     * the current state.
     */
    private void setPlayButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible, using blinkVisible to
     * alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Mirrors the service's current state onto the buttons, bar and status. Playing resolves the
     * cache status with PLAYING as default, Stopped resets the bar, and Preparing shows buffering
     * only for a downloadable item not yet cached.
     */
    private void syncPlaybackState()
    {
        if (audioService == null) return;

        setPlayButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startBlink();
            CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
            setStatusText(status);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            setStatusText(CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlink();
            setStatusText(resolveStatus(getCurrentFileName(), CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            startBlink();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Handles playback broadcasts; only broadcasts that concern the shown track change the
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2, with a current item that
                // matches the playlist's current item while that index is the shown one; any other
                // broadcast resets the bar and shows play.
                if (playerType == 2 && playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameTrack(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // rejects any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlink();
                        CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();
                        CacheStatus status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go to Track visibility is rechecked only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        updateMenuVisibility();
                    }
                }
                else
                {
                    resetSeekBar();
                    setPlayButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                // Position updates for other files are ignored; for the shown file the new
                // position is also stored as cache progress.
                if (isPlayingFile(fileName))
                {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
            {
                int track = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it holds this playlist and the
                // index differs from the shown one.
                if (track != trackIndex && isPlaylistLoaded())
                {
                    showTrack(track);
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
            {
                // The error is shown only while the service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Download broadcasts are matched on the FROM_URI extra against the shown track's URL; others
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                        // With a known total the line shows x of y and the bar counts in
                        // kilobytes; otherwise only the received amount is shown.
                        if (total > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgressMessage(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int totalKb = TimeFormatter.toKilobytes(total);
                            int progressKb = TimeFormatter.toKilobytes(progress);
                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                // The bar hides once progress reaches the total: 2048 of 2048 KB
                                // hides it, 1024 of 2048 shows it.
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        // A cancelled download shows CANCELLED, hides the bar and lets the
                        // download item return.
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        // A non-empty error message is shown through the error_message string;
                        // otherwise the generic ERROR label is used.
                        String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts for the shown file and updates status and download menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (cacheFileName != null)
                {
                    if (cacheFileName.equals("audio_cache.dat")
                            || cacheFileName.equals("Podcast24401_cache.dat"))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are treated the same: the bar hides, the menu
                // switches to delete, and the status reads downloaded.
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null)
                        {
                            // A position of -1 means no audio service is bound on this track. In that
                            // case only the DOWNLOADED status is stored and the progress is left alone.
                            int progress = -1;
                            if (isPlayingThisTrack()) {
                                // The live position is taken only when the service is on this
                                // track, so the stored progress matches what is playing.
                                progress = audioService.getCurrentPosition();
                            }
                            if (progress != -1)
                            {
                                audioCacheService.setProgressAndStatus(fileName, progress, CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        // The deleted message stays for 4500 ms; the posted task then shows the
                        // playing or paused state, or else the cache status, and refreshes the
                        // menu.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24401_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        // A cancel reported by the cache service updates status and menu, but
                        // unlike the downloader's cancel it leaves the bar alone.
                        setStatusText(CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            // Same error display as the downloader receiver, without hiding the
                            // bar.
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes name the file in the FILE extra rather than FROM_URI, and STATUS
                // must be a CacheStatus constant name for valueOf.
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileName()))
                    {
                        String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                        if (statusString != null)
                        {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
