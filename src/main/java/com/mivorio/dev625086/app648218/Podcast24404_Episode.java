/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, delete and share it. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so the
 * service and receiver fields are only set between those two calls. showTrack fills the header
 * views for trackIndex, then the status line, seek position, play controls and menu items are
 * recomputed from both services. The connection callbacks and receivers repeat those updates
 * whenever new state arrives. Playback requests reach AudioService as PLAY, PAUSE or STOP intents,
 * and cache work goes through the bound cache service or, when it is unbound, through DOWNLOAD and
 * DELETE intents.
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
 * Overrides MivorioActivity hooks for the toolbar swatch, analytics names, parent lookup and
 * delayed ad loading. The fields below are shared by the click listeners, service connections,
 * receivers and posted runnables. All of these run on the main thread, so the fields need no
 * locking.
 */
public class Podcast24404_Episode extends MivorioActivity {
    /**
     * Looked up lazily from R.id.play and R.id.pause. updatePlayControls shows one of them and
     * hides the other.
     */
    private ImageButton playButton, pauseButton;
    /**
     * These listeners are single instances, so updatePlayControls can swap them on buttonsView
     * without creating new objects.
     */
    private PauseClickListener pauseListener = new PauseClickListener();
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * -1 means not looked up yet. onCreate fills it once from AppUtils.getPodcastId, and showTrack
     * uses it to get the podcast title for analytics.
     */
    int podcastId = -1;
    /**
     * -1 until showTrack accepts an index. getCurrentFile, the menus and every "is this the
     * playing track" test compare against it, and it survives recreation under the "Track" key.
     */
    private int trackIndex = -1;
    private View buttonsView;
    /**
     * Read only in onCreateOptionsMenu. When true the share item is pinned to the action bar,
     * otherwise the item is removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is replaced on each onStart by PodcastPreferences.getDefaultPlayMode.
     * The play button and MENU_PLAY pass it to playCurrentTrack.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Decides, once the audio service connects, whether this screen's playlist or the service's
     * playlist becomes the shared one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // If the binder's reference yields no service, the callback returns before
            // serviceBound is set. onStart will then still consider the service unbound.
            ServiceBinder binder = (ServiceBinder) svc;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Set before updateSeekBar so the seek bar can read the live position.
            // startAudioService also checks this flag and skips a second bindService call.
            serviceBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist currPlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes over this screen's playlist, with
                // player type 2 set directly on the service.
                if ((currPlaylist == null) || (currPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currPlaylist)) {
                    // The service already holds an equivalent playlist. This screen adopts the
                    // service's object, so current index and playback state are read from one
                    // place.
                    playlist = currPlaylist;
                } else if ((currPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                        (currPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                        (currPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                    // Reached only for a different playlist that is not Preparing, Playing or
                    // Paused. A session active in another playlist is left alone, and this screen
                    // keeps its own playlist object.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // audioService has just become available. Invalidating makes onPrepareOptionsMenu
                // recompute the go-to-current-track item.
                supportInvalidateOptionsMenu();

                // When the shown track is the playlist's current one and the service is paused on
                // that same track, the time text starts blinking to mark the pause.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    //Update current time and status for current track
                    AudioItem item = playlist.getCurrentItem();
                    if ((null != item) && (item.isSameTrack(audioService.getCurrentItem()))) {
                        startBlink();
                    }
                }

            } else {
                // With no local playlist (for example, opened before the playlist manager had
                // one), the screen can only follow what the service already plays.
                Playlist currPlaylist = audioService.getPlaylist();
                if ((currPlaylist != null) && (currPlaylist.size() > 0)) {
                    // Only playlists with player type 2 are considered. Playlists queued by other
                    // player types are not adopted.
                    if (audioService.getPlayerType() == 2) {
                        //Test for match
                        String activityClassName = Podcast24404_Episode.this.getClass().getName();
                        // The match first compares the playlist's recorded activity class name
                        // with this class's full name. If they differ, it accepts the name when it
                        // contains the playlist's activityClassSuffix.
                        boolean match = activityClassName.equals(currPlaylist.activityClassName);
                        if (!match) {
                            match = activityClassName.contains(currPlaylist.activityClassSuffix);
                        }

                        if (match) {
                            playlist = currPlaylist;
                            // Shows the service's current index, so opening this screen while an
                            // episode plays lands on that episode.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing audioService makes every later helper treat the service as gone. Examples
            // are isPlaylistActive, progressUpdater and the menu checks.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * True only between a successful onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Set when bindService is requested and cleared only in onStop. Together with serviceBound, it
     * stops onStart from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding;
    /**
     * Taken from Podcast24404_PlaylistManager.getCurrentPlaylist or adopted from the service. It
     * may be swapped for the service's equivalent object on connect.
     */
    private Playlist playlist;
    /**
     * Cached views are looked up on first use. onStop clears statusText, and the next setter finds
     * it again.
     */
    private TextView currentTimeText, totalTimeText, statusText;
    private SeekBar seekBar;
    /**
     * Shown only while a download of the current file reports progress below its total.
     */
    private ProgressBar downloadProgress;

