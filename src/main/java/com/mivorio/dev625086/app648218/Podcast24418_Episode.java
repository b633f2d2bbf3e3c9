/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete its audio. onStart starts and binds a playback service
 * (AudioService) and a cache/download service (AudioCacheService), and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both and unregisters the receivers. Each
 * receiver checks that an event concerns the URL or index of the shown track before it refreshes
 * the seek bar, status text, play/pause buttons and menu items. Both service fields may be null at
 * any time, so service calls sit behind null checks. playEpisode decides between local playback,
 * streaming, playing from cache and queueing a download.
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

public class Podcast24418_Episode extends MivorioActivity {
    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable is its only
     * user and passes it the "material" key.
     */
    private static MivorioActivity.ParentChecker menuHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means the podcast id has not been looked up yet. onCreate fills it from AppUtils, and
     * loadTrack passes it to AppUtils.getPodcastTitle to label analytics events.
     */
    int sourceId = -1;

    /**
     * Static flag that controls the download items. When it is false, onPrepareOptionsMenu hides
     * download, cancel and delete, and the context menu leaves out both download entries (ids 11
     * and 12).
     */
    private static boolean autoDownloadEnabled = true;

    /**
     * Index of the shown episode in playlist, or -1 when none is shown. Only loadTrack (once it
     * finds an item) and onCreate (from saved state) assign it, and most URL lookups go through
     * it.
     */
    private int trackIndex = -1;
    /**
     * The playlist this screen reads episodes from. audioConnection may swap it for the service's
     * own Playlist instance so both sides share one object and its current index.
     */
    private Playlist playlist;

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String KEY_TRACK = "Track";

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false, it removes the share item from the menu.
     */
    private boolean showShareItem = true;

    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists.
     * Because of that, updateGotoTrackMenu, updateMenuItems and onPrepareOptionsMenu all check
     * them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Set in onCreate. onStart uses it to register the three receivers and onStop to unregister
     * them, so events only arrive while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect. serviceStarting stays
     * true from the bind request until onStop, so onStart does not issue a second bind while the
     * first one is pending.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Follows the same pattern as the audio fields. cacheStarted is set before the start and bind
     * in onStart and is cleared in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Each receiver is non-null only while it is registered. onStart creates a receiver only when
     * its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Play mode passed to playEpisode by the play button and context item 15. STREAM is only the
     * starting value; onStart overwrites it with the preference from
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These view references are looked up lazily with findViewById when null. onStop clears
     * statusTextView and seekBar, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Blink phase flipped on every tick of statusBlinkTimer; it decides whether the current-time
     * label is shown or hidden on the next tick.
     */
    private boolean statusVisible;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Posts the delayed status restore after a DELETED cache broadcast.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Last usable toolbar colour from onToolbarSwatchReady; it is painted behind the controls and
     * the episode header.
     */
    private int toolbarColor;
    /**
     * Fallback tint for the controls and time labels. applyColorScheme replaces it with an
     * explicit colour or with the contrast colour of the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Container around the play and pause buttons. updatePlayPauseButtons swaps its click listener
     * so that tapping anywhere in it either plays or pauses.
     */
    private View buttonsView; 

    @Override
    protected boolean isParentReachable() {
        return menuHelper.isReachable(this, "material");
    }

