/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete it. Playback goes to AudioService and downloads go to
 * AudioCacheService; both are bound in onStart and unbound in onStop. Binding is asynchronous, so
 * audioService and audioCache may be null at any time and are checked before use. The shown
 * episode is trackIndex into playlist, and loadTrack refreshes every view and menu for it. Three
 * local broadcast receivers keep status text, seek bar, download progress and menu visibility in
 * step with service events, and the seek position is stored per URL through the cache's
 * setProgress.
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
 * Lifecycle hooks and toolbar callbacks are overrides of MivorioActivity. Menu actions, view
 * clicks and the three receivers all end in the same small helpers (playTrack, pausePlayback,
 * updateMenuItems, showStatus), so a change to a helper affects every entry point.
 */
public class Podcast24400_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    /**
     * Ids 11 to 19 are matched only in onContextItemSelected. The options menu uses R.id values in
     * onOptionsItemSelected, so the two switch statements handle separate sets of ids.
     */
    private static final int MENU_DELETE = 19;

    /**
     * Stays -1 until onCreate looks it up with AppUtils.getPodcastId. Here it is read only to
     * build the analytics category in loadTrack.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none chosen yet. loadTrack
     * changes it only when playlist.getItem returns an item, so an invalid index leaves the
     * previous episode in place. It is saved under "Track" and compared with the service's
     * lastTrackIndex to decide whether this screen owns the running playback.
     */
    private int trackIndex = -1;

    /**
     * Not reassigned in this class, so onCreateOptionsMenu always pins the share item instead of
     * removing it.
     */
    private boolean showShareItem = true;

    /**
     * Overwritten from PodcastPreferences on every onStart. The play button and MENU_PLAY pass it
     * to playTrack, while MENU_STREAM always passes STREAM no matter what this holds.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created with the activity and used only to post the delayed status refresh after a DELETED
     * broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Set only when onToolbarSwatchReady gets a real background colour; that callback also paints
     * the control and header backgrounds with it.
     */
    private int toolbarColor;
    /**
     * ARGB colour with alpha 0xdf over white, used until applyColors finds a theme or swatch
     * colour. It tints the play and pause icons and colours the time, status, track and date text.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Can be replaced in onStart and onNewIntent by Podcast24400_PlaylistManager's current
     * playlist, or in onServiceConnected by the service's own instance once it is judged the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Set just before bindService so onStart does not bind a second time while the first
     * connection is pending. Cleared in onStop together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop, so every use
     * checks it first.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * True only after the binder yields a live service. startAudioIntent uses it to choose between
     * binding and a direct seek bar refresh.
     */
    private boolean serviceBound;

    private AudioServiceReceiver audioReceiver;
    /**
     * Flipped on each blinkTimer tick so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible;

    /**
     * Looked up lazily on first use, both by hideDownloadProgress and by FileDownloaderReceiver.
     */
    private ProgressBar downloadProgress;

    /**
     * Views cached after their first findViewById. seekBar and statusTextView are cleared in
     * onStop so they are looked up again after a restart.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Menu items taken from the options menu in onCreateOptionsMenu. They stay null until the menu
     * is built, so updateMenuItems and updateGotoTrackItem check each one first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Set by cacheConnection and cleared on disconnect or in onStop. With it null, menu actions
     * fall back to sending intents to AudioCacheService, and the cache-only checks report false or
     * NONE.
     */
    private AudioCacheService audioCache;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    /**
     * Works like serviceBindRequested for the cache binding: it blocks a second bind while one is
     * pending and is reset in onStop.
     */
    private boolean cacheBindRequested;

    /**
     * Static and never changed here. It gates the download, cancel and delete options and the
     * download entries in the context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister all three receivers through
     * it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Single instances, so updatePlayControls can swap the container's click listener between play
     * and pause without creating new objects.
     */
    private PlayClickListener playClickListener =  new PlayClickListener();
    private PauseClickListener pauseClickListener =  new PauseClickListener();

    private static ParentChecker parentChecker = new ParentChecker();


    /**
     * Looks up the seek bar only while the field is null. Callers then use the field seekBar
     * directly after a non-null result, which works because this method has just assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache's status for file wins whenever it is not NONE. Example: a downloaded file that
     * starts playing shows DOWNLOADED rather than the PLAYING default. With no bound cache, or a
     * NONE entry, the caller's default is used.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = audioCache != null ? audioCache.getStatus(file) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
    }

    /**
     * Chooses one colour for the player icons and text. Passing -1 derives a contrast colour from
     * the toolbar theme; if the theme attribute resolves to 0, iconColor keeps its previous value.
     * Any other value is used as given. The chosen colour is then applied to whichever of the
     * seven views exist.
     */
    private void applyColors(int textColor)
    {
        // -1 means no color was given; derive it from the toolbar theme
        if (textColor == -1)
        {
            int theTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theTheme != 0)
            {
                // toContrastColor is fed the theme's own colour, so the text stays readable on the
                // toolbar-coloured header behind the controls.
                textColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, theTheme));
                iconColor = textColor;
            }
        }
        else
        {
            iconColor = textColor;
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with iconColor.
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(iconColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(iconColor);
        }

        time = (TextView)findViewById(R.id.time_total);
        if (time != null)
        {
            time.setTextColor(iconColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(iconColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(iconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * startService always runs first, so the service receives the intent even when it is not yet
     * bound. Only an unbound activity then calls bindService, and that connection's callback
     * refreshes the seek bar. When already bound, the seek bar is refreshed at once because no
     * callback will come.
     */
    private void startAudioIntent(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Adds an item only when its id is not already in the menu, so a second call for the same id
     * never duplicates an entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemStringId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, itemStringId);
    }

    /**
     * Clears the text for STOPPED and READY and shows the status label for every other status. The
     * status view is looked up lazily, and nothing happens if the layout lacks it.
     */
    private void showStatus(CacheItem.CacheStatus status)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing when there is no playlist or trackIndex is not valid in it. Local, bundled,
     * cached and streamed items all send the same PLAY intent with TRACK_INDEX, PLAYER_TYPE and
     * SEEK_TO. Only remote items need the cache service. Without it a toast is shown and nothing
     * plays. Live streams and other non-downloadable remote items are streamed without SEEK_TO.
     */
    private void playTrack(PlayerType playerType)
    {
        // playlist.isValidIndex also rejects the -1 used before any track is chosen.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // Hands the service this playlist before any PLAY intent, so the TRACK_INDEX extra
            // refers to the same list. The same player type 2 is then checked by
            // AudioServiceReceiver when deciding whether a state change belongs to this screen.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (audioItem.isLocalFile())
                {
                    // The SEEK_TO value is taken from the seek bar and also stored as this URL's
                    // cache progress, so playback resumes where the bar shows and the position is
                    // kept if the app restarts.
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                    if (audioCache != null)
                        audioCache.setProgress(audioItem.url, seekPosition);
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioIntent(intent);
                }
                else if (audioItem.isLocalAsset())
                {
                    // Bundled assets take the same path as local files: resume from the seek bar
                    // position and record it in the cache.
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                    if (audioCache != null)
                        audioCache.setProgress(audioItem.url, seekPosition);
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioIntent(intent);
                }
                else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
                {
                    // Every remote downloadable item needs the cache, either to play the cached
                    // copy, to record stream progress, or to start a download. Without it the
                    // toast below is the only effect.
                    if (audioCache != null)
                    {
                        if (audioCache.hasCachedFile(audioItem.url))
                        {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(audioItem.url, seekPosition);


                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            // The status is normally PLAYING. It becomes STREAMING only when the
                            // service already holds this same file and reports it prepared.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared())
                                status = CacheItem.CacheStatus.STREAMING;
                            showStatus(status);

                            startAudioIntent(intent);
                        }
                        else if (playerType == PlayerType.STREAM)
                        {
                            // Stream playback
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            // Streaming still records the seek position, so the cached progress
                            // follows the bar even when no download exists.
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(audioItem.url, seekPosition);


                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            // The status starts as STREAMING and falls back to PLAYING when the
                            // service has finished this same file.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted())
                                status = CacheItem.CacheStatus.PLAYING;
                            showStatus(status);

                            startAudioIntent(intent);
                        }
                        else if (isDownloadable(audioItem.url))
                        {
                            // Download the file for playback
                            String downloadTo = audioItem.url;
                            // A null or empty URL skips the download silently. No status is set on
                            // this path; it arrives later through the cache broadcasts.
                            if (downloadTo != null && downloadTo.length() > 0)
                            {
                                // If we have external storage, download the file
                                if (StorageUtils.isExternalStorageWritable())
                                {
                                    // Remember the seek position
                                    audioCache.setProgress(audioItem.url, getSeekPosition());

                                    // Start download
                                    if (!audioCache.download(downloadTo, true))
                                    {
                                        // download returning false means the request was not
                                        // accepted, and this toast is all the user sees.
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
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // No SEEK_TO extra and no cache progress are written here, so these items
                    // always start from wherever the service begins them.
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    showStatus(CacheItem.CacheStatus.STREAMING);
                    startAudioIntent(intent);
                }
            }

        }
    }

    /**
     * True unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; with no bound cache it
     * is false. Example: a CANCELLED or NONE entry returns true, so download can be offered again
     * after a cancel.
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCache == null)
            return false;
        CacheItem.CacheStatus status = audioCache.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Shows exactly one of play and pause, and points the surrounding buttons container at the
     * matching listener, so a tap on that area plays when stopped and pauses while playing.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

    }

    /**
     * The parameter shadows the field; the field is set only once getItem returns an item. After
     * filling the text views, the method refreshes status, saved position, duration, menu items
     * and playback state for the new track, in that order.
     */
    private void loadTrack(int trackIndex)
    {
        String artistStr = "";
        if (playlist != null)
        {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                this.trackIndex = trackIndex;
                String trackTitle = audioItem.title;
                String trackDescription = audioItem.description;
                String trackDate = "";
                // A parseable date is shown relative to now. A date that DateParser cannot parse
                // is shown as the raw string, and an empty date hides the date view.
                if (audioItem.publishedDate != null && audioItem.publishedDate.length() > 0) {
                    Date date = DateParser.parse(audioItem.publishedDate);
                    Date now = new Date();
                    if (date != null)
                        trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    else
                        trackDate = audioItem.publishedDate;
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackTitle);

                textView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // One-based position. Example: trackIndex 0 in a 12-item playlist formats
                    // x_of_y with 1 and 12.
                    String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView)findViewById(R.id.date_text);
                if (trackDate != null && trackDate.length() > 0)
                {
                    if (textView != null) {
                        textView.setText(trackDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced with the no_description string; an empty one
                    // is shown as is.
                    if (trackDescription == null)
                        trackDescription = getString(R.string.no_description);
                    textView.setText(trackDescription);
                }

                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);

                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                // artistStr is the empty string set at the top of this method, so this test is
                // false and the else branch hides the heading, line and text views.
                if (artistStr != null && artistStr.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artistStr);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Update status
                updateStatus(audioItem.url);
                // Hides the progress bar unless this URL is mid-download, so a bar left over from
                // another track does not stay on screen. updateDownloadProgress then restores the
                // seek position saved for this URL.
                if (getCacheStatus(audioItem.url) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                updateDownloadProgress(audioItem.url);

                // Set duration
                if (audioItem.duration > 0)
                {
                    // The seek bar maximum is duration times 1000; a duration of 90 gives a
                    // maximum of 90000. A duration of 0 or less leaves both the total-time text
                    // and the maximum unchanged.
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration*1000);
                }

                // Update goto current track
                updateGotoTrackItem();
                // Menu visibility depends on the new trackIndex, and syncPlaybackState must run
                // after the seek bar has its maximum, so these calls stay after the duration step.
                updateMenuItems();

                syncPlaybackState();

                // Analytics event
                getActivityTitleForAnalytics();
                // The category string embeds the podcast title looked up through podcastId, for
                // example "Podcast (<title>)", and the label is the track title.
                Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")", "Show Track", trackTitle);
            }
        }

    }
    /**
     * True when the bound service is working on a playlist that isSamePlaylist matches, whatever
     * track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName)
    {
        if (audioCache == null)
            return false;
        return audioCache.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's lastTrackIndex as
     * isCurrentlyPlaying does. The two checks are not interchangeable.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used where a pending download counts as well as an active one, as for the cancel option in
     * onPrepareOptionsMenu and the context menu.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCache == null)
            return false;
        CacheItem.CacheStatus status = audioCache.getStatus(fileName);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * All three conditions are needed: a bound service, the same playlist, and the service's last
     * track equal to the shown one. Pause, stop and rewind use it to avoid acting on another
     * screen's playback.
     */
    private boolean isCurrentlyPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
    }

    /**
     * getCurrentFile returns "" when nothing is shown, and the length check stops an empty
     * broadcast file from matching that.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        return audioCache != null ? audioCache.getStatus(fileName) : CacheItem.CacheStatus.NONE;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast24400_activity_title);
    }

    /**
     * Acts only when the service is on this playlist and on this track, so a tap on pause never
     * pauses another screen's playback. PAUSED is written to the cache before the PAUSE intent
     * goes out.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex)
        {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows free text such as buffering, deleted or error messages. showStatus shows status labels
     * instead.
     */
    private void showStatusMessage(String message)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(message);
    }

    /**
     * Returns "" rather than null when there is no playlist or no item, so callers can use the
     * result in equals calls and cache lookups.
     */
    private String getCurrentFile()
    {
        String result = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                result = item.url;
        }
        return result;
    }

    /**
     * Does nothing without a bound cache, so the status keeps whatever text it had until the cache
     * connects and calls this again.
     */
    private void updateStatus(String file)
    {
        if (audioCache != null)
        {
            showStatus(audioCache.getStatus(file));
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Restores the seek bar and current-time text from the playback position the cache saved for
     * file; it does not touch the download progress bar. A saved position of 0 or less, or no
     * cache, leaves the bar as it is.
     */
    private void updateDownloadProgress(String file)
    {
        if (audioCache != null)
        {
            int savedPosition = audioCache.getSavedPosition(file);
            if (savedPosition > 0 && getSeekBar() != null) {
                // Raises the maximum when the saved position is past it. Example: a maximum of 0
                // before any duration is known and a saved 30000 sets the maximum to 30000, so the
                // thumb is not clamped at the end.
                if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                seekBar.setProgress(savedPosition);
                String position = TimeFormatter.formatTime(savedPosition);
                setCurrentTime(position);
            }
        }
    }

    /**
     * The item appears only when the bound service works on this playlist and the playlist's
     * current track differs from the shown one. The options menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (goToTrackItem != null)
        {
            boolean oldVisible = goToTrackItem.isVisible();
            boolean visible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (oldVisible != visible)
            {
                goToTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null)
            this.timeTotalView.setText(totalTime);
    }

    /**
     * Applies the download, cancel and delete visibility to the stored items and invalidates the
     * options menu only if one of them changed. Here cancel needs DOWNLOADING, while
     * onPrepareOptionsMenu uses isQueuedOrDownloading, so the next menu preparation can give a
     * different result for a QUEUED file.
     */
    private void updateMenuItems()
    {
        boolean changed = false;

        if (audioCache != null && playlist != null)
        {
            final String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // An item counts as a track for download and cancel only when it is remote and not yet
            // cached.
            boolean isTrack = item != null && item.isDownloadable() && !audioCache.hasCachedFile(file);
            if (downloadItem != null)
            {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = isTrack && isDownloadable(file);
                if (oldVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = isTrack && isDownloading(file);
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean oldVisible = deleteItem.isVisible();
                // Delete is offered for a remote item whose file is already in the cache, which is
                // the opposite of the isTrack test used for download and cancel.
                boolean visible = item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile());
                if (oldVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        }
        else
        {
            // Without a cache or a playlist nothing can be checked, so all three items are hidden.
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(currentTime);
    }

    /**
     * Reads the service's current state directly and maps it onto the controls;
     * AudioServiceReceiver uses the same mapping for STATE_CHANGED broadcasts. Unlike the
     * receiver, it does not check that the service is on the shown track before updating the
     * controls.
     */
    private void syncPlaybackState()
    {
        if (audioService != null) {
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                // Set the status
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused blinks the current-time text until a later Playing or Stopped state calls
                // stopBlinking.
                startBlinking();

                // Set the status
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped zeroes the bar and shows the cache's status for the file if it has one,
                // otherwise STOPPED, which showStatus renders as empty text.
                resetSeekBar();
                stopBlinking();

                // Set the status
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Buffering text appears only for a remote item that is not cached, because a
                // cached or local file plays without waiting on the network.
                stopBlinking();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.hasCachedFile(item.url)))
                    {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Zeroes both the bar and the current-time text; the maximum and the total-time text are left
     * as they are.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateSeekBar()
    {
        // Unlike getSeekBar, this always repeats the lookup, which replaces the field after onStop
        // has cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            final boolean theSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean trackIndexMatch = theSamePlaylist && audioService.lastTrackIndex == trackIndex;
            // Live positions are shown only when the service is active on this exact playlist and
            // track. Otherwise the bar shows the position saved in the cache for the shown
            // episode.
            if (audioService.isActive() && trackIndexMatch)
            {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                String progress;
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    progress = TimeFormatter.formatTime(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    progress = "0:00";
                }
                setCurrentTime(progress);

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the one-second progressUpdater loop only while playing. A paused service
                // keeps its last position without scheduled ticks.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // We are not playing, but maybe we need to update time from cache

                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                // With no cache or no item, only the bar is zeroed and the current-time text keeps
                // its previous value.
                if (audioCache != null && item != null)
                {
                    int progress = audioCache.getSavedPosition(item.url);
                    String newProgress;
                    if (progress > 0) {
                        if (seekBar.getMax() < progress) seekBar.setMax(progress);
                        seekBar.setProgress(progress);
                        newProgress = TimeFormatter.formatTime(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        newProgress = "0:00";
                    }
                    setCurrentTime(newProgress);
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every call, so only one seek handler is ever
            // attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, so the progressUpdater's own setProgress calls do not
                // seek the service. Nothing happens while the service is unbound.
                if (fromUser)
                {
                    if (Podcast24400_Episode.this.audioService != null)
                    {
                        final boolean theSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean trackIndexMatch = theSamePlaylist && audioService.lastTrackIndex == trackIndex;
                        // The service seeks only when it is on this track. For another track the
                        // new position is still shown and saved to the cache, so the next play of
                        // this episode starts there.
                        if (trackIndexMatch)
                            Podcast24400_Episode.this.audioService.seekTo(progress);
                        Podcast24400_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCache != null)
                            audioCache.setProgress(getCurrentFile(), progress);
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

            // Play controls show pause only when the service is playing this exact track; playback
            // elsewhere shows the play button.
            updatePlayControls(audioService.isPlaying() && trackIndexMatch);
        }
    }

    /**
     * Each tick toggles the current-time text and flips blinkVisible. The toggle is skipped until
     * timeCurrentView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the timer even when the view is missing; the tick itself checks for the view.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer only once the view is known, and forces the text visible so the toggle never
     * leaves it hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            if (timeCurrentView != null)
            {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Only if we are still visible
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // onStop clears seekBar and audioService, so a tick after stopping fails the check
                // above and the loop ends without touching a dead view.
                final boolean theSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean trackIndexMatch = theSamePlaylist && audioService.lastTrackIndex == trackIndex;
                if (trackIndexMatch)
                {
                    int position = audioService.getCurrentPosition();
                    String progress;
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        progress = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        progress = "0:00";
                    }
                    setCurrentTime(progress);
                }
                // Reschedules itself only while playing, so pausing ends the loop after one last
                // update. updateSeekBar starts it again when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void setContentView() {
        // Loads the episode layout that onCreate then extends with the episode_controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Both ServiceConnection objects are built here, before onCreate, so they exist when onStart
     * binds and when onStop unbinds.
     */
    public Podcast24400_Episode()
    {
        super();
        audioConnection = new ServiceConnection()
        {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder carries a reference to the service. If that reference is already
                // empty, the callback returns and serviceBound stays false.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                if (audioService == null)
                    return;

                serviceBound = true;

                // The seek bar is refreshed before the playlists are reconciled, using whatever
                // playlist this screen already holds.
                updateSeekBar();

                // With its own playlist, the activity either gives it to an idle service or adopts
                // the service's matching instance. Without one, it may take over the service's
                // playlist below.
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // The service has no playlist yet
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        // An empty service takes this screen's playlist and player type 2, so a
                        // later PLAY intent's index points into it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else
                    {
                        // If the song in the playlist matches our data, use it
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Adopting the service's instance makes getCurrentIndex and
                            // getCurrentItem follow what the service is actually playing.
                            playlist = servicePlaylist;
                        }
                        else
                        {
                            // A different playlist. If it is preparing, playing or paused, do nothing
                            if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                    servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                    servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                            {
                                // Replaces the service's playlist only when that other playlist is
                                // not preparing, playing or paused, so another screen's running
                                // audio is not cut off.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Update the menu state
                    supportInvalidateOptionsMenu();

                    // If the service is paused on the shown track, blinking restarts, because no
                    // STATE_CHANGED broadcast arrives for a pause that happened while this screen
                    // was unbound.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null && audioItem.isSameTrack(audioService.getCurrentItem()))
                                startBlinking();
                        }

                    }
                }
                else
                {
                    // If the service playlist belongs to this activity, take it over
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0)
                    {
                        // Adopts the service's playlist only when its player type is 2 and it was
                        // started by this activity class, matched by full class name or by suffix.
                        // The screen then jumps to the track being played.
                        if (audioService.getPlayerType() == 2)
                        {
                            String playlistClass = Podcast24400_Episode.this.getClass().getName();
                            if (playlistClass.equals(servicePlaylist.activityClassName) || playlistClass.contains(servicePlaylist.activityClassSuffix))
                            {
                                // Update the podcast episode to the playlist track
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
                audioService = null;
            }
        };
        cacheConnection = new ServiceConnection()
        {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // cacheBound becomes true even when the reference is empty, so onStop still
                // unbinds this connection.
                ServiceBinder binder = (ServiceBinder) service;
                audioCache = (AudioCacheService) binder.serviceReference.get();

                cacheBound = true;

                if (audioCache != null)
                {
                    // Points the cache at the shared file and merges in this podcast's own file;
                    // onStart repeats these two calls when the cache is already bound.
                    audioCache.switchToFile("audio_cache.dat");
                    audioCache.mergeCacheFile("Podcast24400_cache.dat");

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {

                            // Status and menus are refreshed now because any loadTrack that ran
                            // earlier had no cache to ask.
                            updateStatus(item.url);

                            // Leave the download progress alone if we are playing from it
                            boolean theSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean trackIndexMatch = theSamePlaylist && audioService.lastTrackIndex == trackIndex;
                            // The saved position is restored only when the service is not on this
                            // track. Otherwise updateSeekBar already shows the live position and
                            // this would overwrite it.
                            if (!trackIndexMatch)
                                updateDownloadProgress(item.url);
                        }

                        updateMenuItems();
                    }

                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                audioCache = null;
            }
        };
    }

    @Override
    public void onStart()
    {
        // Sets up in order: playlist, track, play mode, audio binding, cache binding, receivers,
        // then the seek bar. Each step guards against repeating work across stop and start cycles.
        super.onStart();

        // Only a screen without a playlist asks the manager; an existing one, possibly adopted
        // from the service, is kept.
        if (playlist == null)
            playlist = Podcast24400_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            int trackIndex;
            // A trackIndex already chosen, from saved state or an earlier start, wins over the
            // intent's TRACK_INDEX. Returning from another screen therefore keeps the same
            // episode.
            if (this.trackIndex != -1)
            {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            }
            else
            {
                Intent newIntent = getIntent();
                if (newIntent != null) {
                    trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Get the stream mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START action and player type 2. Unlike startAudioIntent, it does not call
        // startService here, so nothing plays until a PLAY intent is sent.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.switchToFile("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast24400_cache.dat");
        }

        // Now, register to receive events.
        if (audioReceiver == null)
        {
            // Each receiver is registered only while its field is null. onStop unregisters and
            // clears all three, so each start has exactly one registration of each.
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // With the service not yet bound this only finds the seek bar; onServiceConnected calls it
        // again once audioService is set.
        updateSeekBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers, which is why it is the first step
        // after super.onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast24400_activity_title);

        // Inflate the media controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is filled with episode_controls. Setting the inflated id to
        // NO_ID lets the inflated view keep its own id from that layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play, pause and the buttons container all open the same context menu on long press; its
        // entries are chosen in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looked up once; a value other than -1 is kept.
        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24400");

        // Only trackIndex is restored here. The playlist field is set later, in onStart, and
        // onStart then loads this saved index because it is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent newIntent = getIntent();
            if (newIntent != null) {
                int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24400_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }


        // Set the multi-pane ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys on this screen change the music stream, which is where the
        // service's audio plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived colour at once; onToolbarSwatchReady may later replace it with
        // the swatch's foreground colour.
        applyColors(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shown index so onCreate can restore it after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // A bgColor of -1 leaves both backgrounds unchanged. fgColor is always passed on, and -1
        // there makes applyColors fall back to the theme.
        if (bgColor != -1)
        {
            // Store the toolbar color
            toolbarColor = bgColor;

            // Apply the toolbar color to the media controls
            LinearLayout header = (LinearLayout)findViewById(R.id.music_controls);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }

            // Apply the toolbar color to the header
            header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(fgColor);
    }



    @Override
    public void onNewIntent(Intent intent){
        // The new intent replaces the stored one so later getIntent calls see it. A TRACK_INDEX of
        // -1 keeps the current episode but still refreshes the playlist from the manager.
        if(intent!=null)
        {
            setIntent(intent);

            Playlist newPlaylist = Podcast24400_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and updateGotoTrackItem change visibility later
        // without waiting for a menu rebuild.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is always shown on the toolbar with its share icon; when showShareItem is
        // false the item is removed instead.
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
            menu.removeItem(R.id.share);  // Share option disabled

        // Finishes through the base class's three-argument variant, passing the inflater that
        // filled the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean theSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                // Shown only when the service works on this playlist and the playlist's current
                // index is a real track other than the shown one.
                goToTrackItem.setVisible(theSamePlaylist && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }
        // Recomputes all three download items on each preparation. Unlike updateMenuItems, it also
        // respects downloadsEnabled and lets cancel cover QUEUED files.
        if (downloadsEnabled && audioCache != null && playlist != null)
        {
            final String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isTrack = item != null && item.isDownloadable() && !audioCache.hasCachedFile(file);
            if (downloadItem != null)
                downloadItem.setVisible(isTrack && isDownloadable(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isTrack && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasCachedFile(getCurrentFile()));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Starts a download that carries a pending intent to play this track. Through the
            // bound cache it calls downloadFile; unbound, the same request goes as a DOWNLOAD
            // intent with the autoplay extras, so it works before the connection completes.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The fresh id is passed to buildPlayPendingIntent along with the track,
                        // so this download can start playback of this track when it finishes.
                        int intentId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast24400.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, intentId);
                        if (audioCache != null) {
                            audioCache.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        // Analytics event
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24400");
                    }
                }
                return true;
            }

            // Plain download with autoplay false, sent directly or as an intent depending on
            // whether the cache is bound.
            case MENU_DOWNLOAD:
                if (audioCache != null)
                {
                    audioCache.download(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound cache; without it the item is consumed and nothing
            // happens.
            case MENU_CANCEL_DOWNLOAD:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;

            // Always streams regardless of the preferred play mode.
            case MENU_STREAM: {
                PlayerType type = PlayerType.STREAM;
                playTrack(type);

                // Analytics event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24400");

                return true;
            }

            // Uses the preferred mode, so a downloadable remote item may be downloaded rather than
            // streamed.
            case MENU_PLAY: {
                PlayerType type = playbackMode;
                playTrack(type);

                // Analytics event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24400");

                return true;
            }

            case MENU_PAUSE: {
                // pausePlayback repeats the same ownership test, so this check only avoids an
                // extra call.
                if (this.isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;
            }

            case MENU_STOP: {
                // Stops the service when it is on this playlist, even if it is playing a different
                // track of it.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    // The saved progress is cleared for the playlist's current item, the one the
                    // service plays. The on-screen bar is reset only when that item is the shown
                    // track.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCache.setProgress(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case MENU_DELETE:
                if (audioCache != null)
                {
                    // Deletion through the cache or, when unbound, a DELETE intent; the result
                    // comes back as a DELETED broadcast.
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onStop()
    {
        // Runs in a fixed order: save the cache while audioCache is still set, unbind both
        // services, unregister the receivers, then drop the cached views.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCache);

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }


        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these forces fresh lookups after a restart. A null seekBar also ends any
        // pending progressUpdater tick.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed(){
        // finish is called before the default back handling, so the activity closes even if the
        // base class would do something else on back.
        finish();
        super.onBackPressed();

    }

    /**
     * Same action and analytics as MENU_PLAY, triggered by a tap on the play button or on the
     * container while stopped.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PlayerType type = playbackMode;
            playTrack(type);

            // Analytics event
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24400");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Sends a pause only when this screen owns the playback; see pausePlayback.
            pausePlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        Intent intent;
        String title;

        // Options menu actions mirror the context menu ones, with the same fallback to service
        // intents when the cache is unbound.
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCache != null)
                {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            case R.id.download:
                if (audioCache != null)
                {
                    audioCache.download(getCurrentFile(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.goto_current_track: {
                if (playlist != null)
                {
                    // Moves the screen to the playlist's current track. A current index of -1
                    // shows a toast instead, and so does a missing playlist.
                    int playingTrackIndex = playlist.getCurrentIndex();
                    if (playingTrackIndex != -1)
                    {
                        loadTrack(playingTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                            audioCache.setProgress(item.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.share: {
                // Builds "title (album, author, date) url". Example: title "Ep 5", album "Show"
                // and author "Host" give "Ep 5 (Show, Host, <date>) <url>". Each part is included
                // only when non-empty. A date is added only if DateParser can parse it.
                String shareText = "";
                title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String trackTitle = audioItem.title;
                        String album = audioItem.album;
                        String author = audioItem.artist;
                        String trackDate = audioItem.publishedDate;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showAuthor = author != null && author.length() > 0;
                        boolean showDate = trackDate != null && trackDate.length() > 0;
                        if (showAlbum || showAuthor || showDate) {
                            String extra = "";
                            if (showAlbum) {
                                extra += album;
                                if (showAuthor)
                                    extra += ", " + author;
                                if (showDate)
                                {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null)
                                    {
                                        extra += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            }
                            else if (showAuthor)
                            {
                                extra += author;
                                if (showDate)
                                {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null)
                                    {
                                        extra += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            }
                            else if (showDate)
                            {
                                Date date = DateParser.parse(trackDate);
                                if (date != null)
                                {
                                    extra += DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }
                            trackTitle += " (" + extra + ")";
                        }
                        shareText = trackTitle + " " + audioItem.url;
                    }
                    // With a playlist, the shared text is shareText, which stays "" if the shown
                    // item is missing. Without a playlist, the activity title is shared instead.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes through the listening_to format string and is sent as a plain-text
                // ACTION_SEND to whatever app the user picks.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive())
                {
                    // Same stop as MENU_STOP.
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container onCreate filled, after the base class's delayed
        // load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are added only when both the cache and the playlist are present; otherwise the
        // menu has just the header.
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote uncached items get download, cancel, stream, pause and stop choices but no
            // plain play. Other items get play, pause and stop according to the service state.
            if (item != null && item.isDownloadable() && !audioCache.hasCachedFile(getCurrentFile()))
            {
                // Download and download-and-play appear only when downloads are enabled and the
                // file is not already queued, downloading, downloaded or playing.
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                // Offer streaming only if the file is not already streaming, downloading, downloaded or in playback
                boolean isAvailableForPlayback = false;
                String file = getCurrentFile();
                if (audioCache != null) {
                    CacheItem.CacheStatus status = audioCache.getStatus(file);
                    // Streaming is offered for statuses such as NONE, CANCELLED or ERROR, and
                    // hidden while the file is already streaming, downloading, downloaded, playing
                    // or paused.
                    isAvailableForPlayback = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }

                if (isAvailableForPlayback)
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // With no service, isCurrentlyPlaying is false, so the test short-circuits and
                // only play is added.
                if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the bar has moved past 0. The bar field may be null after
            // onStop, in which case rewind is omitted.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            // Delete appears for any cached file, in every branch above.
            if (audioCache.hasCachedFile(getCurrentFile()))
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles AudioService broadcasts. A state change is applied only when it concerns the shown
     * track; any other change resets the controls as if stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check if the playback state changed
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // Requires player type 2, a broadcast item, the playlist's current index equal to
                // the shown track, and the broadcast item being that same track. Broadcasts from
                // other players or tracks fall to the else branch.
                if (playerType == 2 && playlist != null && broadcastItem != null && playlist.getCurrentIndex() == trackIndex && broadcastItem.isSameTrack(playlist.getCurrentItem()))
                {
                    // The STATE extra must be exactly a PlaybackState constant name; Enum.valueOf
                    // throws for null or unknown names.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayControls(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        // Same mapping as syncPlaybackState: Playing refreshes the bar and stops
                        // blinking, Paused blinks, Stopped resets, Preparing may show buffering.
                        updateSeekBar();
                        stopBlinking();

                        // Set the status
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        showStatus(status);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        // Set the status
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        showStatus(status);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        // Set the status
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        showStatus(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.hasCachedFile(item.url))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Update the goto current track item
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // The goto item is rechecked only when this track starts playing.
                        updateGotoTrackItem();
                    }

                }
                else
                {
                    // Another track or player now owns playback, so the shown episode's controls
                    // return to a stopped look.
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. Each update moves the bar, the
                // time text and the cache's saved progress together.
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String progress = TimeFormatter.formatTime(position);
                        setCurrentTime(progress);
                    }
                    if (audioCache != null)
                    {
                        audioCache.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // Show the new track
                int trackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service is on this playlist
                // and the index differs from the shown one.
                if (trackIndex != Podcast24400_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // The error status is shown only while a service is bound; the broadcast does not
                // name a file.
                if (audioService != null) {
                    // Set the status
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                    showStatus(status);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts, each filtered to the shown file (or, for LOADED, to
     * the two cache files used here), and refreshes the status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Reacts only to the two cache files this activity switches to and merges.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24400_cache.dat")))
                {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: hide the
                // progress bar, refresh the menus, show DOWNLOADED, and record the status in the
                // cache.
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    // Update the status
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                    showStatus(status);

                    // Sync playing progress
                    if (file != null && audioCache != null && playlist != null) {
                        // -1 stands for no bound service, or a service on another track. Only the
                        // DOWNLOADED status is stored then, and no progress.
                        int position = -1;
                        // When the service is playing this track, its current position is saved
                        // with the DOWNLOADED status so a switch to the cached file can resume
                        // there.
                        if (isCurrentlyPlaying()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCache.setProgressAndStatus(file, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCache.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // The deleted message appears at once, and a toast follows.
                    showStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // After 4.5 seconds the status is recomputed: PLAYING or PAUSED from the
                        // service if bound, otherwise the cache's status for the file. The menus
                        // are refreshed then as well.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Update the status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                        showStatus(status);
                                    } else if (audioService.isPaused()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                        showStatus(status);
                                    } else if (audioCache != null) {
                                        CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFile());
                                        showStatus(status);
                                    }
                                } else if (audioCache != null) {
                                    CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFile());
                                    showStatus(status);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast24400_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // Update the status
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    // Shows CANCELLED and refreshes the menus so download can be offered again.
                    showStatus(status);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // A non-empty error message is shown formatted through error_message;
                    // otherwise the generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        // Update the status
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        showStatus(status);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // The STATUS extra must be a CacheStatus constant name; a null extra is
                    // ignored, while an unknown name makes valueOf throw.
                    String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (status != null)
                    {
                        // Update the status
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);
                        showStatus(newStatus);

                        updateMenuItems();

                    }
                }
            }

        }

    }

    /**
     * Handles FileDownloader broadcasts for the shown file: progress text and bar, cancellation,
     * and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // Both extras default to 0 when absent. A total of 0 means the size is unknown
                    // and takes the byte-count-only message below.
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);

                    if (total > 0) {
                        showStatusMessage(TimeFormatter.formatProgressMessage(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update the download progress bar
                        int downloadProgress = TimeFormatter.toKilobytes(progress);
                        // Progress and total go through the same toKilobytes conversion, so the
                        // bar's maximum and progress share one unit and fit the int values that
                        // ProgressBar takes.
                        int downloadTotal = TimeFormatter.toKilobytes(total);
                        if (Podcast24400_Episode.this.downloadProgress == null) {
                            Podcast24400_Episode.this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (Podcast24400_Episode.this.downloadProgress != null) {
                            Podcast24400_Episode.this.downloadProgress.setMax(downloadTotal);
                            Podcast24400_Episode.this.downloadProgress.setProgress(downloadProgress);
                            // The bar stays visible while progress is below the total and hides
                            // itself once they are equal.
                            Podcast24400_Episode.this.downloadProgress.setVisibility(downloadProgress < downloadTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        showStatusMessage(TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Called on every progress broadcast so the download and cancel items follow
                    // the cache's status while the download runs.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // Update the status
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    // A cancelled or failed download hides the progress bar and refreshes the
                    // menus, so the download option can return.
                    showStatus(status);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    // Same error display as the cache receiver: the message text when present,
                    // otherwise the ERROR label.
                    String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        // Update the status
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        showStatus(status);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