    /**
     * Loads cache state for this podcast, then refreshes status, saved seek position and menu
     * items for the shown track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            // audioCacheBound is set even when the reference yields no service. In that case the
            // rest of the callback is skipped.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared audio cache file, then merges this podcast's cache file into
                // it. onStart repeats the same two calls when the service is already bound, so
                // both paths reach the same cache state.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24404_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusForFile(item.url);

                        // Restores the saved offset only when the audio service cannot supply a
                        // live one for this track. That happens when there is no service, a
                        // different playlist, or a different lastTrackIndex. Example: the service
                        // plays index 3 of this playlist while trackIndex is 5, so track 5's saved
                        // offset is loaded.
                        boolean restore = false;
                        if ((audioService == null) ||
                                (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                        (audioService.lastTrackIndex != trackIndex))) {
                            restore = true;
                        }

                        if (restore) {
                            //Restore the saved position when this track is not the one playing
                            loadSeekPosition(item.url);
                        }
                    }

                    // Cache status is now known, so download, cancel and delete visibility can be
                    // decided.
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Set when onStart starts and binds the cache service. It blocks a duplicate start before the
     * connection arrives, and onStop clears it with audioCacheBound.
     */
    private boolean audioCacheStarted;

    /**
     * Each run flips currentTimeText between VISIBLE and INVISIBLE. startBlink and stopBlink
     * control when BlinkTimer calls it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current time text
            if (currentTimeText != null) {
                // Example: blinkVisible false hides the text and sets the flag to true, so the
                // next run shows the text again.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink run after a pause hides the time text.
     */
    private boolean blinkVisible;
    /**
     * Polls the service once a second while it plays and moves the seek bar and time text. It
     * stops rescheduling when playback is not playing, or when seekBar or audioService has been
     * cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Paused counts too, so one last run after a pause still sets the final position.
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean match = false;
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    match = true;
                }

                // The bar moves only when the service's playlist matches and its lastTrackIndex is
                // the shown track. Otherwise another episode's position would appear here.
                if (match && (audioService.lastTrackIndex == trackIndex)) {
                    int position = audioService.getCurrentPosition();
                    // A position of zero or below shows as 0 and "0:00", so a service that has not
                    // started reporting never shows a negative time.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reposted through the seek bar only while playing. A paused or stopped service
                // ends the loop until updateSeekBar posts it again.
                if (audioService.isPlaying()) {
                    //Schedule next run
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Captured in onCreateOptionsMenu. They stay null until the menu exists, so every updater
     * checks them first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    /**
     * Static and true in this code. It gates the download entries in both the context menu and the
     * options menu.
     */
    private static boolean downloadsAllowed = true;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created and registered in onStart only when null. onStop unregisters and clears them, so a
     * restart registers fresh instances.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Lazy accessor, because onStop clears seekBar. updateSeekBar, by contrast, always looks the
     * view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cache service's status for the file, unless there is no cache service or the
     * status is NONE, in which case the playback-derived default is returned. Example: playing a
     * file the cache has marked DOWNLOADED shows DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Background colour from the toolbar swatch. It is applied to the controls bar and episode
     * header.
     */
    private int toolbarColor;
    /**
     * Default foreground tint, used until a theme attribute or a swatch's title colour replaces
     * it.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * A tint of -1 means "derive from the theme": the contrast colour of the toolbar_theme colour
     * is used. If that attribute does not resolve (0), the previous toolbarTint is kept.
     */
    private void applyToolbarColor(int tint) {
        if (tint == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tint = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, attr));
                toolbarTint = tint;
            }
        } else {
            toolbarTint = tint;
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colours with the tint.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // The same tint goes to the time, status, track and date texts, so they stay readable on
        // toolbarColor.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    /**
     * A swatch of -1 leaves both backgrounds unchanged. titleTextColor is passed through, so a -1
     * title colour also falls back to the theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Always starts the service, so playback outlives this activity's binding, and binds only if
     * not yet bound. When already bound, the state is pushed again through updateSeekBar.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Service is active, resend state
            updateSeekBar();
        }
    }

    /**
     * Play button and buttonsView click in the not-playing state. Plays with the preferred mode
     * and records a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playCurrentTrack(playerMode);

            //Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24404");
        }
    }

    /**
     * Pause button and buttonsView click in the playing state.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    //Context Menu
    private final static int MENU_PLAY = 15;
    /**
     * Ids passed to ContextMenu.add and matched in onContextItemSelected. They must stay distinct
     * for addContextItem's duplicate check to work.
     */
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_REWIND = 18;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_DELETE = 19;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_STREAM = 14;
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24404_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities are named by a string-array resource rather than fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Finishes explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the controls stub, wires the buttons and their long-press menus, resolves the
     * podcast id, and picks the track to show when a playlist is already present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24404_activity_title);

        // R.id.music_controls is first a ViewStub holding episode_controls. onToolbarSwatchReady
        // later looks the same id up as a LinearLayout.
        ViewStub akControls = (ViewStub) findViewById(R.id.music_controls);
        if (akControls != null) {
            akControls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            akControls.setInflatedId(-1);

            View inflated = akControls.inflate();
            if (inflated == null) {
                akControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering the buttons for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only once per instance, because the field starts at -1 and is not reset.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24404");
        }

        // Restores the saved track. onStart shows it again once the playlist has been loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // A playlist with no chosen track takes the index from the launch intent. -1 there makes
        // showTrack ignore the call if the playlist has no item at -1.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24404_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Load the content ad, if present
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front, even before playback
        // starts.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme-derived tint until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Retries the content ad when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Pairs with the "Track" read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Created on the main thread, so runnables posted to it, such as the delayed status restore
     * after a delete, touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Loads the playlist and track, binds both services and registers the receivers. It ends with
     * updateSeekBar, because any of those may already have state to show.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Kept across stop and start. The playlist is only fetched from the manager while none is
        // held.
        if (playlist == null) {
            playlist = Podcast24404_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            //If we've previously shown a track, then show it
            int index;
            // A previously shown track wins over the intent, so coming back to the screen keeps
            // the same episode.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    //If we have new arguments, show its track
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in the preferences screen applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without startService. The service is started only when playback is requested
        // through startAudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The intent carries player type 2, the value the connection callback and receivers
            // compare against.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps running
        // for downloads after this screen unbinds.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            // Already connected, so the cache files are reselected and merged again without
            // waiting for a connection callback.
            if (audioCacheService != null) {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24404_cache.dat");
            }
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter it = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            it.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            it.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            it.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            it.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside the action names.
            it.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, it);
            }
        }

        // Download progress, cancel and error events arrive through fileDownloaderReceiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter it = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            it.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            it.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            it.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, it);
            }
        }

        // Cache events such as status change, deleted, cancelled and error arrive through
        // audioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter it = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            it.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            it.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            it.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            it.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            it.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, it);
            }
        }

        // Runs even if the service is not yet connected. It then does nothing, and the connection
        // callback calls it again.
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
     * Saves the cache first while audioCacheService is still set, then releases both services and
     * all receivers, so nothing updates a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to save its state before the reference is dropped.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Both binding flags reset, so onStart can bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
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

        // Cleared so the next start looks the views up again. A pending progressUpdater run also
        // finds seekBar null and stops rescheduling.
        statusText = null;
        seekBar = null;
    }

    /**
     * Stops the blink timer so it no longer runs after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();

    }

    /**
     * Builds the long-press menu from cache and playback state. The header is set first, so the
     * menu shows a title even when the cache service or playlist is missing and no items are
     * added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        // First case is an item that can be downloaded but is not cached: download, cancel and
        // stream choices apply. Otherwise only play, pause and stop choices are offered.
        AudioItem item = playlist.getItem(trackIndex);
        if ((item != null) && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile())) {
            //Downloadable and not in cache
            if (downloadsAllowed && isDownloadable(getCurrentFile())) {
                // Download entries appear only while downloads are allowed and the file's cache
                // status is not queued, downloading, downloaded or playing.
                addContextItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addContextItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            // Cancel appears only while the file is queued or downloading.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addContextItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String filename = getCurrentFile();
            boolean isStreamable = true;

            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
                // Stream is hidden while the file is already streaming, downloading, downloaded,
                // playing or paused. In those cases Play or Pause covers it.
                if (status == CacheItem.CacheStatus.STREAMING ||
                        status == CacheItem.CacheStatus.DOWNLOADING ||
                        status == CacheItem.CacheStatus.DOWNLOADED ||
                        status == CacheItem.CacheStatus.PLAYING ||
                        status == CacheItem.CacheStatus.PAUSED) {
                    isStreamable = false;
                }
            }
            if (isStreamable) {
                addContextItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // Pause and Stop need this track to be the service's last track in the same playlist,
            // and the service to be playing (Stop also accepts paused).
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addContextItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addContextItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // Without a service, isPlayingCurrentTrack is false, so the condition holds and only
            // Play is offered.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addContextItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            // With a service, Play is offered unless this exact track is already playing, and
            // Pause and Stop only for this track.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addContextItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addContextItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addContextItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind needs a seek position past zero, whether live or restored from the cache.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addContextItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete appears whenever the cache holds the file, in any of the branches above.
        if (audioCacheService.hasCachedFile(getCurrentFile())) {
            addContextItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips an id already in the menu, so a choice added by one branch is not repeated by another.
     */
    private static void addContextItem(ContextMenu menu, int menuItemId, int titleId) {
        //Be sure not to repeat an item
        if (menu.findItem(menuItemId) == null) {
            // All items share group 0 and order 0, so they keep the order in which they were
            // added.
            menu.add(0, menuItemId, 0, titleId);
        }
    }

    /**
     * Handles the long-press choices. Each handled id returns true, and unknown ids go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Intent intent;
        switch (item.getItemId()) {
            // MENU_PLAY uses the preferred mode, while MENU_STREAM forces STREAM.
            case MENU_PLAY:
                playCurrentTrack(playerMode);

                //Analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24404");

                return true;
            // Only pauses if this track is the one the service holds. Pausing another episode from
            // here is ignored.
            case MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent only when the service runs this screen's playlist, so another
            // playlist's playback is not stopped.
            case MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_STREAM:
                playCurrentTrack(PlayerType.STREAM);
                //Analytics
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24404");

                return true;
            // Seeks the service to 0 and clears the stored progress of the playlist's current
            // item. The bar and time text reset only when the shown track is the one the service
            // is on.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null) {
                            audioCacheService.setProgress(playItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            getSeekBar().setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Downloads the file and passes a PendingIntent that starts playback of this track
            // when the download finishes.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code for each PendingIntent keeps it from being merged
                        // with an earlier pending intent that has an equal Intent.
                        int requestCode = RequestCodes.next();

                        PendingIntent playAfterDownloadIntent = Podcast24404.playPendingIntent(Podcast24404_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the cache service bound, the download is handed to it directly.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playAfterDownloadIntent);
                        } else {
                            // Use intents to start download Service
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent carrying the URL, the autoplay flag and the
                            // PendingIntent.
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                            startService(intent);
                        }

                        //Analytics
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24404");
                    }
                }
                return true;

            // A plain download with autoplay off, by direct call or by intent, like the options
            // menu's download item.
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // Use intents to start download Service
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel needs the bound service. There is no intent fallback for it.
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Delete falls back to a DELETE intent when the cache service is unbound. The result
            // arrives as the DELETED broadcast.
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // Use intents to start download Service
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode menu and keeps references to the items whose visibility changes with
     * cache and playback state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // findItem returns null for ids missing from the menu, and every user of these fields
        // checks for that.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced into the action bar with a share icon.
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

        // Finishes through the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /**
     * Recomputes item visibility each time the menu is prepared. updateGotoTrackItem and
     * updateOptionsMenu trigger this through supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                int playListIndex = playlist.getCurrentIndex();

                // Go-to-current-track shows only when the service runs this playlist, it has a
                // current index, and that index is not the one shown. Example: the service is on
                // index 2 while trackIndex is 4, so the item is visible.
                if (match && (playListIndex != -1) && (playListIndex != trackIndex)) {
                    goToCurrentTrackItem.setVisible(true);
                } else {
                    goToCurrentTrackItem.setVisible(false);
                }
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete need downloads allowed, a bound cache service and a
        // playlist. Otherwise all three are hidden.
        if (downloadsAllowed && (audioCacheService != null) && (playlist != null)) {
            String localFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            //Must be valid item, downloadable, and uncached local file
            boolean showDownload = ((item != null) && item.isDownloadable() && !audioCacheService.hasCachedFile(localFile));

            // Download also needs a cache status outside queued, downloading, downloaded and
            // playing, so a queued file does not offer a second download.
            if (downloadItem != null) {
                downloadItem.setVisible(showDownload && isDownloadable(localFile));
            }

            // Cancel shows for queued as well as downloading files.
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(localFile));
            }

            // Delete shows for any downloadable item whose file is cached.
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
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
     * Options menu actions. Rewind, download, delete and stop mirror the context menu, and
     * preferences, go-to-track and share are options-only.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;
        switch (item.getItemId()) {

            // Jumps to the playlist's current index. A toast explains when there is no playlist or
            // no current track.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Same rewind steps as MENU_REWIND: seek the service, clear the current item's stored
            // progress, and reset the bar only for the playing track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null) {
                            audioCacheService.setProgress(playItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            getSeekBar().setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Downloads without autoplay, by direct call or by intent.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // Use intents to start download Service
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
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
                    // Use intents to start download Service
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Stop is sent only when the service runs this screen's playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // On return, onStart reads the default play mode again.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Builds the shared text. The activity title is used when there is no playlist.
            // Otherwise the text is the episode title, optional details in brackets, and the
            // episode URL.
            case R.id.share:
                String episodeName = "";
                String podcastName = getTitle().toString();
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        episodeName = playItem.title;
                        String author = playItem.artist;
                        String artist = playItem.artist;
                        String pubDate = playItem.publishedDate;

                        // Each detail counts only when it is non-null and non-empty. If none is
                        // present, the bracket part is skipped entirely.
                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
                        // Details are comma-separated inside brackets. Example: no artist and a
                        // parsable date gives "title (formatted date) url", where the date is
                        // abbreviated by DateUtils.
                        if (hasAuthor || hasArtist || hasPubDate) {
                            String s = episodeName + " (";
                            Date date;
                            if (hasAuthor) {
                                s += author;
                                if (hasArtist) {
                                    s += ", " + artist;
                                }
                                if (hasPubDate) {
                                    // A publication date that DateParser cannot parse is left out
                                    // of the text rather than shown raw.
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        s += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                s += artist;
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        s += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    s += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            // Brackets are closed after whichever branch ran.
                            episodeName = s + ")";
                        }
                        // The URL is appended after a space, so the recipient gets a link to the
                        // episode.
                        episodeName += " ";
                        episodeName += playItem.url;
                    }
                    // With a playlist present, the text always uses the episode string instead of
                    // the activity title.
                    podcastName = episodeName;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The name is inserted into the listening_to string, and the result is sent as
                // plain text through ACTION_SEND.
                String body = getString(R.string.listening_to, podcastName);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles a relaunch of this existing instance with a new track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored, so later getIntent calls, such as the one in onStart, see the new extras.
            setIntent(intent);
            // Takes the manager's playlist if it has one, and keeps the old one otherwise.
            Playlist currentPlaylist = Podcast24404_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // Only a valid index changes the shown track. -1 keeps the current one.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String filename) {
        if ((audioCacheService == null)) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        boolean downloadable = ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));

        return downloadable;
    }

    /**
     * Fills the screen for one playlist index, then refreshes status, seek position, duration,
     * menus and play controls. An index with no item changes nothing, including trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex changes before anything else, because getCurrentFile and the later
                // helpers read it.
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String dateStr = "";

                // The date is shown relative to now at minute granularity, with abbreviated month
                // and relative wording.
                if ((item.publishedDate != null) && (item.publishedDate.length() > 0)) {
                    Date date = DateParser.parse(item.publishedDate);
                    Date now = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        // An unparsable date is shown as the raw string instead of being dropped.
                        dateStr = item.publishedDate;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                String track;
                if ((trackIndex != -1) && (playlist != null)) {
                    // x_of_y gets a one-based position. Example: index 0 in a 12-item playlist
                    // gives the arguments 1 and 12.
                    track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(track);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);

                // The date row is hidden when no date string came out.
                if ((dateStr != null) && (dateStr.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A missing description is replaced with the no_description string, so old
                    // text from the previous track does not stay.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                //Check for episode artist
                String artist = "";

                // The artist heading, line and text are shown together or hidden together. With
                // artist set to an empty string here, they are hidden.
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Update status and current time and status for specific track
                updateStatusForFile(item.url);
                //Hide download progress if not downloading this file
                if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
                    // The progress bar stays visible only if this file is the one downloading.
                    // Switching tracks otherwise hides the previous file's bar.
                    hideDownloadProgress();
                }

                //Restore the saved position, if available
                loadSeekPosition(item.url);

                // Duration is in seconds, and the bar counts milliseconds. Example: 90 gives a
                // total time of 90 seconds and a max of 90000.
                if (item.duration > 0) {
                    track = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(track);
                    if (getSeekBar() != null) {
                        getSeekBar().setMax(item.duration * 1000);
                    }
                }

                // Refreshes both menus and the controls, because trackIndex may now differ from
                // the service's track.
                updateGotoTrackItem();
                updateOptionsMenu();
                refreshPlaybackState();

                //Analytics
                String podcastName = AppUtils.getPodcastTitle(this, podcastId);
                // The analytics category embeds the podcast title, and the event label is the
                // episode title.
                String category = "Podcast (" + podcastName + ")";
                String action = "Show Track";

                getActivityTitleForAnalytics();
                Analytics.trackEvent(category, action, title);
            }
        }
    }

    /**
     * True when the service holds a playlist equivalent to this screen's, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Counts only DOWNLOADING. A QUEUED file returns false here, unlike in isQueuedOrDownloading.
     */
    private boolean isDownloading(String filename) {
        if ((audioCacheService == null)) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        boolean downloading = (status == CacheItem.CacheStatus.DOWNLOADING);

        return downloading;
    }

    /**
     * Compares with the playlist's current index, not the service's lastTrackIndex.
     */
    private boolean isCurrentTrack() {

        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if ((audioCacheService == null)) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * Stricter than isPlaylistActive: the service must also have last handled the shown track,
     * whether or not it is playing now.
     */
    private boolean isPlayingCurrentTrack() {

        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.lastTrackIndex == trackIndex));
    }

    /**
     * Null or empty names never match, so an empty getCurrentFile result cannot match a broadcast
     * either.
     */
    private boolean isCurrentFile(String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return false;
        }
        return filename.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {

        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if ((audioCacheService != null)) {
            status = audioCacheService.getStatus(filename);
        }

        return status;
    }

    /**
     * Pauses only when the service holds this playlist and is on this track. Otherwise the click
     * does nothing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.lastTrackIndex == trackIndex)) {
                final Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                // The cache status is set to PAUSED before the intent goes out, so the status
                // label is already correct when the state broadcast arrives.
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                startService(intent);
            }
        }
    }

    /**
     * Zero without a seek bar, so playback starts from the beginning.
     */
    private final int getSeekPosition() {
        if (getSeekBar() != null) {
            return getSeekBar().getProgress();
        }

        return 0;
    }

    /**
     * Shows free text in the status line, such as buffering, download progress or error messages,
     * in place of a status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Chooses how to play the shown track: local file or asset, cached copy, stream, or download
     * first. An invalid trackIndex does nothing.
     */
    private void playCurrentTrack(PlayerType playerMode) {

        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            Intent intent;
            // The service is given this playlist with caching on before the intent is sent, so the
            // TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }
            // Local files and assets play directly from the current seek position. That position
            // is also stored as the cache progress for the URL.
            if (item.isLocalFile() || item.isLocalAsset()) {
                intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                // The seek bar position becomes SEEK_TO, so resuming continues from where the bar
                // shows, including a restored saved offset.
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, seekTo);
                }

                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                // Downloadable, non-live items need the cache service. Without it, only a toast
                // appears and nothing plays.
                if (audioCacheService != null) {
                    if (audioCacheService.hasCachedFile(item.url)) {
                        // play from cache
                        intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        // The item is cached, so it plays from the cache with the same
                        // TRACK_INDEX, PLAYER_TYPE and SEEK_TO extras as local files.
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);

                        // Recording the start offset lets a later visit restore it through
                        // loadSeekPosition.
                        audioCacheService.setProgress(item.url, seekTo);

                        // The label reads STREAMING if the service is already prepared on this
                        // very file, and PLAYING otherwise.
                        boolean playing = ((audioService != null) && Podcast24404_Episode.this.isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared());
                        if (playing) {
                            setStatusText(CacheItem.CacheStatus.STREAMING);
                        } else {
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                        }
                        // startAudioService starts the service and binds it if this screen is not
                        // yet bound.
                        startAudioService(intent);
                    } else {
                        // The item is uncached. STREAM mode plays it over the network, and any
                        // other mode downloads it first.
                        if (playerMode == PlayerType.STREAM) {
                            // play by streaming
                            intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            // Streaming sends the same PLAY extras, seeking to the bar position.
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);

                            audioCacheService.setProgress(item.url, seekTo);

                            // The label reads PLAYING only when the service has completed this
                            // same file, and STREAMING otherwise.
                            boolean completed = ((audioService != null) && Podcast24404_Episode.this.isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted());
                            if (completed) {
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            }
                            startAudioService(intent);
                        } else if (isDownloadable(item.url)) {
                            // Download-first path. Needs a non-empty URL, a status that allows
                            // downloading and writable external storage. Otherwise a toast
                            // explains, or nothing happens.
                            final String filename = item.url;
                            if ((filename != null) && (filename.length() > 0)) {
                                // download to the cache
                                if (!StorageUtils.isExternalStorageWritable()) {
                                    Toast.makeText(Podcast24404_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // The bar position is stored first, so playback after the download
                                // can start from it.
                                int seekTo = getSeekPosition();

                                audioCacheService.setProgress(item.url, seekTo);

                                // The true argument here differs from the menu downloads, which
                                // pass false. A refused request shows an error toast.
                                boolean queued = audioCacheService.download(filename, true);
                                if (!queued) {
                                    Toast.makeText(Podcast24404_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Shown when a downloadable item is requested while the cache service is not
                    // bound.
                    Toast.makeText(Podcast24404_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            } else {
                // Live streams and non-downloadable remote items are sent to the service without
                // SEEK_TO, labelled STREAMING.
                intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                setStatusText(CacheItem.CacheStatus.STREAMING);
                startAudioService(intent);
            }
        }
    }

    /**
     * The shown item's URL, used as the cache key everywhere in this class. Empty when there is no
     * playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.url;
            }
        }
        return filename;
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttonsView click at the
     * matching listener, so tapping the area toggles.
     */
    private void updatePlayControls(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The go-to-current-track item shows only when the service runs this playlist and the
     * playlist's current index differs from the shown track.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean wasVisible = goToCurrentTrackItem.isVisible();
            boolean visible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack());
            // The menu is invalidated only on a real change, which avoids redrawing it on every
            // broadcast.
            if (wasVisible != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each item's wanted visibility with its current one, and invalidates once if any
     * changed. onPrepareOptionsMenu then sets the final visibility when the menu is rebuilt.
     */
    private void updateOptionsMenu() {
        boolean invalidate = false;

        // Without a cache service or playlist, all three cache items are hidden.
        if ((audioCacheService != null) && (playlist != null)) {
            String localFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            //Must be valid item, downloadable, and uncached local file
            boolean showDownload = ((item != null) && item.isDownloadable() && !audioCacheService.hasCachedFile(localFile));

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = (showDownload && isDownloadable(localFile));
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel here counts only DOWNLOADING. The QUEUED case is picked up when
                // onPrepareOptionsMenu runs.
                boolean visible = (showDownload && isDownloading(localFile));
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = ((item != null) && item.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        // A single invalidation covers all three items.
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets controls, blink and status from the service's current state, like the STATE_CHANGED
     * handling but reading the state directly.
     */
    private void refreshPlaybackState() {
        // When the service is on another track or playlist, only the play button is shown. Status
        // and bar are left as showTrack set them.
        if ((audioService != null) && !isPlayingCurrentTrack()) {
            updatePlayControls(false);
        } else if (audioService != null) {
            // Pause shows only when the service is actually playing this track.
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheStatus status;
            // Playing: restart seek bar polling, stop blinking, and show the cache status if it
            // has one, else PLAYING.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused: the time text blinks and the label is PAUSED.
                startBlink();
                status = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Preparing: uncached downloadable items show "buffering". The early return keeps
                // that message from being overwritten by a status label.
                stopBlink();
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if ((playItem != null) && playItem.isDownloadable() && ((audioCacheService == null) ||
                            !audioCacheService.hasCachedFile(playItem.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped: the bar goes back to zero, and the cache status is shown, or nothing
                // when the fallback is STOPPED.
                resetSeekBar();
                stopBlink();
                status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            } else {
                // Other playback states leave the screen unchanged.
                return;
            }
            setStatusText(status);
        }
    }

    /**
     * Lazy lookup. Does nothing if the view is absent from the layout.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Lazy lookup for the total-time label, which is filled from either the item's duration or the
     * service's duration.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Hides the progress bar for a download that is not this file's, or one that has finished,
     * been cancelled or failed.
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
     * Without the cache service, the status line keeps its previous text.
     */
    private void updateStatusForFile(String filename) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
        }
    }

    /**
     * The value getSavedPosition returns for this file serves as the stored seek offset. A value of 0
     * or less leaves the bar where it is.
     */
    private void loadSeekPosition(String filename) {
        if (audioCacheService != null) {
            int offset = audioCacheService.getSavedPosition(filename);
            if (offset > 0) {
                if (getSeekBar() != null) {
                    // SeekBar clamps progress to its max, so the max is raised first. Example: an
                    // offset of 120000 with max 100 sets max to 120000 and progress to 120000.
                    if (getSeekBar().getMax() < offset) getSeekBar().setMax(offset);
                    getSeekBar().setProgress(offset);
                    setCurrentTime(TimeFormatter.formatTime(offset));
                }
            }
        }
    }

    /**
     * Moves the bar to zero and shows "0:00" when playback stops or another track takes over.
     */
    private void resetSeekBar() {
        //Move the seek bar and current time back to the start
        if (getSeekBar() != null) {
            // The time text resets even when there is no seek bar.
            getSeekBar().setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the bar, time texts, seek listener and play controls from the service. Without a seek
     * bar or a service, it does nothing.
     */
    private void updateSeekBar() {

        // Always looks the bar up again, because onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            // match ends up true only for the same playlist and the same track, that is, when the
            // service's lastTrackIndex equals trackIndex.
            boolean match = false;

            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                match = true;
            }

            if (match && (audioService.lastTrackIndex == trackIndex)) {
                match = true;
            } else {
                match = false;
            }

            // Live path: max and progress come from the service, and a position of zero or below
            // shows "0:00".
            if (audioService.isActive() && match) {
                //Update current time and status for current track
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // The same duration sets both the bar max above and the total-time text, with
                // "0:00" for zero or unknown.
                int duration = audioService.getDuration();
                String timeString;
                if (duration > 0) {
                    timeString = TimeFormatter.formatTime(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);

                // Starts the one-second progressUpdater loop. It stops on its own once playback is
                // no longer playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not live for this track: the bar shows the cache's saved offset, raising max so
                // the offset is not clamped, or zero when none is saved.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    //Update current time and status for current track
                    int offset = audioCacheService.getSavedPosition(item.url);
                    if (offset > 0) {
                        if (seekBar.getMax() < offset) seekBar.setMax(offset);
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.formatTime(offset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item, only the bar resets. The time text keeps
                    // whatever it showed.
                    seekBar.setProgress(0);
                }
            }

            // Installed on every call, replacing the previous listener, so it always refers to the
            // current fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. Changes made by code, such as polling and restores,
                    // would otherwise seek the service in a loop.
                    if (!fromUser) {
                        return;
                    }
                    // Nothing happens without a service, not even the time text update.
                    if (audioService != null) {
                        if (playlist != null) {
                            // The service seeks only when it is on this track. Dragging while
                            // another episode plays just stores a new start offset for this one.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.lastTrackIndex == trackIndex)) {
                                audioService.seekTo(progress);
                            }
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // The dragged position is stored as the file's progress, so a later play
                        // or restore starts there.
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

            // Pause is shown only when the service plays this exact track.
            boolean playing = audioService.isPlaying() && match;
            updatePlayControls(playing);
        }
    }

    /**
     * Starts the blink runnable to flash the current time while paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also makes the time text visible again, so stopping mid-blink never leaves it hidden. It
     * does nothing until currentTimeText has been looked up.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Reacts only to download events for the shown file's URL. Other files' downloads are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Concern for broadcasted status during downloading of current file
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Missing or empty URIs are ignored, as are URIs that differ from getCurrentFile.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String uri = getCurrentFile();
                        if (fromUri.equals(uri)) {
                            // Byte counts default to 0 when absent, which leads to the bytes-only
                            // message below.
                            long downloadedSize = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                            long totalSize = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                            // With a known total, the status reads "x of y" and both sizes go
                            // through the same toKilobytes conversion, so the ProgressBar's max
                            // and progress share one unit.
                            if (totalSize > 0) {
                                setStatusMessage(TimeFormatter.formatProgressMessage(context, downloadedSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                                int requested = TimeFormatter.toKilobytes(downloadedSize);
                                int total = TimeFormatter.toKilobytes(totalSize);
                                if (downloadProgress == null) {
                                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                                }
                                if (downloadProgress != null) {
                                    downloadProgress.setMax(total);
                                    downloadProgress.setProgress(requested);
                                    // The bar is visible while the download is below the total,
                                    // and hidden once it reaches the total.
                                    if (requested < total) {
                                        downloadProgress.setVisibility(View.VISIBLE);
                                    } else {
                                        downloadProgress.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // With an unknown total, only the downloaded amount is shown and
                                // the bar is left unchanged.
                                setStatusMessage(TimeFormatter.formatBytesMessage(context, downloadedSize, context.getString(R.string.downloading_x_bytesize)));
                            }
                            // Menus are refreshed on each progress event, so Cancel shows while
                            // the file downloads.
                            updateOptionsMenu();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled: shows the CANCELLED label, hides the bar and refreshes the menus.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String uri = getCurrentFile();
                        if (fromUri.equals(uri)) {
                            //Update UI status
                            setStatusText(CacheItem.CacheStatus.CANCELLED);
                            hideDownloadProgress();
                            updateOptionsMenu();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error: shows the broadcast's message if it is non-empty, otherwise the ERROR
                // label, then hides the bar and refreshes the menus.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String uri = getCurrentFile();
                        if (fromUri.equals(uri)) {
                            String statusMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                            if ((statusMessage != null) && (statusMessage.length() > 0)) {
                                setStatusMessage(context.getString(R.string.error_message, statusMessage));
                            } else {
                                setStatusText(CacheItem.CacheStatus.ERROR);
                            }
                            //Hide the progress bar
                            hideDownloadProgress();
                            updateOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps status and menus in line with cache events. Except for cache file loads, it acts only
     * on events for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null) {
                    // Cache file loads refresh the menus only for the shared file or this
                    // podcast's own cache file.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24404_cache.dat")) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download, or a file already in the cache, hides progress, updates the
                // menus and shows DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    hideDownloadProgress();
                    updateOptionsMenu();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                        int position = -1;
                        // If this track is playing, its live position is stored with the new
                        // status. Example: playing at 45000 calls setProgressAndStatus with 45000
                        // and DOWNLOADED. Otherwise only the status changes.
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // Deleted: shows a deleted message and a toast, then restores the normal status
                // after a delay.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    //Update UI status
                    setStatusMessage(context.getString(R.string.status_deleted));

                    //Restore after a while
                    if (handler != null) {
                        // After 4500 ms, the status comes from playback (playing or paused) when
                        // there is a service, else from the cache. The menus are refreshed so
                        // Delete disappears.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateOptionsMenu();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24404_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancelled cache work shows CANCELLED and refreshes the menus.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // A cache error shows the broadcast's message if non-empty, else the ERROR label.
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String statusMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if ((statusMessage != null) && (statusMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, statusMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This event carries the file under the FILE extra rather than FROM_URI.
                String fileUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFile()))) {
                    String statusCode = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (statusCode != null) {
                        // valueOf needs an exact CacheStatus name. An unknown name throws
                        // IllegalArgumentException.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusCode);
                        setStatusText(cacheStatus);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService's playback state, position and track changes for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Applies a state only when it is from player type 2, the shown track is the
            // playlist's current one, and the broadcast item is that same track. Anything else
            // resets this screen to not playing.
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                boolean same = false;
                if ((type == 2) && (playlist != null) && (item != null)) {
                    if ((playlist.getCurrentIndex() == trackIndex) && item.isSameTrack(playlist.getCurrentItem())) {
                        same = true;
                    }
                }

                // Another track or player is active, so the bar, controls and blink are reset for
                // this track.
                if (!same) {
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlink();
                } else {
                    // valueOf needs an exact PlaybackState name. A missing or unknown state name
                    // makes it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayControls(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        status = CacheItem.CacheStatus.PLAYING;
                        // While playing, a real cache status such as DOWNLOADED or STREAMING takes
                        // priority over the plain PLAYING label.
                        status = resolveCacheStatus(getCurrentFile(), status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing shows "buffering" for uncached downloadable items. The early
                        // return skips the status label and the go-to-track update.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(trackIndex);
                            if ((playItem) != null) {
                                if ((playItem != null) && playItem.isDownloadable() && ((audioCacheService == null) ||
                                        !audioCacheService.hasCachedFile(playItem.url))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        status = CacheItem.CacheStatus.STOPPED;
                        // Stopped shows the cache status. The STOPPED fallback is shown as a blank
                        // line by setStatusText.
                        status = resolveCacheStatus(getCurrentFile(), status);
                    } else {
                        return;
                    }
                    setStatusText(status);

                    // Only the playing state rechecks the go-to-current-track item.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the broadcast's file equals the shown file.
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (Podcast24404_Episode.this.isCurrentFile(filename)) {

                    // A missing position defaults to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);

                    //Update UI
                    if (getSeekBar() != null) {
                        // The bar, time text and cache progress all take the new position, so
                        // leaving and returning restores it.
                        getSeekBar().setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this event
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                //Concern for Change to new track in current playlist
                int index = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only while it plays this screen's
                // playlist and the index is not already shown.
                if ((index != trackIndex) && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // The ERROR label is shown only while a service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
}