    /**
     * True whenever the bound service holds the same playlist, whatever track it is on and whether
     * or not it is playing. Returns false while the service is unbound.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track. It does not ask the service,
     * so it can be true even when nothing is playing.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its lastTrackIndex is the shown track. It does
     * not check the playback state, so a paused or stopped service on this track also counts.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.lastTrackIndex == trackIndex);
    }

    /**
     * Returns the URL of the shown episode, or "" when there is no playlist or the index has no
     * item. Every receiver rejects empty URLs, so "" never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Accepts only a non-empty filename equal to the shown episode's URL; a null or "" filename
     * always gives false.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    /**
     * Reports NONE when the cache service is not bound, so callers treat an unbound cache the same
     * as an unknown file.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * False while the cache is unbound, so the cancel item stays hidden until the service
     * connects.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * A file can be downloaded unless it is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any other
     * status, including NONE, gives true, but an unbound cache gives false.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Used by onPrepareOptionsMenu and the context menu to decide whether a cancel action makes
     * sense; a queued download counts as well as an active one.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Seek bar progress in milliseconds, used as the resume point written into SEEK_TO and the
     * cache. Returns 0 when no seek bar is found in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Returns the cache's own status for the file when it has one, and the given default
     * otherwise. Example: a cached file reporting DOWNLOADED gives DOWNLOADED, while NONE or an
     * unbound cache with default PLAYING gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus result;

        if (cacheService != null) {
            result = cacheService.getStatus(filename);
        } else {
            result = CacheItem.CacheStatus.NONE;
        }
        if (result != CacheItem.CacheStatus.NONE) {
            return result;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Moves the bar and the current-time label back to the start when the service stops or
     * switches to other audio. It keeps the bar's max and does not touch the saved cache position.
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
     * While the service is active on this track, the bar follows the live duration and position,
     * and a 1000 ms updater is started if it is playing. Otherwise the bar shows the value
     * cacheService.getSavedPosition returns for the track's URL as the stored position.
     */
    private void setupSeekBar() {
        // The bar is looked up again on every call, because onStop clears the field and the layout
        // may have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing happens here until the audio service is bound. onStart calls this before binding
        // finishes, and onServiceConnected calls it again, which is when the listener gets
        // attached.
        if (seekBar != null && audioService != null) {
            boolean bIsPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (audioService.lastTrackIndex == trackIndex) );
            if (audioService.isActive() && bIsPlaying) {
                // While the service is on this track, the bar uses the service's duration in
                // milliseconds as its range, replacing any max set from the item's duration.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                String timeString = (totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    // The first tick of the one-second progress loop; progressUpdater keeps
                    // posting itself for as long as the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null && item != null) {
                    int position = cacheService.getSavedPosition(item.url);
                    if (position > 0) {
                        // Raises the max when it is below the saved position, so setProgress does
                        // not clamp it. Example: with max 0 and a saved 90000, the max becomes
                        // 90000 and the bar shows 1:30 worth of progress.
                        if (seekBar.getMax() < position) seekBar.setMax(position);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only drags by the user are handled. The service seeks only when it is on this track,
            // but the position is always written to the cache, so a later play starts there
            // through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean bIsPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                                (audioService.lastTrackIndex == trackIndex) );
                        if (bIsPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is actually playing this track; in
            // every other case the play button shows.
            updatePlayPauseButtons((audioService.isPlaying() && bIsPlaying));
        }
    }

    /**
     * Runs once per second while the service plays. It moves the bar only when the service is on
     * this track and posts itself again only while playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()) ) {
                boolean bIsPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        (audioService.lastTrackIndex == trackIndex) );
                if (bIsPlaying) {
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

    /**
     * Looks up the label on first use. A layout without time_current just makes this a no-op.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void setStatusText(String statusText) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusText);
        }
    }

    /**
     * The goto-current-track item is shown when the service holds this playlist and the playlist's
     * current index differs from the shown track. The menu is invalidated only when visibility
     * actually changes, to avoid rebuilding it again and again.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in line with the cache state of the shown URL.
     * hasChanged collects every visibility change, so supportInvalidateOptionsMenu runs at most
     * once per call. An unbound cache or a missing playlist hides all three items.
     */
    private void updateMenuItems() {
        boolean hasChanged = false;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // An item is a download candidate only if it supports downloading and has no cached
            // file yet; a cached file leaves only delete visible.
            boolean isCurrentTrackDownloadable = (item != null && item.isDownloadable()) && !cacheService.hasCachedFile(filename);

            if (downloadItem != null) {
                boolean oldState = downloadItem.isVisible();
                boolean newState = isCurrentTrackDownloadable && isDownloadable(filename);
                if (oldState != newState) {
                    downloadItem.setVisible(newState);
                    hasChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldState = cancelDownloadItem.isVisible();
                // Here only DOWNLOADING shows cancel, while onPrepareOptionsMenu also counts
                // QUEUED.
                boolean newState = isCurrentTrackDownloadable && isDownloading(filename);
                if (oldState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    hasChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean oldState = deleteItem.isVisible();
                // Delete depends only on an existing cached file for a downloadable item, whatever
                // the current download status.
                boolean newState = item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile());
                if (oldState != newState) {
                    deleteItem.setVisible(newState);
                    hasChanged = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                hasChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                hasChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                hasChanged = true;
            }
        }

        if (hasChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label from
     * getLabel.
     */
    private void showStatus(CacheItem.CacheStatus status) {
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
     * Hides the download bar whenever the shown file is not being downloaded, or when a download
     * finishes, is cancelled or fails.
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
     * Needs timeCurrentView to be found already, otherwise it does nothing. It forces the label
     * visible at the start so a blink cycle begins from a shown state.
     */
    private void startStatusBlink() {
        if (statusBlinkTimer != null && timeCurrentView != null) {
            statusBlinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paused playback stops the blinking. This does not force the label visible, so it keeps
     * whichever phase the last tick left.
     */
    private void stopStatusBlink() {
        if (statusBlinkTimer != null) {
            statusBlinkTimer.stop();
        }
    }

    /**
     * Each tick of this timer flips the current-time label between visible and invisible.
     */
    private BlinkTimer statusBlinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Fills every episode field for the given index. An index with no item leaves trackIndex and
     * the screen unchanged. It then refreshes the cache status, the saved position, the menus and
     * the play/pause state for the new track.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String itemTitle = item.title;
                String itemText = item.description;
                String pubDate = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units and months. An unparsable string is shown as it is, and an empty or null
                // one hides the date view.
                if (item.publishedDate != null && item.publishedDate.length() > 0) {
                    Date pubDateObj = DateParser.parse(item.publishedDate);
                    Date currentDate = new Date();
                    if (pubDateObj != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(
                                pubDateObj.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.publishedDate;
                    }
                }

                TextView itemTitleView = (TextView) findViewById(R.id.title_text);
                if (itemTitleView != null) {
                    itemTitleView.setText(itemTitle);
                }

                TextView episodeNumberView = (TextView) findViewById(R.id.track_text);
                String episodeNumber = null;
                if (this.trackIndex != -1 && playlist != null) {
                    // The displayed number is one-based. Example: index 0 in a 12-item playlist
                    // fills x_of_y with 1 and 12.
                    episodeNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (episodeNumberView != null) {
                        episodeNumberView.setText(episodeNumber);
                        episodeNumberView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (episodeNumberView != null) {
                        episodeNumberView.setVisibility(View.GONE);
                    }
                }

                TextView publishDateView = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (publishDateView != null) {
                        publishDateView.setText(pubDate);
                        publishDateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (publishDateView != null) {
                        publishDateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description is replaced by the no_description text; an empty one is
                    // shown as empty.
                    if (itemText == null) {
                        itemText = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(itemText);
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The download bar stays visible only if this file is downloading right now, so
                // moving between episodes does not leave an old file's progress on screen.
                updateStatusFor(item.url);
                if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The saved position is applied before the duration-based max below. If the saved
                // value is larger, restoreProgress raises the max first, and then duration*1000
                // sets it again.
                restoreProgress(item.url);

                int duration = item.duration;
                if (duration > 0) {
                    // formatDuration is used for the item's duration in seconds, while formatTime
                    // is used for millisecond positions elsewhere.
                    String timeString = TimeFormatter.formatDuration(duration);
                    setTotalTime(timeString);
                    if (getSeekBar() != null) {
                        // duration (seconds) is scaled to the seek bar's millisecond range, for
                        // example 1800 s becomes a max of 1,800,000.
                        seekBar.setMax(duration * 1000);
                    }
                }

                // These run last, so menu visibility and the play/pause state are based on the
                // newly set trackIndex.
                updateGotoTrackMenu();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                // The analytics category holds the podcast title resolved from sourceId, and the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, sourceId) + ")", "Show Track", itemTitle);
            }
        }
    }

    /**
     * Brings the controls in line with the service. When the service is on another track, only the
     * play button is shown. Otherwise the service state decides: Playing sets up the bar and
     * blinks, Paused stops blinking, Stopped resets the bar, and Preparing shows buffering for a
     * downloadable file that is not cached.
     */
    private void syncWithService() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
        } else if (audioService != null) {
            boolean bIsPlaying = audioService.isPlaying();
            updatePlayPauseButtons(bIsPlaying);

            CacheItem.CacheStatus status = null;
            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();

                startStatusBlink();
                String filename = getCurrentFile();
                // While playing, a meaningful cache status such as DOWNLOADED is preferred;
                // PLAYING is shown only when the cache has nothing for this file.
                status = resolveCacheState(filename, CacheItem.CacheStatus.PLAYING);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                status = CacheItem.CacheStatus.PAUSED;

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();

                startStatusBlink();
                String filename = getCurrentFile();
                status = resolveCacheState(filename, CacheItem.CacheStatus.STOPPED);

            } else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        boolean hasCache = (cacheService != null && cacheService.hasCachedFile(item.url));
                        if (!hasCache) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }

            if (status != null) {
                showStatus(status);
            }
        }
    }

    /**
     * Shows the cache's status for the URL; does nothing while the cache is unbound.
     */
    private void updateStatusFor(String url) {
        if (cacheService != null) {
            showStatus(cacheService.getStatus(url));
        }
    }

    /**
     * Moves the bar only for a positive saved position, so a track never played keeps whatever the
     * bar already shows.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int position = cacheService.getSavedPosition(url);
            if (position > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < position) seekBar.setMax(position);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * -1 means "derive the accent": the toolbar theme is resolved and its contrast colour becomes
     * the accent. If the theme attribute resolves to 0, the previous accentColor is kept. Any
     * other value is used directly as the accent.
     */
    private void applyColorScheme(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarColorScheme = ThemeUtils.resolveThemeColor(this, toolbarTheme);
                int accent = ThemeUtils.toContrastColor(toolbarColorScheme);

                accentColor = accent;
            }

        } else {
            accentColor = newColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colour with the accent while keeping the icon's shape.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for MivorioActivity.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24418_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label sent as the activity type to analytics.
        return "Podcast Episode";
    }

    /**
     * Branch order decides how an episode plays. Local, live and non-downloadable items play at
     * once, a cached file plays from the cache, STREAM mode
     * streams, and any other mode queues a download. When the cache service is not bound, every
     * downloadable item ends in the "unable to access cache" toast.
     */
    private void playEpisode(PlayerType playerType) {
        // Nothing happens when there is no playlist or the index is out of range.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service before any start intent, so the TRACK_INDEX
            // extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets resume from the seek bar position, and that position is
                // also written to the cache.
                if (item.isLocalFile() || item.isLocalAsset()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, position);
                    }
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindService(intent);
                    return;

                } else if (item.isLiveStream() || !item.isDownloadable()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    showStatus(CacheItem.CacheStatus.STREAMING);
                    startAndBindService(intent);
                    return;
                }

                if (cacheService != null) {
                    if (cacheService.hasCachedFile(item.url)) {
                        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                        cacheService.setProgress(item.url, position);

                        CacheItem.CacheStatus status2 = CacheItem.CacheStatus.PLAYING;
                        if (audioService != null) {
                            // Example: if the service is already prepared on this URL, the status
                            // shows STREAMING instead of PLAYING.
                            boolean bSameFilename = isCurrentFile(audioService.getCurrentItem().url);
                            if (bSameFilename) {
                                if (audioService.isPrepared()) {
                                    status2 = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                        }
                        showStatus(status2);
                        startAndBindService(intent);
                        return;
                    }

                    // STREAM mode plays an uncached downloadable item from the network at the
                    // current seek position.
                    if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
                        cacheService.setProgress(item.url, position);

                        // The default here is STREAMING; it becomes PLAYING only when the service
                        // has completed this same URL.
                        CacheItem.CacheStatus status2 = CacheItem.CacheStatus.STREAMING;
                        if (audioService != null) {
                            boolean bSameFilename = isCurrentFile(audioService.getCurrentItem().url);
                            if (bSameFilename) {
                                if (audioService.isCompleted()) {
                                    status2 = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                        }
                        showStatus(status2);
                        startAndBindService(intent);
                        return;
                    }

                    // Any other mode queues a download, but only when the file is not already
                    // queued, downloading, downloaded or playing; in those states nothing happens
                    // and no message is shown.
                    if (isDownloadable(item.url)) {
                        String url = item.url;
                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageWritable()) {
                                // The position is saved before the download starts, so later
                                // playback of the downloaded file can resume from the cache.
                                cacheService.setProgress(item.url, getSeekPosition());
                                // The play path passes true as the second argument, while the
                                // plain download menu actions pass false.
                                boolean success = cacheService.download(url, true);
                                if (!success) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Pausing only applies when the service is on this track. The cache is marked PAUSED before
     * the PAUSE intent is sent, so the status is already stored when the service's state broadcast
     * comes back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean bIsPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (audioService.lastTrackIndex == trackIndex) );
            if (bIsPlaying) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent svc = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(svc);
            }
        }
    }

    /**
     * Every start intent is delivered with startService. Binding happens only once; when the
     * service is already bound, onServiceConnected will not run again, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceStarting = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Shows exactly one of the two buttons and points the container's click at the matching
     * action, so a tap on the container plays when stopped and pauses when playing.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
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
            buttonsView.setOnClickListener(bPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(!bPlaying ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(bPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays with the mode stored in the playerType field, which comes from preferences, and
     * records a "Play" analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v)  {
            playEpisode(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24418");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v)  {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles playback broadcasts. A state change is mirrored only when the player type is 2, the
     * playlist's current index is the shown track, and the broadcast item is the same track. Any
     * other state change is treated as other audio: the bar is reset, the play button is shown,
     * and blinking starts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && item != null &&
                        (playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem()) ) ) {
                    // Enum.valueOf throws if the STATE extra is null or is not the name of a
                    // PlaybackState constant.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status = null;
                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();

                        startStatusBlink();
                        String filename = getCurrentFile();
                        status = resolveCacheState(filename, CacheItem.CacheStatus.PLAYING);

                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        status = CacheItem.CacheStatus.PAUSED;

                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();

                        startStatusBlink();
                        String filename = getCurrentFile();
                        status = resolveCacheState(filename, CacheItem.CacheStatus.STOPPED);

                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isDownloadable()) {
                                boolean hasCache = (cacheService != null && cacheService.hasCachedFile(item2.url));
                                if (!hasCache) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (status != null) {
                        showStatus(status);
                    }
                    // A track that starts playing can change the playlist's current index, so the
                    // goto item's visibility is checked again.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackMenu();
                    }

                } else {
                    resetProgress();

                    updatePlayPauseButtons(false);

                    startStatusBlink();
                }

            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored. Matching ones move the bar and are
                // saved in the cache, so the position survives after the service stops.
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                boolean bSameFilename = isCurrentFile(filename);
                if (bSameFilename) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }

            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for now-playing text changes

            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only while the service holds this
                // playlist. A missing extra gives -1, and loadTrack ignores indexes it cannot
                // find.
                int track = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlayingPlaylist()) {
                    loadTrack(track);
                }

            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }


    /**
     * The service is reached through a reference held by the binder; if it is already gone, the
     * method returns before serviceBound is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Called now because the earlier call in onStart had no service and returned without
            // attaching the listener.
            setupSeekBar();

            // When the service is empty, this screen's playlist is given to it. When it holds the
            // same playlist, the service's instance is adopted so both share state. When it holds
            // a different one, it is replaced only if that playlist is not preparing, playing or
            // paused.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean needsNewPlaylist = (currentPlaylist == null || currentPlaylist.size() == 0);
                if (!needsNewPlaylist) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                    } else {
                        // Only replace the service's playlist when it is not active
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            needsNewPlaylist = true;
                        }
                    }
                }

                if (needsNewPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Blinking stops only when the service is paused on the playlist's current
                    // item and that item is the shown track.
                    boolean bIsCurrentTrack = (playlist.getCurrentIndex() == trackIndex);
                    if (bIsCurrentTrack && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (item.isSameTrack(serviceItem)) {
                                stopStatusBlink();
                            }
                        }
                    }
                }

            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when the player type is 2 and that playlist belongs to this activity class, by
                // full class name or by suffix; it then shows the service's current track.
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String localClassName = Podcast24418_Episode.this.getClass().getName();
                        if (localClassName.equals(playlist2.activityClassName) ||
                                localClassName.contains(playlist2.activityClassSuffix)) {
                            playlist = playlist2;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // After a disconnect, the fields are cleared so later calls skip the service until it is
        // bound again.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * cacheBound is set even if the service reference is gone. The shared cache file is selected
     * first and the podcast's own cache file is merged in after it, so statuses and saved
     * positions for this podcast can be read afterwards.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            if (cacheService != null){
                cacheService.switchToFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast24418_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.url);

                        boolean serviceIsPlayingCurrentTrack = false;
                        if (audioService != null) {
                            boolean bIsPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                                    (audioService.lastTrackIndex == trackIndex) );
                            if (bIsPlaying) {
                                serviceIsPlayingCurrentTrack = true;
                            }
                        }
                        // A saved position is restored only when the service is not on this track;
                        // otherwise the service's live position takes priority.
                        if (!serviceIsPlayingCurrentTrack) {
                            restoreProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Handles cache service broadcasts. Apart from LOADED, each action applies only when FROM_URI
     * or FILE equals the shown episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null) {
                    // Only loads of the shared cache file or this podcast's cache file change what
                    // the menus can show.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24418_cache.dat")) {
                        updateMenuItems();
                    }
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled the same way:
                // the progress bar is hidden, the menus are refreshed, and DOWNLOADED is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // While the audio service is on this track, its current position is stored
                    // alongside the DOWNLOADED status. Otherwise -1 is kept and only the status is
                    // written.
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // -1 is the marker for "no live position".
                        int progress = -1;
                        if (isPlayingCurrentTrack()) {
                            progress = audioService.getCurrentPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // The "deleted" text stays visible for 4500 ms, then the status is restored from
                // the service if it is playing or paused, and otherwise from the cache. Example: a
                // service still playing brings back PLAYING after the delay.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    boolean bPlaying = audioService.isPlaying();
                                    if (bPlaying) {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else {
                                        boolean bPaused = audioService.isPaused();
                                        if (bPaused) {
                                            showStatus(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                showStatus(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 3000+1500);
                    }

                    // The toast is shown at once, while the status text waits for the delayed
                    // restore.
                    String DELETION_STRING = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast24418_Episode.this, DELETION_STRING, Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A cancelled cache download shows CANCELLED and brings back the download
                    // item.
                    showStatus(CacheItem.CacheStatus.CANCELLED);

                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message is shown in the status line through the
                    // error_message format; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (statusString != null) {
                        // Enum.valueOf throws if the STATUS extra does not name a CacheStatus
                        // constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles download broadcasts for the shown URL: progress updates, cancellations and errors.
     * The filter also includes the downloader's DOWNLOADED action, but this handler does nothing
     * for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);

                    // With a known size, the status line shows bytes out of the total and the bar
                    // tracks the values converted by TimeFormatter.toKilobytes. The bar hides
                    // itself once progress reaches the maximum.
                    if (totalBytes > 0) {
                        String progressString = TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressString);

                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int maxProgress = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        // Unknown size
                        String progressString = TimeFormatter.formatBytesMessage(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressString);
                    }
                    // The menus are refreshed on every progress event, so download and cancel
                    // switch as soon as the download status changes.
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }



    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24418_activity_title);

        ViewStub musicLayoutStub = (ViewStub)  findViewById(R.id.music_controls);
        if (musicLayoutStub != null) {
            // The controls layout is inflated into the stub. If inflation gives nothing, the stub
            // is hidden.
            musicLayoutStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking over the
            // stub's id.
            musicLayoutStub.setInflatedId(View.NO_ID);
            View musicLayout = musicLayoutStub.inflate();
            if (musicLayout == null) {
                musicLayoutStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container lets a long press open the context menu
            // built in onCreateContextMenu.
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

        if (sourceId == -1) {
            // The podcast id is looked up once per instance and used for analytics labels.
            sourceId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24418");
        }

        if (savedInstanceState != null) {
            // The restored index stays in trackIndex, and onStart reloads that track when the
            // playlist becomes available.
            trackIndex = savedInstanceState.getInt(KEY_TRACK);

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24418_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        // An ad is loaded into contentAdLayout at creation; onDelayedAdLoad loads it again later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColorScheme to derive the accent from the toolbar theme until a toolbar
        // swatch arrives.
        applyColorScheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Gets the shared playlist from the manager. A track that is already known, for example
        // one restored from state, wins over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast24418_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies after returning
        // here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone creates the service; playEpisode later starts it with startService through
        // startAndBindService.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after unbinding. On
        // a later start with a live binding, the two cache files are selected and merged again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            // First make sure the background service is running, then bind to it.
            Intent cacheIntent;

            cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.switchToFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast24418_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null, which prevents
        // duplicate registration if onStart runs again before onStop.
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

        // Tries to set up the bar right away; if the service is not bound yet, audioConnection
        // completes the setup.
        setupSeekBar();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); 

        // Only the track index is saved. The playlist is fetched again from the manager in
        // onStart.
        outState.putInt(KEY_TRACK, trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the cache service is unbound.
        AudioCacheService.requestSaveCache(this, cacheService);

        // The flags are cleared together with the references, so the next onStart binds both
        // services again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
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

        // These views are cleared so they are looked up again after a restart.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one, so a later onStart reads this intent's
            // TRACK_INDEX. The playlist is replaced only when the manager has one.
            setIntent(intent);

            Playlist list = Podcast24418_PlaylistManager.getCurrentPlaylist();

            if (list != null) {
                this.playlist = list;
            }

            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                loadTrack(newTrack);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //endregion

    //region Options Menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Unlike updateGotoTrackMenu, this also hides the goto item when the playlist has no
        // current index.
        if (gotoTrackItem != null) {
            boolean bSamePlaylist = false;
            if (playlist != null && audioService != null) {
                bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(bSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);

            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The three download items are shown only when downloads are enabled, the cache is bound
        // and there is a playlist; in every other case all three are hidden.
        if (autoDownloadEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isCurrentTrackDownloadable = (item != null && item.isDownloadable()) && !cacheService.hasCachedFile(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(isCurrentTrackDownloadable && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCurrentTrackDownloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentFile()));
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

    /**
     * Skips an id that is already in the menu, so an id is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCurrentTrackDownloadable = (item != null && item.isDownloadable()) && !cacheService.hasCachedFile(getCurrentFile());
            // For a downloadable file that is not cached, download, cancel, stream, pause and stop
            // are offered depending on the cache status and on whether the service is on this
            // track.
            if (isCurrentTrackDownloadable) {
                if (autoDownloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean hasCache = false;
                CacheItem.CacheStatus status;
                String filename = getCurrentFile();
                if (cacheService != null) {
                    status = cacheService.getStatus(filename);
                    // "Stream" is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused. Example: NONE or CANCELLED makes
                    // Stream available.
                    hasCache = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
                }

                if (hasCache) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no service bound, isPlayingCurrentTrack is false, so the first test
                // succeeds and "Play" is always added without calling audioService.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Cached or non-downloadable files get plain play, pause and stop entries, based
                // on whether the service is playing or paused on this track.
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
            // Rewind is offered only when the bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a cached file exists, whichever branch ran above.
            if (cacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that return true skip the analytics event after the switch; cases that break (11
        // with an item, 14 and 15) record a "Play" event.
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // A fresh request code keeps each play PendingIntent separate. The cache
                        // service receives it as the autoplay action for when the download
                        // completes, or it goes into a DOWNLOAD intent when the service is
                        // unbound.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24418.pendingPlayIntent(this, playlist, trackIndex, item2.title, requestCode);

                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item, so no download starts and no
                // analytics event is sent.
                return true;

            case 12: // download
                if (cacheService != null) {
                    // A plain download without autoplay; when the service is unbound, the same
                    // request goes out as a DOWNLOAD start intent.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // cancel download
                if (cacheService != null) {
                   cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14: // stream
                // Forces streaming whatever the preferred play mode is.
                playEpisode(PlayerType.STREAM);
                break;

            case 15: // play
                playEpisode(playerType);
                break;

            case 16: // pause
               // The pause is checked again here because the service may have moved on since the
               // menu was built.
               if (isPlayingCurrentTrack()) {
                   pausePlayback();
               }
               return true;

            case 17: // stop
                // STOP is sent only when the service holds this playlist, whatever track it is on.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                if (isPlayingPlaylist()) {
                    // Rewinding clears the saved progress of the playlist's current item, which
                    // may not be the shown track; the bar is reset only when the service is on the
                    // shown track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // delete
                if (cacheService != null) {
                    // With a bound cache the file is deleted directly; otherwise a DELETE intent
                    // starts the service to do it. The DELETED broadcast then updates the screen.
                    cacheService.deleteCachedFile(getCurrentFile());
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
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24418");
        return true;
    }

    /**
     * Looks up the bar lazily, since onStop clears the field; returns null when the layout has no
     * seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are saved so that visibility can be changed later without searching the menu
        // again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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

        // The base class finishes menu creation through its own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Shows the playlist's current track on this screen; toasts explain when there is no
            // current index or no playlist.
            case R.id.goto_current_track: {
                int messageId = 0;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    messageId = R.string.no_current_track;

                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.share: {
                // The share text is the title plus artist, album and date in parentheses, followed
                // by the URL. Example: title "Ep 1", artist "A", no album or date gives "Ep 1 (A)
                // " followed by the URL, which is then placed into the listening_to string.
                String customText = "";

                // The activity title is used only when there is no playlist. When the playlist
                // exists but has no item at trackIndex, body ends up as "".
                String itemTitle = getTitle().toString();
                String body = itemTitle;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        boolean hasArtist = false;
                        boolean hasAlbum = false;
                        boolean hasDate = false;

                        customText = item2.title;

                        String artist = item2.artist;
                        String album = item2.album;
                        String pubDate = item2.publishedDate;

                        hasArtist = artist != null && artist.length() > 0;
                        hasAlbum = album != null && album.length() > 0;
                        hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            customText += " (";
                            if (hasArtist) {
                                customText += artist;

                                if (hasAlbum) {
                                    customText += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        customText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                customText += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        customText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    customText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            customText += ")";
                        }
                        customText += " ";

                        customText += item2.url;
                    }

                    body = customText;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, body));

                startActivity(sharingIntent);
                return true;
            }

            case R.id.download: {
                // Queues a download without autoplay, the same as context item 12.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    // Cancelling needs a bound cache; when it is unbound, the item does nothing.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind: {
                // Same as context item 18: seeks the service to 0, clears saved progress for the
                // current item, and resets the bar only when the service is on this track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
               // STOP is sent only when the service holds this playlist.
               if (isPlayingPlaylist()) {
                   Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                   startService(intent);
               }
               return true;
            }

            case R.id.preferences:
                // Opens the preferences screen; the changed play mode is read again in onStart.
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region Callback Handlers
    @Override
    protected void onToolbarSwatchReady(int rgbPrimaryColorDark,  int colorSchemeId) {
        // -1 means the swatch has no colour, so the backgrounds keep their current colour.
        // colorSchemeId is then passed to applyColorScheme as the accent, and -1 there means
        // deriving it from the theme.
        int newColor = rgbPrimaryColorDark;
        if (newColor != -1) {
            toolbarColor = newColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(colorSchemeId);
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
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into contentAdLayout again when the base class signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    @Override
    protected void setContentView() {
        // The base class calls this to set the screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource, which the base class uses when
        // checking parent activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
