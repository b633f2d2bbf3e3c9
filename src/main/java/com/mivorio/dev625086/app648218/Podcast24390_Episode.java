/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: an audio player service and an audio cache service. onStart picks the
 * playlist and the track, binds both services and registers three local broadcast receivers.
 * onStop unbinds and unregisters all of them, so the service and cache references are non-null
 * only between those two calls. The service connections hand this screen's playlist to the player
 * and restore saved positions and status. The receivers react to state, position, track, download
 * and cache events, but only for the shown track, matched by its URL. Menus and the play/pause
 * controls read the same fields (playlist, trackIndex, audioService, audioCache) to decide what to
 * show and which intents to send.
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
 * Extends MivorioActivity and overrides its hooks below for the toolbar, parent checks, analytics
 * and swatch colors; the layout itself is set in setContentView().
 */
public class Podcast24390_Episode
        extends MivorioActivity {

    /**
     * Item ids for the long-press menu built in onCreateContextMenu and handled in
     * onContextItemSelected. An id without a case there falls through to the superclass, so a new
     * id needs both places.
     */
    private static final int CTXMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXMENU_DOWNLOAD = 12;
    private static final int CTXMENU_CANCEL_DOWNLOAD = 13;
    private static final int CTXMENU_PLAY_STREAM = 14;
    private static final int CTXMENU_PLAY = 15;
    private static final int CTXMENU_PAUSE = 16;
    private static final int CTXMENU_STOP = 17;
    private static final int CTXMENU_REWIND = 18;
    private static final int CTXMENU_DELETE = 19;

    /**
     * Podcast id used only in the analytics label built in showTrack; -1 means not looked up yet,
     * and onCreate resolves it through AppUtils.getPodcastId.
     */
    int activityId = -1;
    /**
     * Episode list shown here, taken from Podcast24390_PlaylistManager. When the bound player
     * reports the same playlist, this field is switched to the player's own instance, so checks on
     * the current index read the player's state.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack sets it only
     * after the item at the new index is found, and onSaveInstanceState keeps it under "Track"
     * across recreation.
     */
    private int trackIndex = -1;

    /**
     * Static switch shared by every instance of this screen; when false, the download items are
     * hidden in the options menu and left out of the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;

    /**
     * One checker shared by all instances, consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mode used by the play button and the context Play item; onStart replaces it with the user's
     * default from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * The view fields below are filled lazily by their helpers, and onStop clears seekBar and
     * statusView, so code that reads them directly must null-check them or go through the helper.
     */
    private SeekBar seekBar;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView statusView;
    private TextView totalTimeView;
    private TextView timeCurrentView;
    private ProgressBar downloadProgress;
    private View controlsView;

    /**
     * Main-thread handler used to restore the status line a few seconds after a delete message.
     */
    private final Handler uiHandler = new Handler();
    /**
     * serviceBound is true only between a successful onServiceConnected and the unbind in onStop;
     * serviceBinding marks a bind request in flight, so onStart and startAudioService do not bind
     * the same connection twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint used for the control icons and texts until applyTint replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the controls container between
     * them without creating new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private AudioCacheService audioCache;
    /**
     * Connection to the audio player service. Connecting hands the player this screen's playlist
     * and refreshes the controls; disconnecting drops the reference and the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder must be a ServiceBinder. Its serviceReference may already be empty, and
            // then the connection is ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;
            // updateProgress runs before the playlist decision below, so the seek bar first shows
            // the player's live position or the saved one.
            updateProgress();
            // With a playlist of our own, an empty player receives ours. A player that already
            // holds the same playlist keeps its instance, which this screen adopts. A player
            // holding a different playlist is replaced only when it is not preparing, playing or
            // paused, so active playback of another list is not interrupted.
            if (playlist != null) {
                Playlist plist = audioService.getPlaylist();
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen sets in every hand-off and intent,
                    // and the value it later requires in STATE_CHANGED broadcasts and in the
                    // branch without a playlist.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(plist))
                        playlist = plist;
                    else if (plist.playbackState != AudioService.PlaybackState.Preparing
                            && plist.playbackState != AudioService.PlaybackState.Playing
                            && plist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu sees the now-bound player when
                // it decides on the go-to-track item.
                supportInvalidateOptionsMenu();
                // If the player sits paused on the shown track, the blinking of the current-time
                // view is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null && playItem.isSameTrack(audioService.getCurrentItem()))
                            stopBlink();
                    }
                }
            } else {
                // Without a playlist of our own, the player's playlist is adopted only if it is
                // non-empty, uses player type 2 and was started from this activity class, matched
                // by the full class name or by the stored suffix. Its current track is then shown.
                Playlist plist = audioService.getPlaylist();
                if (plist != null && plist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = getClass().getName();
                    if (className2.equals(plist.activityClassName) || className2.contains(plist.activityClassSuffix)) {
                        playlist = plist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to the audio cache service. Once bound, it loads the cache files, shows the shown
     * track's status and saved position and refreshes the download items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceReference.get();
            // Marked bound even when the reference is empty, so onStop still unbinds this
            // connection.
            audioCacheBound = true;
            if (audioCache != null) {
                // The shared cache file is selected first and this podcast's own file is then
                // merged; onStart repeats the same two calls when the cache is already bound.
                audioCache.switchToFile("audio_cache.dat");
                audioCache.mergeCacheFile("Podcast24390_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.url);
                        // The saved position is restored only when the player is not on this
                        // track. Otherwise the live position already set by updateProgress would
                        // be overwritten by an older saved value.
                        boolean samePlaylist = audioService != null &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.lastTrackIndex == trackIndex);
                        if (!samePlaylist)
                            restoreProgress(item.url);
                    }
                    // The download items can only be computed now that the cache is known.
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCache = null;
        }
    };
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Blinks the current-time view: each tick flips its visibility. The first tick hides the view
     * because blinkOn starts false, and ticks do nothing until that view has been looked up.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (timeCurrentView != null) {
                                timeCurrentView.setVisibility(
                                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                                blinkOn = !blinkOn;
                            }
                        }
                    });
    private boolean blinkOn;
    /**
     * Moves the seek bar and the time label once per second while the player plays. It stops
     * rescheduling itself when the player pauses or stops, when the service is gone, or when
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null)
                return;

            if (audioService == null)
                return;

            if (!audioService.isPlaying() && !audioService.isPaused())
                return;

            // Only the player's position on the shown track of the same playlist is copied. For
            // any other track the bar is left alone, but the loop still continues while something
            // is playing.
            boolean samePlaylist =
                    (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.lastTrackIndex == trackIndex;
            if (!samePlaylist) {
            } else {
                int pos = audioService.getCurrentPosition();
                // A position of 0 or below is shown as 0 and "0:00".
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Rescheduled through the seek bar view, so the next run also happens on the UI
            // thread.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    private int toolbarColor;

    /**
     * Finds the seek bar on first use and again after onStop cleared it. It returns null if the
     * layout has none, which is why callers check the result before using seekBar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for filename and falls back to defaultStatus when there is no
     * cache or the cache reports NONE. For example, a file marked DOWNLOADED keeps DOWNLOADED
     * while it plays, and an unknown file becomes PLAYING when PLAYING is the default.
     */
    private CacheItem.CacheStatus statusOrDefault(String filename,
                                                  CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status =
                (audioCache != null) ?
                        audioCache.getStatus(filename) :
                        CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) status = defaultStatus;
        return status;
    }

    /**
     * A tint of -1 means the tint is derived: the toolbar theme attribute is resolved, its color
     * is read and turned into a contrast color. If the attribute resolves to 0, the current
     * tintColor is kept. The result goes to the seven control icons and texts, and any view the
     * layout lacks is skipped.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.resolveThemeColor(this, toolbarTheme);
                tintColor = ThemeUtils.toContrastColor(textColor);
            }
        } else {
            tintColor = tint;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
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
     * The service is started before it is bound, so it keeps running after onStop unbinds. A new
     * bind is requested only when not yet bound; an existing binding just refreshes the progress
     * display.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    /**
     * Adds an item only if its id is not present yet, so the same id can be offered from more than
     * one branch without duplicates.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label; every other status shows
     * its own label.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusView.setText("");
            else
                statusView.setText(status.getLabel(this));
        }
    }

    /**
     * Decides how to play the shown track, in this order. Local or bundled files play directly.
     * Live streams play directly; non-downloadable items stop here. Everything else needs the cache. A cached
     * file plays from the cache. STREAM mode streams. Any other mode starts a download instead of
     * playing.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The playlist is handed to the player before any of the checks below. So even an item
        // that is then skipped leaves the player holding this playlist, with auto-advance on.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoAdvance(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // local items play directly, without the cache
        if (item.isLocalFile() || item.isLocalAsset()) {
            Intent playIntent =
                    new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            // Playback resumes from the seek bar position. That position is also stored in the
            // cache, so it survives leaving the screen.
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            if (audioCache != null)
                audioCache.setProgress(item.url, position);
            setStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }
        // Live streams play without a seek position and without touching the cache.
        if (item.isLiveStream()) {
            Intent playIntent =
                    new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            setStatus(CacheItem.CacheStatus.STREAMING);
            startAudioService(playIntent);
            return;
        }
        // Non-downloadable items get no action from this method apart from the
        // playlist hand-off above.
        if (item.isLiveStream() || !item.isDownloadable())
            return;

        // Every path below reads or writes the cache, so without a bound cache only a toast is
        // shown.
        if (audioCache == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCache.hasCachedFile(item.url)) {
            Intent playIntent =
                    new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            audioCache.setProgress(item.url, position);
            // The status shows STREAMING only when the player is already streaming this same file;
            // otherwise it shows PLAYING, since the file is cached.
            setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                    && audioService.isStreaming() ?
                    CacheItem.CacheStatus.STREAMING :
                    CacheItem.CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }
        // STREAM mode plays an uncached file from the network. The status reads PLAYING only if
        // the player already plays this file from the cache.
        if (mode == PlayerType.STREAM) {
            Intent playIntent =
                    new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            audioCache.setProgress(item.url, position);
            setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                    && audioService.isPlayingFromCache() ?
                    CacheItem.CacheStatus.PLAYING :
                    CacheItem.CacheStatus.STREAMING);
            startAudioService(playIntent);
            return;
        }
        // Any other mode downloads instead of playing. This happens only when the file is not
        // queued, downloading, downloaded or playing, has a non-empty URL, and external storage is
        // writable. The seek position is saved first, so playback after the download can resume
        // there.
        if (canDownload(item.url)) {
            String url = item.url;
            if (url != null && url.length() > 0) {
                if (StorageUtils.isExternalStorageWritable()) {
                    audioCache.setProgress(item.url, getSeekPosition());
                    if (!audioCache.download(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Tapping the controls
     * container does what the visible button does: it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView.setOnClickListener(showPause ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without a bound cache. Otherwise it returns true for every status except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canDownload(String fileName) {
        CacheItem.CacheStatus status;
        if (audioCache == null) return false;
        status = audioCache.getStatus(fileName);
        boolean enabled = (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
        return enabled;
    }

    /**
     * Fills the screen for playlist entry index and makes it the shown track. An index with no
     * item leaves everything unchanged, trackIndex included. After the texts it refreshes status,
     * saved position, duration, menus and controls from the player, then logs an analytics event.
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
        String relativeTime = "";
        // A published date that DateParser can read becomes a relative span measured from now,
        // with minute resolution. An unreadable date is shown as the raw string, and an empty one
        // hides the date view.
        if (item.publishedDate != null && item.publishedDate.length() > 0) {
            Date dtm = DateParser.parse(item.publishedDate);
            Date now = new Date();
            if (dtm != null)
                relativeTime = DateUtils.getRelativeTimeSpanString(dtm.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
            else
                relativeTime = item.publishedDate;
        }
        String artist = "";
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) tv.setText(title);

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position text is one-based: index 2 in a 10-item playlist fills the x_of_y
            // string with 3 and 10.
            String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) tv.setVisibility(View.GONE);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (relativeTime == null || relativeTime.length() <= 0) {
            if (tv != null) tv.setVisibility(View.GONE);
        } else {
            if (tv != null) {
                tv.setText(relativeTime);
                tv.setVisibility(View.VISIBLE);
            }
        }
        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
			// A null description shows the no_description text; an empty description is shown as
			// it is.
			String txt = (description == null ? 
				getString(R.string.no_description) :
				description);
            tv.setText(txt);
        }
        TextView artLabel = (TextView) findViewById(R.id.artist_heading);
        View artLine = findViewById(R.id.artist_line);
        TextView artV = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artLabel != null) artLabel.setVisibility(View.VISIBLE);
            if (artLine != null) artLine.setVisibility(View.VISIBLE);
            if (artV != null) {
                artV.setText(artist);
                artV.setVisibility(View.VISIBLE);
            }
        } else {
            if (artLabel != null) artLabel.setVisibility(View.GONE);
            if (artLine != null) artLine.setVisibility(View.GONE);
            if (artV != null) artV.setVisibility(View.GONE);
        }
        refreshStatus(item.url);
        // The download progress bar is hidden unless this file is downloading, so a bar left over
        // from a previous track disappears.
        if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // restoreProgress may raise the bar's maximum to fit the saved position; when the duration
        // is known, the line below sets the maximum again.
        restoreProgress(item.url);
        if (item.duration > 0) {
            String dur = TimeFormatter.formatDuration(item.duration);
            setTotalTime(dur);
            if (getSeekBar() != null) {
                // The bar maximum is the duration times 1000, so a duration of 1800 gives a
                // maximum of 1800000.
                seekBar.setMax(item.duration * 1000);
            }
        }
        updateGotoTrackItem();
        updateDownloadMenu();
        // Brings the play/pause buttons, the blink and the status in line with the player for the
        // newly shown track.
        syncWithService();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, activityId) + ")", "Show Track", title);
    }

    /**
     * True when the player holds this playlist, whatever track it is on. isPlayingCurrentTrack
     * also requires the player's last track index to equal the shown one.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String fileName) {
        if (audioCache == null) return false;

        return (audioCache.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the player.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fileName) {
        CacheItem.CacheStatus status;
        if (audioCache == null) return false;

        status = audioCache.getStatus(fileName);
        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.lastTrackIndex == trackIndex);
    }

    /**
     * A null or empty name never matches, so getCurrentFile's empty fallback cannot make a missing
     * file look like the current one.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 &&
                fileName.equals(getCurrentFile()));
    }

    /**
     * Pauses only when the player is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null)
            return;

        boolean samePlaylist =
                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.lastTrackIndex == trackIndex);
        if (samePlaylist) {
            if (audioCache != null)
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            Intent intent =
                    new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            startService(intent);
        }
    }

    /**
     * URL of the shown item, used as the cache key throughout this screen; it is an empty string
     * when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.url;
        }
        return "";
    }

    private void refreshStatus(String fileName) {
        if (audioCache != null) {
            setStatus(audioCache.getStatus(fileName));
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        return (audioCache != null) ?
                audioCache.getStatus(fileName) :
                CacheItem.CacheStatus.NONE;
    }

    /**
     * Seek position taken from the bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String s) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) statusView.setText(s);
    }

    /**
     * Shows the go-to-current-track item only when the player holds this playlist and its current
     * track differs from the shown one. The menu is rebuilt only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null)
            return;

        boolean curShowing = gotoTrackItem.isVisible();
        boolean showIt = (audioService != null && trackIndex != -1 &&
                isPlaylistPlaying() && !isCurrentTrack());
        if (curShowing != showIt) {
            gotoTrackItem.setVisible(showIt);
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A saved position of 0 leaves the bar as it is. A larger one is shown, first raising the
     * maximum if needed: with a maximum of 1000 and a saved 5000, the maximum becomes 5000 before
     * the progress is set.
     */
    private void restoreProgress(String fileName) {
        if (audioCache == null) return;

        int pos = audioCache.getSavedPosition(fileName);
        if (pos > 0)
            if (getSeekBar() != null) {
                if (seekBar.getMax() < pos) seekBar.setMax(pos);
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Keeps the three download items in step with the cache. All three are hidden without a cache
     * or playlist. Otherwise download shows when the item is downloadable, not cached and
     * canDownload allows it; cancel shows while it downloads; delete shows when a cached copy
     * exists. The menu is invalidated only if some visibility changed.
     */
    private void updateDownloadMenu() {
        boolean needRefresh = false;
        String filename;
        boolean canDownload;
        boolean isShown;
        if (audioCache == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needRefresh = true;
            }
        } else {
            filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            canDownload =
                    (item != null && item.isDownloadable() &&
                            !audioCache.hasCachedFile(filename));
            if (downloadItem != null) {
                isShown = downloadItem.isVisible();
                boolean downloadable = (canDownload && canDownload(filename));
                if (isShown != downloadable) {
                    needRefresh = true;
                    downloadItem.setVisible(downloadable);
                }
            }
            if (cancelDownloadItem != null) {
                isShown = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also shows cancel for
                // QUEUED.
                boolean cancellable = (canDownload && isDownloading(filename));
                if (isShown != cancellable) {
                    needRefresh = true;
                    cancelDownloadItem.setVisible(cancellable);
                }
            }
            if (deleteItem != null) {
                isShown = deleteItem.isVisible();
                boolean deletable = (item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile()));
                if (isShown != deletable) {
                    needRefresh = true;
                    deleteItem.setVisible(deletable);
                }
            }
        }
        if (needRefresh) supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Mirrors the player's state in the buttons, the blink and the status, and does nothing
     * without a bound player. The buttons follow isPlaying, while the status and the blink follow
     * getState.
     */
    private void syncWithService() {
        if (audioService == null)
            return;

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheStatus status;
        // Playing starts the progress loop and the blink, and takes the status from the cache with
        // PLAYING as the fallback.
        if (state == AudioService.PlaybackState.Playing) {
            updateProgress();
            startBlink();
            status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            setStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            // Paused freezes the blink and shows PAUSED whatever the cache says.
            stopBlink();
            status = CacheItem.CacheStatus.PAUSED;
            setStatus(status);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped returns the bar to zero. The STOPPED fallback makes setStatus clear the
            // status line, unless the cache holds another status.
            resetSeekBar();
            startBlink();
            status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            setStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing shows the buffering text only for a downloadable item without a cached
            // copy; otherwise the previous status stays.
            startBlink();
            // streaming from the network, not from the cache
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() &&
                        (audioCache == null || !audioCache.hasCachedFile(item.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on every call. It then shows either the player's live position,
     * when the player is active on the shown track, or the position saved in the cache. It also
     * reattaches the seek listener and picks play or pause from whether the player is playing this
     * track.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // isThis ties the display to the player only when it holds the same playlist and its last
        // track index equals the shown one.
        boolean isThis = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.lastTrackIndex == trackIndex;
        if (audioService.isActive() && isThis) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            int position = audioService.getCurrentPosition();
            String curTime = "0:00";
            if (position > 0) {
                seekBar.setProgress(position);
                curTime = TimeFormatter.formatTime(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(curTime);
            String tt = "0:00";
            duration = audioService.getDuration();
            if (duration > 0)
                tt = TimeFormatter.formatTime(duration);
            setTotalTime(tt);
            // Starts the once-a-second progressUpdater only while the player is playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            // When the player is not active on this track, the bar shows the saved position if
            // there is one and 0 otherwise. With no cache or no item, it is simply set to 0.
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioCache != null && item != null) {
                String curTime = "0:00";
                int pos = audioCache.getSavedPosition(item.url);
                if (pos > 0) {
                    if (seekBar.getMax() < pos) seekBar.setMax(pos);
                    seekBar.setProgress(pos);
                    curTime = TimeFormatter.formatTime(pos);
                } else
                    seekBar.setProgress(0);
                setCurrentTime(curTime);
            } else
                seekBar.setProgress(0);
        }
        // The listener is set again on each call. A drag by the user seeks the player only when it
        // is on this track. The label and the saved position are updated for the shown file either
        // way, so the next play starts from the dragged spot.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean samePlaylist =
                                    (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            audioService.lastTrackIndex == trackIndex);
                            if (samePlaylist)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCache != null)
                                audioCache.setProgress(getCurrentFile(), progress);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // Pause is shown only when the player is playing this very track.
        boolean showPause = (audioService.isPlaying() && isThis);
        updatePlayPauseButtons(showPause);
    }

    private void stopBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Blinking starts only once the current-time view has been looked up. The view is made visible
     * at the start, so a hidden state left by an earlier blink does not linger.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Podcast24390_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result;
        result = "Podcast Episode";
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of the parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] results = getResources().getStringArray(R.array.activity_000_classes);
        return results;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the items added in onCreateContextMenu. Download, pause, cancel, stop, rewind and
     * delete return at once. The two play cases, and download-and-play with a playlist and an
     * item, break out to the analytics event at the end. Other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CTXMENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem == null) {
                        return true;
                    }
                    // A fresh request code gives this play PendingIntent its own identity, so it
                    // does not replace an earlier one built from an equal intent.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent =
                            Podcast24390.buildPlayPendingIntent(this,
                                    playlist,
                                    trackIndex,
                                    trackItem.title,
                                    requestCode);
                    // With a bound cache, the download is requested directly. Otherwise the cache
                    // service is started with a DOWNLOAD intent that carries the URL, the autoplay
                    // flag and the play intent to fire afterwards.
                    if (audioCache != null) {
                        audioCache.downloadFile(getCurrentFile(), false, true, playIntent);
                    } else {
                        Intent downloadIntent =
                                new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                                getCurrentFile());
                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY",
                                true);
                        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
                                playIntent);
                        startService(downloadIntent);
                    }
                } else {
                    return true;
                }
            }
            break;

            case CTXMENU_DOWNLOAD: {
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent =
                            new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                }
            }
            return true;

            case CTXMENU_PLAY_STREAM:
                startPlayback(PlayerType.STREAM);
                break;

            case CTXMENU_PLAY: {
                startPlayback(playerMode);
                break;
            }

            case CTXMENU_PAUSE:
                // Pause is sent only if the player is on the shown track.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;

            case CTXMENU_CANCEL_DOWNLOAD: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case CTXMENU_STOP: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent =
                            new Intent("com.mivorio.dev625086.app648218.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            // Rewind acts on whatever track the player holds in this playlist: it seeks to 0 and
            // clears that track's saved position. The seek bar here is reset only when that track
            // is the shown one.
            case CTXMENU_REWIND: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null)
                            audioCache.setProgress(playItem.url, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case CTXMENU_DELETE: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent =
                            new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                            getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24390");
        return true;
    }

    /**
     * Inflates the episode controls into the stub and wires the play/pause buttons and the
     * controls container for taps and long-press menus. It also looks up the podcast id and reads
     * a restored track index. The playlist and the services are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24390_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 lets the inflated layout keep the id it declares itself.
            musicControlsStub.setInflatedId(-1);
            View inflatedContentView = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (inflatedContentView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        if (activityId == -1)
            activityId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24390");
        if (savedInstanceState != null) {
            // The restored index stays in trackIndex, so onStart shows that track instead of the
            // one named in the launching intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // The launch extra TRACK_INDEX chooses the episode and is -1 when absent; the manager's
        // current playlist is loaded before it is shown.
        if (playlist != null && trackIndex == -1) {
            Intent nextActIntent = getIntent();
            if (nextActIntent != null) {
                int newIndex = nextActIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24390_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 lets applyTint derive the tint from the toolbar theme; onToolbarSwatchReady may apply
        // a different one later.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu for the controls; without a cache or playlist, only the header is
     * set. Items that are not downloadable or already cached get play, pause and stop.
     * Downloadable uncached items get download, cancel, stream, pause and stop as their state
     * allows. Rewind and delete are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || !item.isDownloadable()
                || audioCache.hasCachedFile(getCurrentFile())) {
            if (audioService == null) {
                // In this branch the player is null, so isPlayingCurrentTrack is false and the &&
                // stops before the player is read; Play is therefore always offered here.
                boolean isPlaying = (isPlayingCurrentTrack() && audioService.isPlaying());
                if (!isPlaying)
                    addMenuItemIfMissing(menu, CTXMENU_PLAY, R.string.audio_context_menu_play);
            } else {
                boolean isPlayingThis = (isPlayingCurrentTrack() && audioService.isPlaying());
                if (!isPlayingThis)
                    addMenuItemIfMissing(menu, CTXMENU_PLAY, R.string.audio_context_menu_play);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, CTXMENU_PAUSE, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, CTXMENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // The download items need downloads enabled and a status that canDownload accepts.
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu, CTXMENU_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, CTXMENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItemIfMissing(menu, CTXMENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);

            CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused, so NONE, QUEUED or ERROR allow it.
            boolean canStream = (status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED);
            if (canStream)
                addMenuItemIfMissing(menu, CTXMENU_PLAY_STREAM,
                        R.string.audio_context_menu_stream);
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItemIfMissing(menu, CTXMENU_PAUSE, R.string.audio_context_menu_pause);
            if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfMissing(menu, CTXMENU_STOP, R.string.audio_context_menu_stop);
        }
        // Rewind appears once the bar has moved past 0. seekBar is read directly, so after onStop
        // cleared it the item is left out until a helper looks the bar up again.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItemIfMissing(menu, CTXMENU_REWIND, R.string.audio_context_menu_rewind);
        if (audioCache.hasCachedFile(getCurrentFile()))
            addMenuItemIfMissing(menu, CTXMENU_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Inflates the options menu and keeps references to the go-to, download, cancel and delete
     * items. updateDownloadMenu, updateGotoTrackItem and onPrepareOptionsMenu change their
     * visibility later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new launch. setIntent makes later getIntent calls see the new
     * extras, the manager's current playlist replaces ours if it has one, and a given TRACK_INDEX
     * is shown at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist plist = Podcast24390_PlaylistManager.getCurrentPlaylist();
            if (plist != null)
                playlist = plist;
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
                showTrack(newIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Shares the shown episode as plain text wrapped in the listening_to string. Without a
            // playlist, the text is the screen title. Otherwise it is the item's title, an
            // optional part in parentheses, a space and the URL; an index with no item gives an
            // empty text. For title T, artist A, album B and a parseable date D, the text is "T
            // (A, B, D) url".
            case R.id.share: {
                String subject = getTitle().toString();
                String text = subject;
                if (playlist != null) {
                    text = "";
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        text = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String year = item2.publishedDate;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasYear = (year != null && year.length() > 0);
                        if (hasArtist || hasAlbum || hasYear) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum)
                                    text += ", " + album;
                                if (hasYear) {
                                    Date dtm = DateParser.parse(year);
                                    if (dtm != null)
                                        text += ", " + DateUtils.formatDateTime(this, dtm.getTime(), 524304);
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasYear) {
                                    Date dtm = DateParser.parse(year);
                                    if (dtm != null)
                                        text += ", " + DateUtils.formatDateTime(this, dtm.getTime(), 524304);
                                }
                            } else if (hasYear) {
                                Date dtm = DateParser.parse(year);
                                if (dtm != null)
                                    text += DateUtils.formatDateTime(this, dtm.getTime(), 524304);
                            }
                            text += ")";
                        }
                        text += " ";
                        text += item2.url;
                    }
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, text));
                startActivity(intent);
            }
            break;

            // Jumps to the player's current track in this playlist. If the playlist has no current
            // index, or there is no playlist, a toast says which case applies.
            case R.id.goto_current_track: {
                int trackIndex2;
                int messageId = R.string.no_current_track;
                if (playlist != null) {
                    trackIndex2 = playlist.getCurrentIndex();
                    if (trackIndex2 != -1) {
                        showTrack(trackIndex2);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else
                    messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            return true;

            case R.id.download: {
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent =
                            new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                }
            }
            return true;

            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
            }
            return true;

            // Stop is sent only when the player holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent =
                            new Intent("com.mivorio.dev625086.app648218.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null)
                            audioCache.setProgress(playItem.url, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent =
                            new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                            getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }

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
     * Recomputes item visibility each time the menu is shown. Go-to is visible when the player
     * holds this playlist and the playlist's current index is set and differs from the shown
     * track. The download trio follows updateDownloadMenu's rules, except that cancel also shows
     * for QUEUED and all three are hidden when downloads are disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && playIndex != -1 && playIndex != trackIndex);
            }
        }
        if (downloadEnabled && audioCache != null && playlist != null) {
            String current = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isDownloadable() && !audioCache.hasCachedFile(current);
            if (downloadItem != null) {
                boolean downloadable = (canDownload && canDownload(current));
                downloadItem.setVisible(downloadable);
            }
            if (cancelDownloadItem != null) {
                boolean cancellable = (canDownload && isQueuedOrDownloading(current));
                cancelDownloadItem.setVisible(cancellable);
            }
            if (deleteItem != null) {
                boolean deletable = (item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile()));
                deleteItem.setVisible(deletable);
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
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

    /**
     * The shown track index is saved under "Track" and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Sets up everything onStop tears down. It picks the playlist and track, reads the play mode,
     * binds the player and cache services and registers the three receivers, then refreshes the
     * progress display. A track index kept from before wins over the launch intent's TRACK_INDEX.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24390_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int newIndex;
            if (trackIndex != -1) {
                newIndex = trackIndex;
                showTrack(newIndex);
            } else {
                Intent nextActIntent = getIntent();
                if (nextActIntent != null) {
                    newIndex = nextActIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                        showTrack(newIndex);
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is requested only when the player is neither bound nor being bound; the START
        // intent carries player type 2.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev625086.app648218.audio.action.START",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_IMPORTANT. If it is still bound
        // from before, its cache files are selected again instead.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent startIntent =
                    new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCache != null) {
                audioCache.switchToFile("audio_cache.dat");
                audioCache.mergeCacheFile("Podcast24390_cache.dat");
            }
        }
        // Each receiver is registered with the local broadcast manager only while its field is
        // null. onStop unregisters and clears them, so each start registers a fresh set once.
        if (audioServiceReceiver == null) {
            IntentFilter statusIF =
                    new IntentFilter(
                            "com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            statusIF.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIF.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            statusIF.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            statusIF.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            statusIF.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        statusIF);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderIF =
                    new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            downloaderIF.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            downloaderIF.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            downloaderIF.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            downloaderIF.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        downloaderIF);
        }
        if (audioCacheReceiver == null) {
            IntentFilter cacheIF =
                    new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheIF.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheIF.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIF.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheIF.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheIF.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheIF.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        cacheIF);
        }
        // Shows the position as soon as possible; while no player is bound yet, this only looks up
        // the seek bar and returns.
        updateProgress();
    }

    /**
     * The cache is asked to save before its reference is dropped. Both services are unbound and
     * their flags reset so the next onStart binds again. All receivers are unregistered, and the
     * cached status and seek bar views are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCache);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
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
        statusView = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged; any other swatch colors the controls and
     * the header. The tint goes to applyTint, where -1 means it is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyTint(tint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Updates the screen from cache service broadcasts. Each branch except LOADED first checks
     * that the broadcast names the shown file, by FROM_URI or by FILE for status changes.
     * Broadcasts for other files are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For a LOADED action, only the shared file name and this podcast's file name refresh
            // the download items.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast24390_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (fromURI.equals(getCurrentFile())) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-present download of the shown file hides the progress bar,
                // refreshes the items and stores DOWNLOADED. The player's position is stored with
                // it only while the player is on the shown track.
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (fromURI != null && audioCache != null && playlist != null) {
                        // The service's position is stored with the DOWNLOADED status only while
                        // the service is on the shown track; otherwise just the status is set.
                        int position = isPlayingCurrentTrack() ?
                                audioService.getCurrentPosition() :
                                -1;
                        if (position != -1)
                            audioCache.setProgressAndStatus(fromURI,
                                    position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCache.setStatus(fromURI,
                                    CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // After a delete, the status line shows the deleted text. 4500 ms later (5000 -
                // 500) it is rebuilt from the player's playing or paused state, or otherwise from
                // the cache's status for the shown file.
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCache != null)
                                        setStatus(audioCache.getStatus(getCurrentFile()));
                                } else if (audioCache != null)
                                    setStatus(audioCache.getStatus(getCurrentFile()));
                                updateDownloadMenu();
                            }
                        }, 5000 - 500);
                    }

                    Toast.makeText(Podcast24390_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    // A cancelled cache download shows CANCELLED and lets the download item
                    // reappear.
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error text from the broadcast is shown inside error_message; without
                // one, the generic ERROR label is used.
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatus(CacheItem.CacheStatus.ERROR);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file under FILE, not FROM_URI. The status name must
                // match a CacheStatus constant, because valueOf throws IllegalArgumentException
                // for any other name.
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus curStatus = CacheItem.CacheStatus.valueOf(statusName);
                        setStatus(curStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Pause control: it pauses only when the player is on the shown track, as pausePlayback
     * checks.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Play control: it starts playback in the current mode and then logs an analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24390");
        }
    }

    /**
     * Shows download progress, cancel and error events from the file downloader, for the shown
     * file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    // With a known total, the status reads "x of y" and the bar counts kilobytes,
                    // hiding itself once the progress reaches the total. With a total of 0, only
                    // the byte count is shown and the bar is left as it is.
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        String progressMsg =
                                TimeFormatter.formatProgressMessage(context,
                                        progress, total,
                                        context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressMsg);
                        int progressKB = TimeFormatter.toKilobytes(progress);
                        int totalKB = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null)
                            downloadProgress =
                                    (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            downloadProgress.setVisibility((progressKB < totalKB) ?
                                    View.VISIBLE :
                                    View.GONE);
                        }
                    } else {
                        String progressMsg =
                                TimeFormatter.formatBytesMessage(context, progress,
                                        context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressMsg);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    // A cancel, like an error below, hides the progress bar and refreshes the
                    // download items.
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0 ||
                        !fromURI.equals(getCurrentFile())) {
                } else {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatus(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Follows the player's broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int servicePlayerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
                        0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // A state change counts for this screen only if it comes from player type 2 and
                // carries an item. The playlist's current index must also be the shown track, and
                // that item must be the same track as the playlist's current item. Anything else
                // resets the bar, shows Play and starts the blink.
                boolean samePlaylist = (servicePlayerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameTrack(playlist.getCurrentItem()));
                if (samePlaylist) {
                    // stateName must name a PlaybackState constant, because valueOf throws
                    // IllegalArgumentException otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    boolean showPause = (state == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(showPause);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        startBlink();
                        CacheItem.CacheStatus status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        setStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        setStatus(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        CacheItem.CacheStatus status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        setStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        // streaming from the network, not from the cache
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(trackIndex);
                            if (playItem != null && playItem.isDownloadable() &&
                                    (audioCache == null ||
                                            !audioCache.hasCachedFile(playItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only when playing is the go-to-track item re-evaluated.
                    AudioService.PlaybackState aState = AudioService.PlaybackState.valueOf(stateName);
                    if (aState == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored on this screen
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name the file under FILE. Only the shown file moves the bar and
                // the label, and its position is saved to the cache as well.
                String resId = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isCurrentFile(resId)) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCache != null)
                        audioCache.setProgress(resId, position);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change is followed only when the player holds this playlist and the new
                // index differs from the shown one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                    showTrack(newTrackIndex);
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // An error sets the ERROR status only while a player is bound.
                if (audioService != null)
                    setStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }
}
