/*
 * Shows one episode of a playlist and drives its playback and offline caching through two bound
 * services: AudioService plays, pauses, seeks and stops, and AudioCacheService keeps per-URL
 * download status, saved positions and cached files. onStart fetches the playlist, shows the
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds, and unregisters the receivers, so between those calls the service fields may be
 * null and code that uses them checks first, directly or through helpers such as
 * isPlayingThisPlaylist. showTrack fills the views for trackIndex. The receivers and the two
 * service connections keep the buttons, seek bar, status text, download bar and menu items in step
 * with service state.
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

public class Podcast24403_Episode extends MivorioActivity {
    /**
     * Posts the delayed status refresh after a DELETED cache broadcast. It is created in a field
     * initializer, so it uses the looper of the thread that constructs the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Set in audioConnection once the binder yields the service, and cleared on disconnect and in
     * onStop. It is null whenever the service is not bound.
     */
    private AudioService audioService;
    /**
     * Cache service reached through cacheConnection; it holds per-URL status and saved positions.
     * While it is null, the cache helpers fall back to NONE or false, and the menu actions fall
     * back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters and nulls it, so a start after a stop registers it
     * afresh.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * audioBound becomes true only in a successful onServiceConnected and drops on disconnect or
     * in onStop. audioConnecting marks a bind in flight so onStart does not issue a second
     * bindService before the first one connects.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioConnecting;
    private boolean cacheConnecting;
    /**
     * Visibility the next blink tick applies to the current time text; it is flipped after every
     * tick.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * STREAM until onStart replaces it with the saved default play mode. It is the mode the play
     * button and the plain Play context item hand to playEpisode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Episode list being shown, filled from Podcast24403_PlaylistManager in onStart or
     * onNewIntent. When the bound service reports the same playlist, it is swapped for the
     * service's own instance, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists; updateGotoTrackItem,
     * updateMenuItems and onPrepareOptionsMenu skip any that are still null.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * -1 until onCreate looks the id up; it is used only to build the analytics category in
     * showTrack.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the shown episode, -1 when none. It is saved under "Track" across
     * recreation and compared with the service's lastTrackIndex to decide whether live playback
     * belongs to this screen.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu before they offer
     * download items; nothing in this class changes it.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareItem = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar color received, used as background for the controls bar and the episode header.
     */
    private int toolbarColorValue;
    /**
     * Tint for the play and pause icons and the five text views in applyColorScheme. This starting
     * value stays in effect until the theme or the toolbar swatch supplies another.
     */
    private int tintColor = -536870913;
    /**
     * Kept as fields so setPlayButtonsVisible can switch the buttons container between these two
     * instances without allocating a listener on each update.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toggles the current time text on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is looked up lazily by setCurrentTime, so ticks before that lookup
            // do nothing. Otherwise the stored flag is applied and then inverted, so successive
            // ticks alternate between VISIBLE and INVISIBLE.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the toolbar swatch. A toolbarColor of -1 leaves both backgrounds untouched, while
     * tintText always reaches applyColorScheme, where -1 falls back to a contrast color derived
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintText) {
        if (toolbarColor != -1) {
            // Set toolbar background
            toolbarColorValue = toolbarColor;
            // Each container is looked up and colored only if the inflated layout has it, so a
            // layout lacking either id is tolerated.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColorValue);
            }

            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColorValue);
            }
         }
        applyColorScheme(tintText);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Lazy lookup cached in the field. onStop nulls seekBar, so the first call after a restart
     * finds the view again; callers use the field directly after a non-null return.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache status for fileName, but substitutes nextState whenever that status is
     * NONE, which is also what an unbound cache yields. For example, in state Playing a file with
     * no cache entry shows PLAYING, whereas a DOWNLOADED file keeps DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus nextState) {
        CacheItem.CacheStatus cacheStatus;
        if (audioCacheService != null)
            cacheStatus = audioCacheService.getStatus(fileName);
        else
            cacheStatus = CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.NONE)
            cacheStatus = nextState;
        return cacheStatus;
    }

    /**
     * With -1, the tint comes from the toolbar_theme attribute: that theme's color is turned into
     * a contrast color, and if the attribute resolves to 0, tintColor keeps its previous value.
     * Any other value becomes the tint directly. SRC_IN paints the tint color over each icon's own
     * shape.
     */
    private void applyColorScheme(int colorScheme) {
        if (colorScheme == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                colorScheme = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, theme));
                tintColor = colorScheme;
            }
        }
        else {
            tintColor = colorScheme;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play!=null)
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause!=null)
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView!= null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.status_text);
        if (textView!=null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView!= null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView!= null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * startService delivers the command, and a started service keeps running even after this
     * activity unbinds. The first call also binds with the same intent so audioConnection can sync
     * the UI. Later calls only refresh the seek bar, because the connection already exists.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioConnecting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item whose id is the given type only when no item with that id exists, so a second
     * call for the same id still leaves one entry. Group and order are Menu.NONE, which keeps
     * items in insertion order.
     */
    private static void addMenuItem(ContextMenu menu, int type, int menuTextId) {
        MenuItem item = menu.findItem(type);
        if (item == null) {
            menu.add(Menu.NONE, type, Menu.NONE, menuTextId);
        }
    }

    /**
     * Shows exactly one of the two icons: playing shows pause and hides play, otherwise the
     * reverse. The buttons container gets the matching listener, so a tap on it pauses while
     * playing and plays otherwise. Views are looked up once and cached, and missing views are
     * skipped.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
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
     * Routes taps to pausePlayback, which acts only when the service is on this playlist and
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preference-based playerType field, then records a Play analytics event. The
     * context-menu Stream item takes the same path but forces STREAM.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24403");
        }
    }

    /**
     * True only when the cache is bound and the URL's status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. A NONE, PAUSED, CANCELLED or ERROR entry therefore allows a new
     * download. An unbound cache returns false, so the download offers gated by this method are
     * withheld.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Renders the episode at the given index and makes it the shown track. Nothing changes when
     * there is no playlist or the index gives no item. After the text views, it pulls status,
     * saved position and duration, refreshes the menu, and finally syncs the buttons with the
     * service.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem currentTrack = playlist.getItem(trackIndex);
        if (currentTrack == null)
            return;

        String title;
        String description;
        String artist;
        String duration;
        String date;
        String dateText;
        TextView textView;
        TextView textHeadingView;
        View dividerView;

        // Assigned before the views are filled, because getCurrentFileName, isPlayingCurrentTrack
        // and the menu refreshes called below all read this field.
        this.trackIndex = trackIndex;

        title = currentTrack.title;
        description = currentTrack.description;
        // A parsable date is shown relative to now at minute granularity, with abbreviated wording
        // and month. A string DateParser cannot read is shown as it is, and a missing or empty one
        // yields an empty date that hides the date view.
        if (currentTrack.publishedDate != null && currentTrack.publishedDate.length() > 0) {
            Date dateValue = DateParser.parse(currentTrack.publishedDate);
            Date today = new Date();
            if (dateValue != null)
                date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = currentTrack.publishedDate;
        }
        else {
            date = "";
        }

        textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        textView = (TextView)findViewById(R.id.track_text);

        if (this.trackIndex != -1 && playlist != null) {
            // Position text is 1-based: index 2 in a 10-item playlist formats x_of_y with 3 and
            // 10.
            dateText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string; an empty one is shown as empty.
        if (textView != null)
            textView.setText(description != null ? description : getString(R.string.no_description));

        textHeadingView = (TextView)findViewById(R.id.artist_heading);
        dividerView = findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);
        artist = "";
        if (artist.length() > 0) {
            if (textHeadingView != null)
                textHeadingView.setVisibility(View.VISIBLE);
            if (dividerView != null)
                dividerView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textHeadingView != null)
                textHeadingView.setVisibility(View.GONE);
            if (dividerView != null)
                dividerView.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        updateStatusFor(currentTrack.url);

        // The download bar is left to the broadcast receivers only while this file is downloading.
        // Any other status hides it, so a bar from a previously shown episode does not remain.
        CacheItem.CacheStatus cacheStatus = getCacheStatus(currentTrack.url);
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // restoreProgress raises the seek bar maximum if the saved position exceeds it; the
        // duration branch below then sets the maximum from the item.
        restoreProgress(currentTrack.url);

        // Item durations are in seconds, while the seek bar works in milliseconds to match service
        // positions, so 1800 seconds becomes a maximum of 1,800,000. A zero or negative duration
        // leaves the maximum and the total time untouched.
        if (currentTrack.duration > 0) {
            duration = TimeFormatter.formatDuration(currentTrack.duration);
            setTotalTime(duration);
            if (getSeekBar() != null)
                seekBar.setMax(currentTrack.duration * 1000);
        }

        updateGotoTrackItem();

        updateMenuItems();

        // Done last so that, once the views and cache state are in place, the buttons, blink and
        // status reflect what the service is doing with this track.
        syncWithService();

        getActivityTitleForAnalytics();
        // The category includes the podcast title looked up through podcastId, and the label is
        // the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist accepts as this one,
     * whatever track it is on and whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
        return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Compares the playlist's current index with the shown track, not the service's
     * lastTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Queued or downloading. Used for the cancel entry in onPrepareOptionsMenu and in the context
     * menu.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
        return (cacheStatus == CacheItem.CacheStatus.QUEUED
                || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Adds to isPlayingThisPlaylist the check that the service's lastTrackIndex is the shown
     * track. It says nothing about playback state, so a paused or stopped service on this track
     * also counts.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.lastTrackIndex == trackIndex);
    }

    /**
     * The name must be non-empty and equal the URL of the shown item. getCurrentFileName returns
     * an empty string when no item is shown, so an empty or null name never matches.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName()));
    }

    /**
     * Unlike resolveCacheStatus there is no substitution here: an unbound cache simply reports
     * NONE.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fileName);
        else
            return CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this playlist and track. The file is first marked PAUSED in
     * the cache, then a PAUSE intent goes through startService. Pausing from a screen that shows
     * another track does nothing.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.lastTrackIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Pulls state from the bound service. If the service is on another track or playlist, only the
     * play button is shown. Playing refreshes the seek bar and starts the blink; Paused stops it
     * and reports PAUSED; Stopped resets the display to 0:00. Preparing shows buffering only for a
     * downloadable item with no cached copy, and it returns before any status update, as unlisted
     * states do.
     */
    private void syncWithService() {
        if (audioService == null)
            return;

        if (!isPlayingCurrentTrack()) {
            setPlayButtonsVisible(false);
            return;
        }

        // Here the button choice comes from isPlaying() rather than from the state enum, unlike
        // updatePlaybackState.
        setPlayButtonsVisible(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheStatus cacheStatus;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            cacheStatus = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            // A STOPPED result clears the status text in updateStatusText, whereas a real cache
            // status such as DOWNLOADED stays visible.
            cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null
                        && item.isDownloadable()
                        && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        updateStatusText(cacheStatus);
    }

    /**
     * Seek bar progress is in milliseconds. Without a seek bar this returns 0, so SEEK_TO then
     * carries 0.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label. The view is looked
     * up once and cached until onStop nulls it.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * The shown item's URL is the key for cache status, saved positions and broadcast matching. An
     * empty string is returned when there is no playlist or no item.
     */
    private String getCurrentFileName() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fileName= item.url;
        }
        return fileName;
    }

    /**
     * Writes the status to the cache for fileName. When the service is on the shown track, its
     * current position is saved along with it; otherwise only the status is written. Nothing is
     * written without a file name, a cache or a playlist.
     */
    private void updateCacheStatus(String fileName, CacheItem.CacheStatus status) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
            if (seekPosition != -1) {
                audioCacheService.setProgressAndStatus(fileName, seekPosition, status);
            } else {
                audioCacheService.setStatus(fileName, status);
            }
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast that the receiver has already matched to this
     * track. The branches mirror syncWithService, but the buttons follow the broadcast state, so
     * only Playing shows pause, rather than querying the service.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        setPlayButtonsVisible(state == AudioService.PlaybackState.Playing);

        CacheItem.CacheStatus cacheStatus;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            cacheStatus = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null
                        && item.isDownloadable()
                        && (audioCacheService == null || !audioCacheService.hasCachedFile(item.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        updateStatusText(cacheStatus);
    }

    /**
     * The parameter shadows the playerType field, so context-menu Stream forces STREAM while other
     * callers pass the preference. Checks run in this order: local or cached item plays at once,
     * stream-only or non-downloadable items are streamed, then a bound cache service is required.
     */
    private void playEpisode(PlayerType playerType) {
        // Nothing plays without a playlist or with an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex((trackIndex))) {
            return;
        }

        // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra is read
        // against it. The player type set here is the same value every intent in this class
        // carries, and caching is switched on.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        } else if (item.isLocalFile() || item.isLocalAsset()) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.url, seekTo);
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioIntent(intent);
            return;
        } else if (item.isLiveStream() || !item.isDownloadable()) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            updateStatusText(CacheItem.CacheStatus.STREAMING);
            startAudioIntent(intent);
            return;
        }

        // Every remaining branch depends on the cache, so an unbound cache stops here with a toast
        // instead of playing.
        if (audioCacheService == null) {
            Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (audioCacheService.hasCachedFile(item.url)) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.url, seekTo);
            // A cached file is labeled STREAMING only when the service is already prepared on this
            // same file, and PLAYING otherwise.
            CacheItem.CacheStatus playState = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared()
                    ? CacheItem.CacheStatus.STREAMING
                    : CacheItem.CacheStatus.PLAYING;
            updateStatusText(playState);
            startAudioIntent(intent);
        } else if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.url, seekTo);
            CacheItem.CacheStatus playState = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted()
                    ? CacheItem.CacheStatus.PLAYING
                    : CacheItem.CacheStatus.STREAMING;
            updateStatusText(playState);
            startAudioIntent(intent);
        } else {
            // Any other preference downloads the uncached file instead of playing it, passing true
            // as the second argument where the Download menu item passes false. canDownload skips
            // files already queued, downloading, downloaded or playing, so a second tap does not
            // queue a duplicate. The seek position is saved first so the cache holds it for later
            // playback.
            String autoDownload;
            if (canDownload(item.url)
                    && (autoDownload = item.url)!=null
                    && autoDownload.length() > 0) {
                // Without writable external storage nothing is queued, and a toast explains why.
                if (StorageUtils.isExternalStorageWritable()) {
                    // Start the download
                    int seekTo = getSeekPosition();
                    audioCacheService.setProgress(item.url, seekTo);
                    boolean downloadStarted = audioCacheService.download(autoDownload, true);
                    if (!downloadStarted) {
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24403_activity_title);
    }

    /**
     * Builds the screen: the controls stub, button listeners and context menus, the podcast id,
     * the restored track index, the ad and the volume stream. Binding the services and registering
     * the receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24403_activity_title);

        // The stub is inflated with NO_ID as its inflated id, so the inflated root keeps the id
        // from episode_controls instead of taking the stub's id. A null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View major = stub.inflate();
            if (major == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Registering the buttons and their container for context menus lets a long press open the
        // menu built in onCreateContextMenu, while a tap runs the play or pause listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24403");

        // The index is restored from the bundle. onStart, which fetches the playlist, shows the
        // track whenever trackIndex is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24403_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColorScheme derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColorScheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reuses the running screen for a new episode. The new intent replaces the old one, so later
     * getIntent calls read it. The manager's playlist replaces the current one only when it has
     * one, and a TRACK_INDEX of -1 or a missing extra keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast24403_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Brings the bound audio service into the screen and reconciles playlists when it connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceReference. If that yields null, the
            // connection is ignored and audioBound stays false.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();

            // There are three cases when this screen has a playlist. A service with no playlist or
            // an empty one receives this playlist. A service holding the same playlist has its
            // instance adopted. A service holding another playlist is taken over only when that
            // playlist is not preparing, playing or paused, so active playback elsewhere keeps
            // running.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                    && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                    && servicePlaylist.playbackState != AudioService.PlaybackState.Paused){
                    // The service is idle on another playlist, so hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt so the go-to-current-track item reflects the service
                // that has just bound.
                supportInvalidateOptionsMenu();

                // Matches the Paused handling of syncWithService: if the service is paused on the
                // very item shown, the blink is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item1 = playlist.getCurrentItem();
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item1 != null && item1.isSameTrack(item2)) {
                        stopBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty, was set with player type 2, and belongs to this activity.
                // Membership is judged by the exact class name, or by the name containing the
                // stored suffix. The screen then shows the service's current track.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast24403_Episode.this.getClass().getName();
                    if (activityClassName.equals(activePlaylist.activityClassName)
                            || activityClassName.contains(activePlaylist.activityClassSuffix)) {
                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service goes away unexpectedly. Clearing both fields makes later
            // checks treat the service as unbound until it reconnects.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Lazily found and cached. This is also the view the blink timer toggles, so startBlink does
     * nothing until this lookup has happened.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Shows a zero position without touching the service or the position saved in the cache.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call, then picks its source. When the service is active on
     * this playlist and track, the maximum, position and total come from the service in
     * milliseconds, and progressUpdater is posted for one second later if it is playing. Otherwise
     * the position saved in the cache is shown, raising the maximum if needed: a saved 90,000 with
     * a maximum of 60,000 raises it to 90,000.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = audioService.lastTrackIndex == trackIndex;
        boolean isActive = audioService.isActive();

        if (isActive && isPlayingThisPlaylist && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            int progress = audioService.getCurrentPosition();
            // A position of 0 or less shows 0:00.
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            progress = audioService.getDuration();
            setTotalTime(progress > 0 ? TimeFormatter.formatTime(progress) : "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);

        } else {
            AudioItem item = playlist!=null?playlist.getItem(trackIndex):null;
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getSavedPosition(item.url);
                if (progress > 0) {
                    if (seekBar.getMax() < progress) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track, but the
                // time label and the cache position are updated either way, so a drag on a track
                // that is not playing sets the position playEpisode will start from.
                if (fromUser && audioService != null) {
                    boolean isPlayingThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = (audioService.lastTrackIndex == trackIndex);
                    if (isPlayingThisPlaylist && isCurrentTrack)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileName(), progress);
                    }
                }
            }
        });

        setPlayButtonsVisible(audioService.isPlaying() && isCurrentTrack && isPlayingThisPlaylist);
    }

    /**
     * Refreshes the position once per second. It runs while the service is playing or paused, but
     * reposts itself only while playing, so a pause ends the loop after one last update. The bar
     * is written only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = audioService.lastTrackIndex == trackIndex;
                if (isPlayingThisPlaylist && isCurrentTrack) {
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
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
     * Completes the cache side of the screen. The shared cache file is selected and the podcast's
     * own cache is merged into it; onStart repeats the same pair of calls when the service is
     * already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24403_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.url);
                        boolean isPlayingCurrentTrack = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.lastTrackIndex == trackIndex);
                        // A saved position is restored only when the service is not on this track,
                        // so it does not overwrite the live position that updateSeekBar shows.
                        if (!isPlayingCurrentTrack) {
                            restoreProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private void stopBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Requires currentTimeText to have been found. The timer starts, and the text is made visible
     * immediately rather than on the first tick.
     */
    private void startBlink() {
        if (blinkTimer == null || currentTimeText == null)
            return;

        blinkTimer.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    private void updateStatusFor(String fileName) {
        if (audioCacheService != null)
            updateStatusText(audioCacheService.getStatus(fileName));
    }

    /**
     * Only a positive saved position changes the display. Zero leaves the current bar and label as
     * they are, whereas updateSeekBar resets them to 0:00.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getSavedPosition(fileName);
            if (progress > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < progress) seekBar.setMax(progress);
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Captures the four items whose visibility later code toggles. The share item is pinned to the
     * toolbar with its icon when showShareItem is true, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility before each display. Go-to-current-track shows when the service holds
     * this playlist and the playlist's current index is set and differs from the shown one.
     * Download needs a downloadable, uncached item that canDownload allows; cancel needs one that
     * is queued or downloading; delete needs a cached downloadable item. Without downloads
     * enabled, a bound cache or a playlist, all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(samePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null
                    && item.isDownloadable()
                    && !audioCacheService.hasCachedFile(fileName));
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canDownload(fileName));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Without a playlist, the activity title is shared. With a playlist but no item,
                // the text stays empty.
                String selectionText = "";
                if (playlist != null) {
                    AudioItem playItem= playlist.getItem(trackIndex);
                    if (playItem != null) {
                        String title = playItem.title;
                        String artist = playItem.artist;
                        String album = playItem.album;
                        String date = playItem.publishedDate;

                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);

                        // Any of artist, album and a parsable date go in parentheses after the
                        // title, followed by the URL. For example, title "Ep 5" with artist "Host"
                        // and a readable date gives "Ep 5 (Host, formatted date) url".
                        if (haveArtist || haveAlbum || haveDate) {
                            title = title + " (";
                            if (haveArtist) {
                                title = title + artist;
                                if (haveAlbum)
                                    title = title + ", " + album;
                                if (haveDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        title = title + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveAlbum) {
                                title = title + album;
                                if (haveDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        title = title + ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                    title = title + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = title + ")";
                        }

                        selectionText = title + " " + playItem.url;
                    }
                }
                else {
                    selectionText = getTitle().toString();
                }

                // Sent as plain text through ACTION_SEND, wrapped in the listening_to string.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, selectionText));

                startActivity(shareIntent);

                return true;
            case R.id.rewind:
                // Rewind acts only while the service holds this playlist. The service and the
                // cached position of the playlist's current item go to 0, and the seek bar resets
                // only when that track is also the one shown.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent as a STOP intent through startService, and only when the service
                // holds this playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                // With the cache bound, the download starts directly; otherwise a DOWNLOAD intent
                // starts the cache service with autoplay off. Delete below follows the same two
                // paths.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index. An index of -1, or no playlist at all, shows
            // a toast instead of moving.
            case R.id.goto_current_track:
                int messageId = 0;
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                toast.show();
                return true;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the ids added by onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Unknown ids return through
     * the superclass before the second switch, which logs an analytics event only for 11; every
     * handled id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist == null)
                    return true;
                else {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                        return true;

                    // The pending intent built here is for playing this track at trackIndex. It is
                    // sent with the download in both paths, with autoplay set to true.
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast24403.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(getCurrentFileName(), false, true, pendingIntent);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 18:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.url, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                break;
            case 14:
                // Stream forces STREAM whatever the preference, so an uncached file plays from its
                // URL rather than being downloaded.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24403");
                break;
            case 15:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24403");
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 11:
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24403");
                break;
        }
        return true;
    }

    /**
     * Rebuilds the long-press menu from current state each time it opens; with the cache unbound
     * or no playlist, it holds only the header. A downloadable item not yet cached gets download,
     * cancel, stream, pause and stop offers. Any other item gets play, pause and stop depending on
     * the service. Rewind needs a seek bar past zero, and delete needs a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu==null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item =playlist.getItem(trackIndex);
            boolean isCurrentPodcast = (item != null
                    && item.isDownloadable()
                    && !audioCacheService.hasCachedFile(getCurrentFileName()));
            if (isCurrentPodcast) {
                if (downloadEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentFileName());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (cacheStatus != CacheItem.CacheStatus.STREAMING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheStatus.PLAYING
                        && cacheStatus != CacheItem.CacheStatus.PAUSED)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // With the service unbound, isPlayingCurrentTrack is false, so the condition
                // short-circuits and Play is always offered.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            if (audioCacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Reacts to local broadcasts from the audio service while the screen is between onStart and
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // A state change belongs to this screen only if it comes from player type 2,
                // carries an item, the playlist's current index is the shown track, and the item
                // is that same track. Any other change resets the display to 0:00, shows play and
                // starts the blink. The state extra must be a PlaybackState name, because valueOf
                // throws for any other string and for null.
                boolean samePlaylist = type == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameTrack(playlist.getCurrentItem());
                if (samePlaylist) {
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    setPlayButtonsVisible(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                // Position updates for the shown file move the seek bar and label and are saved to
                // the cache, so the position is still there after the screen is left.
                if (isCurrentFile(fileName)) {
                    int progress = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, progress);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // A track change is followed only when it differs from the shown track and the
                // service holds this playlist.
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null)
                    updateStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Shows the go-to item when the bound service holds this playlist, a track is shown, and the
     * playlist's current index differs from it. The menu is invalidated only on an actual
     * visibility change, not on every call.
     */
    private void updateGotoTrackItem() {
        if (goToTrackItem == null)
            return;

        boolean isVisible = goToTrackItem.isVisible();

        boolean showMenu = (audioService != null
                && trackIndex != -1
                && isPlayingThisPlaylist()
                && !isCurrentTrack());

        if (isVisible != showMenu) {
            goToTrackItem.setVisible(showMenu);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with cache state. It uses the same tests
     * as onPrepareOptionsMenu, except that cancel shows only while DOWNLOADING, not while QUEUED.
     * supportInvalidateOptionsMenu runs once at the end, and only if some item's visibility
     * changed.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item =playlist.getItem(trackIndex);
            boolean canDownload = (item != null
                    && item.isDownloadable()
                    && !audioCacheService.hasCachedFile(fileName));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean enableItem = (canDownload && canDownload(fileName));
                if (isVisible != enableItem) {
                    downloadItem.setVisible(enableItem);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean enableItem = (canDownload && isDownloading(fileName));
                if (isVisible != enableItem) {
                    cancelDownloadItem.setVisible(enableItem);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean enableItem = (item != null && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileName()));
                if (isVisible != enableItem) {
                    deleteItem.setVisible(enableItem);
                    needsInvalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if (needsInvalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Reacts to cache broadcasts. Apart from LOADED, which matches on the cache file name, each
     * action is ignored unless its URL is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Either of the two cache files this screen loads counts, because the podcast
                // cache is merged into the shared one.
                if (cacheName!=null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast24403_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Besides the label, the DOWNLOADED status is stored in the cache, with the
                    // current position when the service is on this track.
                    updateCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    // The deleted notice stays for 4500 ms. The posted task then restores a label
                    // from the service's playing or paused state, or else from the cache status,
                    // and refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Reset this later
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                } else if (audioCacheService != null){
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast toast = Toast.makeText(Podcast24403_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (statusText != null) {
                        // valueOf requires an exact CacheStatus name and throws for anything else;
                        // a missing status extra is skipped.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown file from the file downloader's broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows progress out of total, and the bar
                    // takes both in kilobytes. A total of 0 means the size is unknown, so only the
                    // bytes so far are reported and the bar is left as it was.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgressMessage(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgress(TimeFormatter.toKilobytes(progress), TimeFormatter.toKilobytes(total));
                    }
                    else {
                        setStatusText(TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()) ) {
                    String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The bar is visible only while progress is below total. When the two meet, for example 1000
     * of 1000, it hides; a total of 0 with progress 0 also hides it.
     */
    private void setDownloadProgress(int progress, int total) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Order matters. The playlist and track are shown before the services connect, so showTrack
     * skips its service-dependent parts now and the two connections fill them in later. Then the
     * play preference is read, both services are bound, the three receivers are registered, and
     * the seek bar is synced with whatever is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24403_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, and BIND_AUTO_CREATE creates it as
        // needed; startAudioIntent starts it when playback is requested.
        if (!audioBound && !audioConnecting) {
            audioConnecting = true;
            // Connect to play back service
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, and BIND_IMPORTANT raises its importance to
        // that of this client.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;

            // Connect to cache
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // When the binding has survived, the cache files are selected again, as
            // cacheConnection does on a fresh connect.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24403_cache.dat");
        }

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

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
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
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Tears down what onStart set up. The cache save is requested before unbinding, while
     * audioCacheService is still set. For each bound service the flags and field are reset so the
     * next onStart binds again, and the cached seek bar and status views are dropped so they are
     * looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before teardown so it stops toggling the time text of a
        // finished activity.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the shown index under the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
