/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download, cancel or
 * delete it. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers. onStop saves the cache and undoes that binding and registration, so the service
 * references are normally non-null only between a connection callback and onStop. The pair
 * playlist and trackIndex picks the shown episode, and most helpers compare it with the service's
 * playlist and lastTrackIndex to decide whether the shown track is the one being played.
 * Broadcasts are filtered by the shown file URL and drive the status text, seek bar, play and
 * pause buttons and menu visibility.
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

public class Podcast24406_Episode extends MivorioActivity {
    /**
     * Read by onCreateContextMenu and onPrepareOptionsMenu. When false, the context menu offers
     * neither download entry, and the options menu hides download, cancel and delete whatever the
     * cache state.
     */
    private static boolean showDownloadActions;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    static {
        showDownloadActions = true;
    }

    /**
     * Holds the visibility the next blink tick applies to the current time text. The tick flips it
     * after applying it, so the text alternates between visible and invisible on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created once in the constructor. startBlinking starts it, and stopBlinking stops it from
     * pause handling and onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Set by audioServiceConnection and cleared on disconnect or in onStop. A null value sends
     * every helper down its "no playback" path.
     */
    private AudioService audioService;
    /**
     * Set by audioCacheConnection and cleared on disconnect or in onStop. Without it, cache status
     * reads as NONE, downloads cannot start from startPlayback, and several menu actions fall back
     * to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * References to the options menu items, captured in onCreateOptionsMenu. They stay null until
     * the menu is first created, and each helper that toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private Playlist playlist;
    /**
     * -1 means the id has not been resolved yet. onCreate looks it up by package-qualified name,
     * and loadTrack uses it to build the analytics category.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist; -1 means no episode is loaded. Only loadTrack and
     * the bundle restore in onCreate assign it, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled;
    /**
     * Mode used by the play button and context item 15. It starts as STREAM and is replaced from
     * PodcastPreferences in each onStart. With STREAM, startPlayback streams an uncached
     * downloadable item; with any other value it starts a download instead.
     */
    private PlayerType playbackMode;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler;
    /**
     * audioCacheBound becomes true in the connection callback. audioCacheStarted becomes true as
     * soon as onStart requests the start and bind, so a repeated onStart before the callback does
     * not bind a second time. onStop clears both only when the service is bound.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Colour applied to the play and pause icons and the time, status, track and date texts.
     * applyThemeColor overwrites it.
     */
    private int themeColor;
    /**
     * Last toolbar swatch background, copied onto the controls row and the episode header.
     */
    private int toolbarColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * audioServiceBound is true once onServiceConnected has obtained a non-null service.
     * audioServiceBinding is true from the bind request onwards, so onStart does not call
     * bindService again while a connection is still pending.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;

    /**
     * Builds the listeners, both service connections and the blink timer once per instance. The
     * same ServiceConnection objects must be passed to bindService and later to unbindService in
     * onStop.
     */
    public Podcast24406_Episode() {
        this.shareEnabled = true;
        this.playbackMode = PlayerType.STREAM;
        this.handler = new Handler();
        this.themeColor = -1 ^ 536870912;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        // Synchronises this activity's playlist with the one held by AudioService when the binding
        // completes.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Playlist playlist;
                // get() may yield null. In that case the method returns before anything is marked
                // as bound, and audioServiceBound stays false.
                Podcast24406_Episode.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                if (Podcast24406_Episode.this.audioService == null) {
                    return;
                }
                Podcast24406_Episode.this.audioServiceBound = true;
                // Refreshes the seek bar first so the position and duration reflect the service
                // before the playlist decisions below.
                Podcast24406_Episode.this.updateSeekBar();
                // This activity already has a playlist. Decide whether to adopt the service's copy
                // or hand ours to the service.
                if (Podcast24406_Episode.this.playlist != null) {
                    playlist = Podcast24406_Episode.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // For the same playlist, the service's object is adopted so that the
                        // current index and playbackState come from the copy the service updates.
                        if (Podcast24406_Episode.this.playlist.isSamePlaylist(playlist)) {
                            Podcast24406_Episode.this.playlist = playlist;
                        } else if ((playlist.playbackState != PlaybackState.Preparing && playlist.playbackState != PlaybackState.Playing) && playlist.playbackState != PlaybackState.Paused) {
                            Podcast24406_Episode.this.audioService.setPlaylist(Podcast24406_Episode.this.playlist);
                            Podcast24406_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast24406_Episode.this.audioService.setPlaylist(Podcast24406_Episode.this.playlist);
                        Podcast24406_Episode.this.audioService.playerType = 2;
                    }
                    // Forces onPrepareOptionsMenu to run again, because the goto and download
                    // items depend on the service and playlist that just changed.
                    Podcast24406_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on exactly the shown track, the blink timer is
                    // stopped so the current time stays steady.
                    if (Podcast24406_Episode.this.audioService != null && Podcast24406_Episode.this.playlist.getCurrentIndex() == Podcast24406_Episode.this.trackIndex && Podcast24406_Episode.this.audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = Podcast24406_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameTrack(Podcast24406_Episode.this.audioService.getCurrentItem())) {
                            Podcast24406_Episode.this.stopBlinking();
                        }
                    }
                    return;
                }
                // With no playlist of its own, the activity adopts the service's playlist only if
                // that playlist is non-empty, the service reports player type 2, and the playlist
                // names this class, either exactly or through a suffix contained in this class
                // name. It then shows that playlist's current track.
                playlist = Podcast24406_Episode.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() > 0 && Podcast24406_Episode.this.audioService.getPlayerType() == 2) {
                    String name = Podcast24406_Episode.this.getClass().getName();
                    if (name.equals(playlist.activityClassName) || name.contains(playlist.activityClassSuffix)) {
                        Podcast24406_Episode.this.playlist = playlist;
                        Podcast24406_Episode.this.loadTrack(Podcast24406_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast24406_Episode.this.audioServiceBound = false;
                Podcast24406_Episode.this.audioService = null;
            }
        };
        // Loads the cache files and the shown track's cache state once AudioCacheService is bound.
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Podcast24406_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                // Marked as bound even when get() yields null, so onStop still unbinds the
                // connection.
                Podcast24406_Episode.this.audioCacheBound = true;
                if (Podcast24406_Episode.this.audioCacheService != null) {
                    // Selects the shared cache file and then calls mergeCacheFile with this
                    // podcast's cache file. onStart repeats the same pair when the service is
                    // already bound, and the LOADED branch of the cache receiver reacts to either
                    // name.
                    Podcast24406_Episode.this.audioCacheService.switchToFile("audio_cache.dat");
                    Podcast24406_Episode.this.audioCacheService.mergeCacheFile("Podcast24406_cache.dat");
                    if (Podcast24406_Episode.this.playlist != null) {
                        boolean trackPlaying;
                        AudioItem item = Podcast24406_Episode.this.playlist.getItem(Podcast24406_Episode.this.trackIndex);
                        if (item != null) {
                            Podcast24406_Episode.this.updateCacheStatus(item.url);
                            // When the service is already on this track, the saved position is not
                            // restored. updateSeekBar and progressUpdater show the live position
                            // instead.
                            if (Podcast24406_Episode.this.audioService != null && Podcast24406_Episode.this.playlist.isSamePlaylist(Podcast24406_Episode.this.audioService.getPlaylist()) && Podcast24406_Episode.this.audioService.lastTrackIndex == Podcast24406_Episode.this.trackIndex) {
                                trackPlaying = true;
                            } else {
                                trackPlaying = false;
                            }
                            if (!trackPlaying) {
                                Podcast24406_Episode.this.restoreDownloadProgress(item.url);
                            }
                        }
                        // The download, cancel and delete items depend on cache state, so they are
                        // recomputed now that the cache can be queried.
                        Podcast24406_Episode.this.updateDownloadMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast24406_Episode.this.audioCacheBound = false;
                Podcast24406_Episode.this.audioCacheService = null;
            }
        };
        // Each tick shows or hides the current time text according to blinkVisible and then flips
        // it, so the time blinks while the timer runs. Ticks do nothing until the time text view
        // has been found.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast24406_Episode.this.currentTimeText != null) {
                    if (Podcast24406_Episode.this.blinkVisible) {
                        Podcast24406_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        Podcast24406_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    Podcast24406_Episode.this.blinkVisible = !Podcast24406_Episode.this.blinkVisible;
                }
            }
        });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 means no swatch colour, and the layout colours are left as they are.
     * textColor goes to applyThemeColor, where -1 means the colour is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Looks the seek bar up lazily and caches it. onStop clears the field, so the next call looks
     * it up again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache service's status unless it is NONE or there is no cache service. For
     * example, a DOWNLOADED status is returned as is, while NONE yields fallback, such as PLAYING
     * when called from the Playing branch.
     */
    private CacheStatus resolveCacheState(String fileUrl, CacheStatus fallback) {
        CacheStatus status;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(fileUrl);
        } else {
            status = CacheStatus.NONE;
        }
        return status != CacheStatus.NONE ? status : fallback;
    }

    /**
     * A color of -1 means the colour is derived from the theme: the toolbar_theme attribute is
     * resolved to a colour and converted to its contrast colour. If the attribute resolves to 0,
     * the previous themeColor is kept. Any other value is used directly.
     */
    private void applyThemeColor(int color) {
        View view;
        if (color == -1) {
            color = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, color));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        view = findViewById(R.id.play);
        // SRC_IN keeps each icon's shape from its alpha channel and fills it with themeColor.
        if (view != null) {
            ((ImageView) view).setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(this.themeColor);
        }
        view = findViewById(R.id.status_text);
        if (view != null) {
            ((TextView) view).setTextColor(this.themeColor);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(this.themeColor);
        }
        view = findViewById(R.id.track_text);
        if (view != null) {
            ((TextView) view).setTextColor(this.themeColor);
        }
        view = findViewById(R.id.date_text);
        if (view != null) {
            ((TextView) view).setTextColor(this.themeColor);
        }
    }

    /**
     * The service is always started, so it keeps running independently of the binding. If it is
     * not bound yet, it is bound, and onServiceConnected then refreshes the seek bar. If it is
     * already bound, the seek bar is refreshed here.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Does nothing unless the shown index is valid in playlist. Local files and assets play
     * directly from the seek bar position. An uncached downloadable item is streamed when
     * playerType is STREAM and downloaded otherwise. A cached one plays from the cache. Live
     * streams and non-downloadable items play without a seek position.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // Hands the playlist to the bound service before the PLAY intent arrives, using the
            // same player type 2 that the intent carries.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                Intent intent;
                if (item.isLocalFile() || item.isLocalAsset()) {
                    // The intent names the track and player type, and SEEK_TO holds the seek bar
                    // progress, so playback resumes where the bar shows. The same position is
                    // recorded in the cache for this URL.
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.url, seekPosition);
                    }
                    updateStatusText(CacheStatus.PLAYING);
                    startPlaybackService(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (item.isDownloadable()) {
                        CacheStatus cacheStatus;
                        if (this.audioCacheService == null) {
                            // Without the cache service, the code cannot tell whether the file is
                            // cached, so the user only sees an error toast and nothing plays.
                            Toast.makeText(this, getString(R.string.error_unable_to_access_cache), Toast.LENGTH_LONG).show();
                        } else if (this.audioCacheService.hasCachedFile(item.url)) {
                            intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(item.url, seekPosition);
                            // For a cached file, the label is STREAMING only when the service's
                            // current item is this file and the service is prepared; in every
                            // other case it is PLAYING.
                            if (this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().url) || !this.audioService.isPrepared()) {
                                cacheStatus = CacheStatus.PLAYING;
                            } else {
                                cacheStatus = CacheStatus.STREAMING;
                            }
                            updateStatusText(cacheStatus);
                            startPlaybackService(intent);
                        } else {
                            String message;
                            // STREAM mode plays the uncached file over the network. The label is
                            // PLAYING only when the service is already active on this file,
                            // otherwise STREAMING.
                            if (playerType == PlayerType.STREAM) {
                                intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                                this.audioCacheService.setProgress(item.url, seekPosition);
                                if (this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().url) || !this.audioService.isActive()) {
                                    cacheStatus = CacheStatus.STREAMING;
                                } else {
                                    cacheStatus = CacheStatus.PLAYING;
                                }
                                updateStatusText(cacheStatus);
                                startPlaybackService(intent);
                            } else if (canDownload(item.url)) {
                                if (item.url == null || item.url.length() <= 0) {
                                    return;
                                }
                                if (StorageUtils.isExternalStorageWritable()) {
                                    message = item.url;
                                    this.audioCacheService.setProgress(item.url, getSeekPosition());
                                    if (!this.audioCacheService.download(message, true)) {
                                        Toast.makeText(this, getString(R.string.error_unable_to_start_download), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    message = getString(R.string.error_external_storage_not_available);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Live streams and non-downloadable items get no SEEK_TO extra, and they are
                    // always labelled STREAMING.
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    updateStatusText(CacheStatus.STREAMING);
                    startPlaybackService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the button
     * row does the opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Views are looked up on first use and kept in fields. A view missing from the layout is
        // simply skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns false without a cache service, or when the status is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status, for example NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String fileUrl) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(fileUrl);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Shows the episode at index and makes it the current one. If playlist is null or getItem
     * returns null, nothing changes, not even trackIndex. Otherwise it fills the texts, cache
     * status, seek bar and menus, and then records an analytics event.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String trackText = null;
                String dateText = "";
                // A parsable published date is shown relative to now with minute resolution and
                // abbreviated units and month. An unparsable one is shown as the raw string, and a
                // missing or empty one hides the date view.
                if (item.publishedDate != null && item.publishedDate.length() > 0) {
                    Date date = DateParser.parse(item.publishedDate);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.publishedDate;
                    }
                }
                View view = findViewById(R.id.title_text);
                if (view != null) {
                    ((TextView) view).setText(title);
                }
                view = findViewById(R.id.track_text);
                // trackIndex was just set to index, so the count is 1-based. For example, index 2
                // in a five-item playlist passes 3 and 5 to the x_of_y string.
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    trackText = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (view != null) {
                        ((TextView) view).setText(trackText);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                view = findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else if (view != null) {
                    ((TextView) view).setText(dateText);
                    view.setVisibility(View.VISIBLE);
                }
                view = findViewById(R.id.description_text);
                if (view != null) {
                    TextView textView = (TextView) view;
                    // Only null is replaced by the placeholder; an empty description is shown as
                    // is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
                // The artist heading, divider line and text are shown or hidden together,
                // depending on whether artist is non-empty.
                view = findViewById(R.id.artist_heading);
                String artist = "";
                View artistLine = findViewById(R.id.artist_line);
                View artistText = findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        ((TextView) artistText).setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(item.url);
                // The download bar is hidden unless this URL is downloading, so a bar shown for
                // another episode does not stay visible.
                if (getCacheState(item.url) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(item.url);
                // duration is in seconds and the seek bar works in milliseconds. For example, 1800
                // gives a maximum of 1,800,000. A duration of 0 or less leaves the total time and
                // maximum unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The menus and buttons depend on which track is shown, so they are re-evaluated
                // for the new one.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, this.podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever its state and whichever track it is
     * on.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUrl) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not with the service's lastTrackIndex.
     */
    private boolean isOnCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(fileUrl);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its lastTrackIndex is the shown track. It does
     * not check whether audio is actually playing.
     */
    private boolean isTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.lastTrackIndex == this.trackIndex;
    }

    /**
     * A null or empty URL never matches, so an empty result from getCurrentFileUrl cannot match an
     * empty broadcast extra.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    private CacheStatus getCacheState(String fileUrl) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(fileUrl) : CacheStatus.NONE;
    }

    /**
     * Acts only when the shown track is the service's track. The cache status is set to PAUSED
     * before the PAUSE intent is sent. In any other case the call does nothing.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.lastTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers require
     * non-empty URLs, so no broadcast matches in that case.
     */
    private String getCurrentFileUrl() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    private void updateCacheStatus(String fileUrl) {
        if (this.audioCacheService != null) {
            updateStatusText(this.audioCacheService.getStatus(fileUrl));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The value getSavedPosition returns is used as a saved playback position in milliseconds: it sets
     * the seek bar and the time text. A value of 0 or less leaves both unchanged.
     */
    private void restoreDownloadProgress(String fileUrl) {
        if (this.audioCacheService != null) {
            int savedPosition = this.audioCacheService.getSavedPosition(fileUrl);
            if (savedPosition > 0 && getSeekBar() != null) {
                if (this.seekBar.getMax() < savedPosition) { this.seekBar.setMax(savedPosition); }
                this.seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    /**
     * STOPPED and READY clear the text, and every other status shows its label. With no status
     * view, nothing happens.
     */
    private void updateStatusText(CacheStatus cacheStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                this.statusText.setText("");
                return;
            }
            this.statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * The goto item is visible only when the service is bound, a track is shown, the service holds
     * this playlist, and the playlist's current index differs from the shown track. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible;
            boolean isVisible = this.gotoTrackItem.isVisible();
            if (this.audioService == null || this.trackIndex == -1 || !isPlaylistPlaying() || isOnCurrentTrack()) {
                visible = false;
            } else {
                visible = true;
            }
            if (isVisible != visible) {
                this.gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * Without a cache service or playlist, all three items are hidden. Otherwise, download needs a
     * downloadable, uncached item that canDownload allows; cancel needs a downloadable, uncached
     * item whose status is DOWNLOADING; delete needs a downloadable item with a cached file. The
     * menu is invalidated only if an item changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
                return;
            }
            return;
        }
        String currentFileUrl = getCurrentFileUrl();
        AudioItem item = this.playlist.getItem(this.trackIndex);
        boolean downloadable = item != null && item.isDownloadable() && !this.audioCacheService.hasCachedFile(currentFileUrl);
        if (this.downloadItem != null) {
            boolean isVisible = this.downloadItem.isVisible();
            boolean visible = downloadable && canDownload(currentFileUrl);
            if (isVisible != visible) {
                this.downloadItem.setVisible(visible);
                changed = true;
            }
        }
        if (this.cancelDownloadItem != null) {
            boolean isVisible = this.cancelDownloadItem.isVisible();
            boolean visible = downloadable && isDownloading(currentFileUrl);
            if (isVisible != visible) {
                this.cancelDownloadItem.setVisible(visible);
                changed = true;
            }
        }
        if (this.deleteItem != null) {
            boolean isVisible = this.deleteItem.isVisible();
            boolean visible = item != null && item.isDownloadable() && this.audioCacheService.hasCachedFile(getCurrentFileUrl());
            if (isVisible != visible) {
                this.deleteItem.setVisible(visible);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * If the service is bound but on another track, only the play button is shown. Playing
     * refreshes the seek bar and blinks. Paused stops blinking. Stopped resets the progress and
     * blinks. Preparing shows "buffering" only for an uncached downloadable item and keeps the
     * status label. Any other state returns without touching the status.
     */
    private void refreshPlaybackState() {
        if (this.audioService != null && !isTrackPlaying()) {
            updatePlayPauseButtons(false);
        } else if (this.audioService != null) {
            updatePlayPauseButtons(this.audioService.isPlaying());
            PlaybackState playbackState = this.audioService.getState();
            CacheStatus cacheStatus;
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                cacheStatus = resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING);
            } else if (playbackState == PlaybackState.Paused) {
                stopBlinking();
                cacheStatus = CacheStatus.PAUSED;
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                // STOPPED as the fallback clears the status text in updateStatusText, unless the
                // cache reports its own status.
                cacheStatus = resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED);
            } else if (playbackState != PlaybackState.Preparing) {
                return;
            } else {
                startBlinking();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.hasCachedFile(item.url))) {
                        setStatusMessage(getString(R.string.buffering));
                        return;
                    }
                    return;
                }
                return;
            }
            updateStatusText(cacheStatus);
        }
    }

    /**
     * Shows the start of the track; it is used when the service reports Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service is active on the shown track,
     * the bar shows the live position and duration. Otherwise it shows the position saved in the
     * cache. The listener is attached on every call, and the buttons are set at the end.
     */
    private void updateSeekBar() {
        boolean trackPlaying;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            if (this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                trackPlaying = false;
            } else {
                trackPlaying = true;
            }
            if (trackPlaying && this.audioService.lastTrackIndex == this.trackIndex) {
                trackPlaying = true;
            } else {
                trackPlaying = false;
            }
            String time;
            // Position and duration are in milliseconds. For example, a position of 95000 sets the
            // progress to 95000 and the time text to TimeFormatter.formatTime(95000).
            if (this.audioService.isActive() && trackPlaying) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getCurrentPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    time = TimeFormatter.formatTime(duration);
                } else {
                    time = "0:00";
                }
                setTotalTime(time);
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second updates only while audio is actually playing; a
                    // paused service gets a single refresh here.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                }
                // With no cache or no item, the bar goes to 0 but the current time text is left as
                // it was.
                if (this.audioCacheService == null || audioItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int savedPosition = this.audioCacheService.getSavedPosition(audioItem.url);
                    if (savedPosition > 0) {
                        // The maximum is raised first, because a ProgressBar clamps progress to
                        // its maximum and a saved position beyond it would otherwise show as the
                        // end of the track.
                        if (this.seekBar.getMax() < savedPosition) { this.seekBar.setMax(savedPosition); }
                        this.seekBar.setProgress(savedPosition);
                        time = TimeFormatter.formatTime(savedPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The programmatic setProgress calls from
                    // progressUpdater pass fromUser as false, so they never seek the player.
                    if (fromUser && Podcast24406_Episode.this.audioService != null) {
                        boolean samePlaylist;
                        if (Podcast24406_Episode.this.playlist == null || !Podcast24406_Episode.this.playlist.isSamePlaylist(Podcast24406_Episode.this.audioService.getPlaylist())) {
                            samePlaylist = false;
                        } else {
                            samePlaylist = true;
                        }
                        if (samePlaylist && Podcast24406_Episode.this.audioService.lastTrackIndex == Podcast24406_Episode.this.trackIndex) {
                            samePlaylist = true;
                        } else {
                            samePlaylist = false;
                        }
                        if (samePlaylist) {
                            // The player seeks only when it is on the shown track. Otherwise the
                            // dragged position is only displayed and recorded in the cache for
                            // that URL.
                            Podcast24406_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast24406_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        if (Podcast24406_Episode.this.audioCacheService != null) {
                            Podcast24406_Episode.this.audioCacheService.setProgress(Podcast24406_Episode.this.getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button is shown only when the service is playing and this is the service's
            // track.
            updatePlayPauseButtons(this.audioService.isPlaying() && trackPlaying);
        }
    }

    /**
     * Re-posts itself every second while the service is playing, copying the live position onto
     * the seek bar when the shown track is the service's track. While paused it runs once without
     * re-posting. It stops as soon as the seek bar or the service is null, which onStop causes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            boolean samePlaylist = true;
            boolean trackPlaying = false;
            if (Podcast24406_Episode.this.seekBar != null && Podcast24406_Episode.this.audioService != null) {
                if (Podcast24406_Episode.this.audioService.isPlaying() || Podcast24406_Episode.this.audioService.isPaused()) {
                    if (Podcast24406_Episode.this.playlist == null || !Podcast24406_Episode.this.playlist.isSamePlaylist(Podcast24406_Episode.this.audioService.getPlaylist())) {
                        samePlaylist = false;
                    }
                    if (samePlaylist && Podcast24406_Episode.this.audioService.lastTrackIndex == Podcast24406_Episode.this.trackIndex) {
                        trackPlaying = true;
                    }
                    if (trackPlaying) {
                        int currentPosition = Podcast24406_Episode.this.audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            Podcast24406_Episode.this.seekBar.setProgress(currentPosition);
                            Podcast24406_Episode.this.setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            Podcast24406_Episode.this.seekBar.setProgress(0);
                            Podcast24406_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    if (Podcast24406_Episode.this.audioService.isPlaying()) {
                        Podcast24406_Episode.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void stopBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Needs the current time text to have been found already through setCurrentTime; until then
     * nothing blinks. The text is forced visible at the start, whatever the last tick left.
     */
    private void startBlinking() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an item only if no item with that id exists yet, so the id-based calls in
     * onCreateContextMenu never create duplicates.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Inflates the episode controls into the music_controls stub. setInflatedId(-1), which is
     * View.NO_ID, lets the inflated layout keep its own id. The stub is hidden if inflation
     * returns null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24406_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long presses on play, pause or the button row open the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24406");
        }
        // Restores the shown index saved under "Track" by onSaveInstanceState.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24406_PlaylistManager.getCurrentPlaylist();
                loadTrack(intExtra);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this activity is in front.
        setVolumeControlStream(3);
        // -1 asks applyThemeColor to derive the colour from the theme until a toolbar swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Takes the current playlist from Podcast24406_PlaylistManager if none is held, and shows the
     * saved or requested track. It then reads the play mode, binds both services unless they are
     * already bound or pending, registers the three receivers, and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast24406_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A known trackIndex wins over the intent. A TRACK_INDEX extra of -1, or none at all,
            // shows nothing new.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        loadTrack(intExtra);
                    }
                }
            }
        }
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The binding flag keeps a second onStart from issuing another bind while the first
        // connection is still pending.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // An already bound cache service only re-selects the cache files. A start that is still
        // pending does nothing here, because the connection callback does the same work.
        if (this.audioCacheBound || this.audioCacheStarted) {
            if (this.audioCacheBound && this.audioCacheService != null) {
                this.audioCacheService.switchToFile("audio_cache.dat");
                this.audioCacheService.mergeCacheFile("Podcast24406_cache.dat");
            }
        } else {
            this.audioCacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it. BIND_IMPORTANT asks the system to treat its priority as important to
            // this client.
            bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        // Each receiver field is null after onStop, so every onStart registers fresh receivers
        // with LocalBroadcastManager.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        // Runs again in onServiceConnected; here it only takes effect if the service is already
        // bound.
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

    /**
     * The cache is saved while audioCacheService is still set. Each service is unbound only if it
     * is bound, and the three receivers are unregistered. Clearing statusText and seekBar forces
     * fresh lookups after a restart and makes progressUpdater stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        if (this.audioCacheBound) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its ticks no longer reach this activity after destruction.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * When the activity is reused, the new intent replaces the old one and the manager's playlist
     * is adopted if there is one. A TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast24406_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (intExtra != -1) {
                loadTrack(intExtra);
            }
        }
    }

    /**
     * Items are offered only when the cache service and playlist are present. A non-downloadable
     * or already cached track gets play, pause and stop according to the service state. An
     * uncached downloadable track gets the download, cancel, stream, pause and stop entries.
     * Rewind and delete are then added for both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                boolean canStream;
                if (item == null || !item.isDownloadable() || this.audioCacheService.hasCachedFile(getCurrentFileUrl())) {
                    if (this.audioService == null) {
                        if (!isTrackPlaying() || !this.audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isTrackPlaying() || !this.audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                        if (isTrackPlaying() && this.audioService.isPlaying()) {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Download-and-play (11) and download (12) are offered together, only when
                    // showDownloadActions is set and canDownload allows it.
                    if (showDownloadActions) {
                        if (canDownload(getCurrentFileUrl())) {
                            addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered for a QUEUED status as well as a DOWNLOADING one.
                    if (isQueuedOrDownloading(getCurrentFileUrl())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentFileUrl = getCurrentFileUrl();
                    if (this.audioCacheService != null) {
                        CacheStatus status = this.audioCacheService.getStatus(currentFileUrl);
                        // Streaming is offered unless the status is STREAMING, DOWNLOADING,
                        // DOWNLOADED, PLAYING or PAUSED. For example, QUEUED or NONE still offers
                        // it.
                        if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
                            canStream = false;
                        } else {
                            canStream = true;
                        }
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    // isTrackPlaying is true only with a bound service, so the service call after
                    // it always has a service.
                    if (isTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind needs a positive seek bar position; a bar at 0 offers nothing to rewind.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.audioCacheService.hasCachedFile(getCurrentFileUrl())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem currentItem;
        // Ids 11 to 19 are the context items added in onCreateContextMenu: download and play,
        // download, cancel download, stream, play, pause, stop, rewind and delete.
        switch (menuItem.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // The pending intent plays this playlist at the shown track after the
                        // download. It takes the next request code from RequestCodes, so it is not
                        // merged with an earlier pending intent that has the same code.
                        PendingIntent playPendingIntent = Podcast24406.getPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next());
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playPendingIntent);
                        } else {
                            // Without a bound cache service, the same download is requested
                            // through an intent to AudioCacheService, carrying the URL, the
                            // autoplay flag and the pending intent.
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24406");
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancelling has no intent fallback; without a bound cache service the item does
                // nothing.
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                // Item 14 always streams, whereas item 15 uses the preferred playbackMode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24406");
                return true;
            case 15:
                startPlayback(this.playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24406");
                return true;
            case 16:
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent whenever the service holds this playlist, even if it is on a
                // different track.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Seeks the service to 0 and records 0 for the playlist's current item, which may
                // differ from the shown track. The seek bar is reset only when the shown track is
                // the service's track.
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (!(this.audioCacheService == null || this.playlist == null)) {
                        currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        MenuItem findItem = menu.findItem(R.id.goto_current_track);
        // Keeps the item references so the update helpers can toggle their visibility later
        // without searching the menu again.
        this.gotoTrackItem = findItem;
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather
                // than the overflow menu.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In addition to the rule in updateGotoTrackItem, the item also requires the playlist's
        // current index to be set, not -1.
        if (this.gotoTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        // Same rules as updateDownloadMenuItems, except that cancel is also shown for QUEUED and
        // everything is hidden when showDownloadActions is false.
        if (showDownloadActions && this.audioCacheService != null && this.playlist != null) {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !this.audioCacheService.hasCachedFile(currentFileUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && canDownload(currentFileUrl));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUrl));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.hasCachedFile(getCurrentFileUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String title;
        Date date;
        StringBuilder stringBuilder;
        AudioItem currentItem;
        Intent intent;
        int currentIndex;
        Intent preferencesIntent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track. When there is none, or no playlist,
            // currentIndex is reused to hold the string resource id for the toast.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    currentIndex = R.string.no_current_track;
                } else {
                    currentIndex = R.string.error_no_playlist;
                }
                Toast.makeText(this, getString(currentIndex), Toast.LENGTH_LONG).show();
                return true;
            // Leaves the switch through break, and the preferences screen is started after it.
            case R.id.preferences:
                preferencesIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (!(this.audioCacheService == null || this.playlist == null)) {
                        currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) url" from the parts that are present, with the
            // date formatted as a short date. For example, with no artist, an album B and a
            // parsable date, it gives "T (B, date) url". Without a playlist, the activity title is
            // shared instead. The text is wrapped in the listening_to string.
            case R.id.share:
                title = getTitle().toString();
                if (this.playlist != null) {
                    String shareText = "";
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String text = item.title;
                        String artist = item.artist;
                        String author = item.album;
                        String dateText = item.publishedDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAuthor || hasDate) {
                            text = text + " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAuthor) {
                                    text = (text + ", ") + author;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        stringBuilder = new StringBuilder();
                                        text = stringBuilder.append(text).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                    }
                                }
                            } else if (hasAuthor) {
                                text += author;
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        stringBuilder = new StringBuilder();
                                        text = stringBuilder.append(text).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        shareText = text + " ";
                        shareText = shareText + item.url;
                    }
                    title = shareText;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{title}));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(preferencesIntent);
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Button and row handler that pauses only when the shown track is the service's track, through
     * pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast24406_Episode.this.pausePlayback();
        }
    }

    /**
     * Starts the shown track in the preferred mode and records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast24406_Episode.this.startPlayback(Podcast24406_Episode.this.playbackMode);
            Podcast24406_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24406");
        }
    }

    /**
     * The LOADED branch reacts to either cache file name; every other branch acts only when the
     * broadcast's URL is the shown file. Each branch refreshes the status text and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (stringExtra != null && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast24406_cache.dat"))) {
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download, or a file already in the cache, hides the bar and marks the
                // file DOWNLOADED. If the shown track is playing, its live position is stored
                // along with that status.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    Podcast24406_Episode.this.hideDownloadProgress();
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                    Podcast24406_Episode.this.updateStatusText(CacheStatus.DOWNLOADED);
                    if (Podcast24406_Episode.this.audioCacheService != null && Podcast24406_Episode.this.playlist != null) {
                        int currentPosition = -1;
                        if (Podcast24406_Episode.this.isTrackPlaying()) {
                            currentPosition = Podcast24406_Episode.this.audioService.getCurrentPosition();
                        }
                        if (currentPosition != -1) {
                            Podcast24406_Episode.this.audioCacheService.setProgressAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
                        } else {
                            Podcast24406_Episode.this.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    // The deleted message stays for 4500 ms. The posted runnable then restores a
                    // status from the playback state, falling back to the cache status, and
                    // refreshes the menu items.
                    Podcast24406_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast24406_Episode.this.handler != null) {
                        Podcast24406_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast24406_Episode.this.audioService != null) {
                                    if (Podcast24406_Episode.this.audioService.isPlaying()) {
                                        Podcast24406_Episode.this.updateStatusText(CacheStatus.PLAYING);
                                    } else if (Podcast24406_Episode.this.audioService.isPaused()) {
                                        Podcast24406_Episode.this.updateStatusText(CacheStatus.PAUSED);
                                    } else if (Podcast24406_Episode.this.audioCacheService != null) {
                                        Podcast24406_Episode.this.updateStatusText(Podcast24406_Episode.this.audioCacheService.getStatus(Podcast24406_Episode.this.getCurrentFileUrl()));
                                    }
                                } else if (Podcast24406_Episode.this.audioCacheService != null) {
                                    Podcast24406_Episode.this.updateStatusText(Podcast24406_Episode.this.audioCacheService.getStatus(Podcast24406_Episode.this.getCurrentFileUrl()));
                                }
                                Podcast24406_Episode.this.updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24406_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    Podcast24406_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    // A non-empty error message is shown through the error_message format;
                    // otherwise the generic ERROR label is shown.
                    stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (stringExtra == null || stringExtra.length() <= 0) {
                        Podcast24406_Episode.this.updateStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast24406_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{stringExtra}));
                    }
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This branch matches on the FILE extra, not FROM_URI. STATUS carries a
                // CacheStatus constant name, which is converted with valueOf.
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (status != null) {
                        CacheStatus valueOf = CacheStatus.valueOf(status);
                        Podcast24406_Episode.this.updateStatusText(valueOf);
                        Podcast24406_Episode.this.updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the UI. State changes apply only to the shown track;
     * position updates only to the shown file; track changes are followed while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheStatus cacheStatus;
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int intExtra = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // The state applies only when the broadcast is for player type 2, its item is the
                // playlist's current item, and that item is the shown track. Any other state
                // change resets the progress, shows play and starts blinking.
                if (intExtra == 2 && Podcast24406_Episode.this.playlist != null && audioItem != null && Podcast24406_Episode.this.playlist.getCurrentIndex() == Podcast24406_Episode.this.trackIndex && audioItem.isSameTrack(Podcast24406_Episode.this.playlist.getCurrentItem())) {
                    // STATE carries a PlaybackState constant name. The branches below map it the
                    // same way refreshPlaybackState does, and Playing also re-evaluates the goto
                    // item.
                    PlaybackState valueOf = PlaybackState.valueOf(stringExtra);
                    Podcast24406_Episode.this.updatePlayPauseButtons(valueOf == PlaybackState.Playing);
                    if (valueOf == PlaybackState.Playing) {
                        Podcast24406_Episode.this.updateSeekBar();
                        Podcast24406_Episode.this.startBlinking();
                        cacheStatus = Podcast24406_Episode.this.resolveCacheState(Podcast24406_Episode.this.getCurrentFileUrl(), CacheStatus.PLAYING);
                    } else if (valueOf == PlaybackState.Paused) {
                        Podcast24406_Episode.this.stopBlinking();
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (valueOf == PlaybackState.Stopped) {
                        Podcast24406_Episode.this.resetProgress();
                        Podcast24406_Episode.this.startBlinking();
                        cacheStatus = Podcast24406_Episode.this.resolveCacheState(Podcast24406_Episode.this.getCurrentFileUrl(), CacheStatus.STOPPED);
                    } else if (valueOf == PlaybackState.Preparing) {
                        Podcast24406_Episode.this.startBlinking();
                        if (Podcast24406_Episode.this.playlist != null) {
                            AudioItem item = Podcast24406_Episode.this.playlist.getItem(Podcast24406_Episode.this.trackIndex);
                            if (item != null && item.isDownloadable() && (Podcast24406_Episode.this.audioCacheService == null || !Podcast24406_Episode.this.audioCacheService.hasCachedFile(item.url))) {
                                Podcast24406_Episode.this.setStatusMessage(Podcast24406_Episode.this.getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    Podcast24406_Episode.this.updateStatusText(cacheStatus);
                    if (valueOf == PlaybackState.Playing) {
                        Podcast24406_Episode.this.updateGotoTrackItem();
                        return;
                    }
                    return;
                }
                Podcast24406_Episode.this.resetProgress();
                Podcast24406_Episode.this.updatePlayPauseButtons(false);
                Podcast24406_Episode.this.startBlinking();
                return;
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // The position in SEEK_POSITION, in milliseconds, is shown on the seek bar and
                // stored in the cache for the file named in FILE.
                String stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (Podcast24406_Episode.this.isCurrentFile(stringExtra)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (Podcast24406_Episode.this.getSeekBar() != null) {
                        Podcast24406_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast24406_Episode.this.setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (Podcast24406_Episode.this.audioCacheService != null) {
                        Podcast24406_Episode.this.audioCacheService.setProgress(stringExtra, seekPosition);
                        return;
                    }
                    return;
                }
                return;
            } else if (!"com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                    // Follows the service to its new track only when the service holds this
                    // playlist and the index differs from the shown one.
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != Podcast24406_Episode.this.trackIndex && Podcast24406_Episode.this.isPlaylistPlaying()) {
                        Podcast24406_Episode.this.loadTrack(newTrackIndex);
                    }
                    return;
                }
                if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action) && Podcast24406_Episode.this.audioService != null) {
                    Podcast24406_Episode.this.updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reports FileDownloader progress, cancellation and errors for the shown file only, and keeps
     * the download bar and menu items in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total, the status text and the bar both show progress, and both
                    // byte counts are converted with TimeFormatter.toKilobytes. For example, if
                    // they come to 512 and 2048, the bar shows 512 of 2048. It hides itself once
                    // progress reaches the maximum. Without a total, only the byte count is shown.
                    if (totalBytes > 0) {
                        Podcast24406_Episode.this.setStatusMessage(TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);
                        if (Podcast24406_Episode.this.downloadProgress == null) {
                            Podcast24406_Episode.this.downloadProgress = (ProgressBar) Podcast24406_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast24406_Episode.this.downloadProgress != null) {
                            Podcast24406_Episode.this.downloadProgress.setMax(max);
                            Podcast24406_Episode.this.downloadProgress.setProgress(progress);
                            Podcast24406_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast24406_Episode.this.setStatusMessage(TimeFormatter.formatBytesMessage(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    Podcast24406_Episode.this.updateStatusText(CacheStatus.CANCELLED);
                    // A cancelled or failed download hides the bar, so no partial progress stays
                    // on screen.
                    Podcast24406_Episode.this.hideDownloadProgress();
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast24406_Episode.this.getCurrentFileUrl())) {
                    stringExtra = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (stringExtra == null || stringExtra.length() <= 0) {
                        Podcast24406_Episode.this.updateStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast24406_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{stringExtra}));
                    }
                    Podcast24406_Episode.this.hideDownloadProgress();
                    Podcast24406_Episode.this.updateDownloadMenuItems();
                }
            }
        }
    }
}
