/*
 * Shows one podcast episode from a shared playlist and drives its playback, download, caching and
 * sharing through two bound services. onStart picks up the playlist and track index, binds the
 * audio and cache services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so service calls here check for null
 * between those points. The playlist, trackIndex and the two service references are the shared
 * state. Most checks compare this playlist with the audio service's playlist, and the service's
 * lastTrackIndex with trackIndex, to decide whether the shown episode is the one playing. Buttons
 * and menus call a bound service directly or send it a start intent, and service broadcasts flow
 * back into the status text, seek bar, play/pause buttons and menu visibility.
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
import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast24412_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks it up by this activity's full class name; loadTrack uses it to
     * put the podcast title into the analytics category.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, -1 when none is shown. It is saved under
     * "Track" on rotation and compared with the audio service's lastTrackIndex to tell whether
     * this episode is the one the service is playing.
     */
    private int trackIndex = -1;
    /**
     * When true the share action is forced into the toolbar with its icon, otherwise
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in every onStart by the user's preferred mode; the play
     * button and context item 15 pass it to startPlayback, while item 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created on the main thread, so the delayed status refresh posted after a cached file is
     * deleted runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set only once onServiceConnected delivers a live service reference, and cleared in onStop or
     * onServiceDisconnected.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it together with the bound flag.
     */
    private boolean audioServiceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Unlike the audio connection, this flag is set in onServiceConnected even when the binder's
     * reference has already been cleared.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flipped by the blink timer on each tick; the current time view is shown when it is true and
     * hidden when false.
     */
    private boolean statusBlinkVisible;
    // Toggles the current time text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime, so until a time has been shown
            // the timer has nothing to toggle.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Starting tint for the play and pause icons and the header texts, used until
     * applyToolbarColor replaces it with the theme's contrast color or a swatch tint.
     */
    private int toolbarTintColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;

    /**
     * Static switch shared by all instances; while false, no download entries appear in either the
     * options menu or the context menu.
     */
    private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances to answer isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Starts playback of the shown episode in the current preferred mode and records a play event;
     * it is attached to the play button and, while not playing, to the whole buttons area.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24412");
        }
    }

    /**
     * Pauses only when the shown episode is the one loaded in the service; attached to the pause
     * button and, while playing, to the buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons area between them
     * without creating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this activity's playlist with the audio service's playlist once the bind
     * completes, then refreshes the seek bar, menu and blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference that can already be cleared; in
            // that case the method returns and the activity stays unbound.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks simply takes this activity's playlist, tagged
                // with player type 2 so broadcasts of that type are accepted by
                // AudioServiceReceiver.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // When both describe the same playlist, the service's instance is adopted so
                    // its current index and playback state are read directly; a different playlist
                    // replaces the service's only when it is not preparing, playing or paused, so
                    // active playback elsewhere is never cut off.
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                            servicePlaylist.playbackState != PlaybackState.Playing &&
                            servicePlaylist.playbackState != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so the go-to-current-track and download items reflect
                // the playlist just reconciled.
                supportInvalidateOptionsMenu();

                // A paused service on this same track should show a steady time, so the blinking
                // started elsewhere is stopped.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem itemW = playlist.getCurrentItem();
                    if (itemW != null && itemW.isSameTrack(audioService.getCurrentItem()))
                        stopStatusBlinking();
                }
            }
            else {
                // With no playlist of its own, the activity adopts the service's playlist only
                // when it was set with player type 2 and its recorded activity class name equals
                // this class or contains its recorded suffix, then shows that playlist's current
                // track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className2 = Podcast24412_Episode.this.getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) ||
                            className2.contains(servicePlaylist.activityClassSuffix))  {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service binds, it selects the cache files for this podcast and refreshes
     * status, saved position and the download menu for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Called in this order here and again in onStart when already bound; the two file
                // names are the same ones the LOADED branch of AudioCacheServiceReceiver matches.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24412_cache.dat");

                if (playlist != null) {
                    AudioItem itemW = playlist.getItem(trackIndex);
                    if (itemW != null) {
                        updateStatusFromCache(itemW.url);

                        // The saved position is restored only when the audio service is not
                        // already playing this exact track, because then the live position from
                        // updateSeekBar and progressUpdater must win.
                        boolean playingRef = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
                        if (!playingRef)
                            restoreProgressFromCache(itemW.url);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Self-rescheduling tick that copies the service's position into the seek bar and time text
     * once a second; it re-posts itself only while playing, so pausing ends the loop and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Position is shown only when the service is on this playlist and this track,
                // otherwise the tick leaves the bar alone but still keeps rescheduling while the
                // service plays.
                boolean playingRef = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
                if (playingRef) {
                    int time = audioService.getCurrentPosition();
                    // A position of 0 or below is shown as "0:00" with an empty bar, for example
                    // before the player has reported any time.
                    if (time > 0) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.formatTime(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24412_activity_title);
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
			return false;
	}

	@Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
/*
 * This is a detail type activity.
 */
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key, using this activity as context.
		return reachabilityChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * The activity is finished explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones, so the intent built for this track and index is the one fired when
                        // the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24412.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent carrying the URL, the autoplay flag and the pending
                        // intent starts the service, which must read those same extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileUrl(), false, true, autoplayIntent);
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24412");
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(intent);
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24412");
                        return true;
                    }
                }

                return true;
            case 12:
                // Plain download without autoplay, by direct call when bound or by a DOWNLOAD
                // intent with AUTOPLAY false when not.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUrl(), false);
                else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case 13:
                // Cancelling needs the bound service; with no binding the item does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());

                return true;
            case 14:
                // Streams regardless of the preferred mode, unlike item 15 which uses playMode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24412");
                return true;
            case 15:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast24412");
                return true;
            case 16:
                // Pauses only if the service holds this playlist and this track.
                if (isCurrentTrackPlaying())
                    pausePlayback();

                return true;
            case 17:
                // The stop goes to the service as a STOP intent, and only when the service holds
                // this playlist, whichever track is current.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            case 18:
                // Rewinds the service's current track, clears that track's saved progress in the
                // cache, and resets the on-screen bar only when the shown episode is the playing
                // one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem itemW = playlist.getCurrentItem();
                        if (itemW != null)
                            audioCacheService.setProgress(itemW.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case 19:
                // Deletes the cached copy directly or through a DELETE intent; the result comes
                // back as a DELETED broadcast handled by AudioCacheServiceReceiver.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                else {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    this.startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24412_activity_title);

        // The episode controls are inflated into the stub; setting NO_ID keeps the inflated
        // layout's own id instead of the stub's, and the stub is hidden if nothing was inflated.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // The play and pause buttons and the buttons area all open the same context menu on
            // long press.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up once per instance by this activity's full class name.
        if (podcastId == -1)
        /**
         *	Find the identifier value for this podcast.
         */
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24412");

        // The restored track index is kept so onStart reloads that episode instead of the one
        // named in the launching intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // The manager's current playlist replaces this one before the intent's TRACK_INDEX
                // is shown; an index of -1 makes loadTrack return without changes.
                playlist = Podcast24412_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no tint was supplied, so the tint is derived from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist the menu has only its header title.
        if (audioCacheService != null && playlist != null) {
            AudioItem itemW = playlist.getItem(trackIndex);
            // Download actions apply to downloadable episodes that are not yet cached; cached or
            // non-downloadable episodes go to the play branches below.
            if (itemW != null && itemW.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileUrl())) {
                if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

                // Streaming is offered only when the cache reports none of streaming, downloading,
                // downloaded, playing or paused for this URL.
                boolean streamable = false;
                if (audioCacheService != null) {
                    String localUrl = getCurrentFileUrl();
                    CacheStatus cacheState = audioCacheService.getStatus(localUrl);
                    streamable = cacheState != CacheStatus.STREAMING &&
                            cacheState != CacheStatus.DOWNLOADING &&
                            cacheState != CacheStatus.DOWNLOADED &&
                            cacheState != CacheStatus.PLAYING &&
                            cacheState != CacheStatus.PAUSED;
                }
                if (streamable)
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

                // isCurrentTrackPlaying is checked first, so audioService is only dereferenced
                // when it is known to be non-null.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind appears whenever the bar shows some progress, including a position restored
            // from the cache.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered for any cached copy of the shown episode's URL.
            if (audioCacheService.hasCachedFile(getCurrentFileUrl()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

		// The base class receives the inflater as well and finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        stopStatusBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist localPlaylist = Podcast24412_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null) {
                playlist = localPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUrl(), false);
                else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Jumps to the playlist's current index, or shows a toast when no track is current
            // (-1) or no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;
            case R.id.preferences:
                Intent intentP = new Intent(this, PodcastPreferences.class);
                startActivity(intentP);
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem itemW = playlist.getCurrentItem();
                        if (itemW != null)
                            audioCacheService.setProgress(itemW.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            // Shares a text line built from the episode's title, details and URL, wrapped in the
            // listening_to string; without a playlist the activity title is shared instead.
            case R.id.share:
                String content = "";
                String shareTitle = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem itemW = playlist.getItem(trackIndex);
                    if (itemW != null) {
                        String trackTitle = itemW.title;
                        String trackArtist = itemW.artist;
                        String trackAlbum = itemW.album;
                        String trackDate = itemW.publishedDate;

                        boolean haveTrackArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean haveTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean haveTrackDate = trackDate != null && trackDate.length() > 0;

                        // The details are appended in parentheses in the order artist, album,
                        // date, comma-separated. For example title "Ep 5", artist "Ann" and album
                        // "News" give "Ep 5 (Ann, News)". A date that DateParser cannot parse is
                        // left out, so a date-only episode with an unparsable date ends up as "Ep
                        // 5 ()".
                        if (haveTrackArtist || haveTrackAlbum || haveTrackDate) {
                            String dateText;

                            trackTitle += " (";
                            if (haveTrackArtist) {
                                trackTitle += trackArtist;
                                if (haveTrackAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (haveTrackDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        // Date shown as a date only, with month and weekday
                                        // abbreviated, in the device locale.
                                        dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackTitle += ", " + dateText;
                                    }
                                }
                            }
                            else if (haveTrackAlbum) {
                                trackTitle += trackAlbum;
                                if (haveTrackDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackTitle += ", " + dateText;
                                    }
                                }
                            }
                            else if (haveTrackDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    trackTitle += dateText;
                                }
                            }

                            trackTitle += ")";
                        }

                        // The URL follows the title after a single space, so the shared text
                        // always ends with the episode link.
                        content = trackTitle + " ";
                        content += itemW.url;
                    }
                    // With a playlist present the shared title becomes this content, which stays
                    // empty if trackIndex does not name an item.
                    shareTitle = content;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playing && index != -1 && index != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // Download items need downloads enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String localUrl = getCurrentFileUrl();
            AudioItem itemW = playlist.getItem(trackIndex);
            boolean downloadable = itemW != null && itemW.isDownloadable() && !audioCacheService.hasCachedFile(localUrl);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(localUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(localUrl));
            // Delete is visible for a downloadable episode that already has a cached file,
            // independent of the not-yet-cached test used for the other two items.
            if (deleteItem != null)
                deleteItem.setVisible(itemW != null && itemW.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFileUrl()));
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

        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // The manager's current playlist is only taken when the activity has none, so a
            // playlist adopted from the service survives a stop and start.
            playlist = Podcast24412_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;
            // A track already shown wins over the intent's TRACK_INDEX, so returning to the
            // activity keeps the episode the user was on.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The start action and player type 2 go with the bind intent, but the service is only
        // bound here, not started.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; the important flag raises its priority while bound.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24412_cache.dat");
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it to null so the next onStart registers a fresh one.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Looks up the seek bar again, because onStop cleared the cached view reference.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to save before the binding is dropped; the static call receives
        // the service reference, which may be null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);

            LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shows exactly one of the play and pause buttons and points taps on the buttons area at the
     * matching action, so tapping anywhere there toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) {
            playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the URL as paused in the cache before sending PAUSE to the service, and does nothing
     * if the service is on another playlist or track.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
            if (playing) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
                Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
        }
    }

    /**
     * A tint of -1 means derive it from the toolbar theme's color via a contrast color; a theme id
     * of 0 leaves the previous tint in place. The tint is then applied to both icons and the five
     * header texts.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor != -1)
            toolbarTintColor = tintColor;
        else {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTintColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, toolbarThemeId));
            }
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarTintColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(toolbarTintColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(toolbarTintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(toolbarTintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(toolbarTintColor);
    }

    /**
     * Returns the seek bar, looking it up only when the cached reference is null, for example
     * after onStop.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for the URL and falls back to the given default when there is
     * none or the cache is unbound. For example, during playback an uncached stream with status
     * NONE shows PLAYING, while a DOWNLOADING file keeps its download label.
     */
    private CacheStatus getCacheStateOrDefault(String uri, CacheStatus defaultValue) {
        CacheStatus cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        if (cacheState != CacheStatus.NONE)
            return cacheState;
        return defaultValue;
    }

    /**
     * Starts the shown episode. Live streams and local files or assets play directly; cached files
     * play from the cache; otherwise STREAM mode streams and other modes download first. The seek
     * bar position becomes both the start position and the saved progress.
     */
    private void startPlayback(PlayerType playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service is handed this playlist and player type 2 before the PLAY intent so the
            // TRACK_INDEX extra refers to the right list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem itemW = playlist.getItem(trackIndex);
            if (itemW != null) {
                if (itemW.isLiveStream() || itemW.isLocalFile() || itemW.isLocalAsset()) {
                    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    int startPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", startPosition);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(itemW.url, startPosition);
                    updateStatusText(CacheStatus.PLAYING);

                    startAndBindAudioService(intent);
                    return;
                }
                else if (itemW.isLiveStream() || !itemW.isDownloadable()) {
                }
                else {
                    // Play from the cache, stream, or download depending on cache state and play mode
                    if (audioCacheService != null) {
                        // A cached file still plays through a PLAY intent; the status shows
                        // STREAMING only when the service already has this file prepared,
                        // otherwise PLAYING.
                        if (audioCacheService.hasCachedFile(itemW.url)) {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int startPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", startPosition);

                            audioCacheService.setProgress(itemW.url, startPosition);
                            // audioService.getCurrentItem() is dereferenced here, so the service
                            // must have a current item whenever it is bound.
                            CacheStatus cacheStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPrepared()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            updateStatusText(cacheStatus);

                            startAndBindAudioService(intent);
                            return;
                        }
                        else if (playMode == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int startPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", startPosition);

                            audioCacheService.setProgress(itemW.url, startPosition);
                            CacheStatus cacheStatus;
                            // A stream of a file whose previous playback completed is labelled
                            // PLAYING; any other stream is labelled STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted())
                                cacheStatus = CacheStatus.PLAYING;
                            else
                                cacheStatus = CacheStatus.STREAMING;
                            updateStatusText(cacheStatus);

                            startAndBindAudioService(intent);
                            return;
                        }
                        else if (isDownloadable(itemW.url)) {
                            // Download file
                            String url = itemW.url;
                            if (url == null || url.length() <= 0) {
                            }
                            else if (StorageUtils.isExternalStorageWritable()) {
                                // The current bar position is saved before download(url, true) so
                                // playback that follows the download can resume from it.
                                int startPosition = getSeekPosition();
                                audioCacheService.setProgress(itemW.url, startPosition);
                                boolean result = audioCacheService.download(url, true);
                                if (!result) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();

                            return;
                        }
                    }
                    else {
                        // Playback that depends on the cache cannot start without the bound cache
                        // service, so the user gets a toast instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Starts the audio service with the given intent and binds it if not yet bound; when already
     * bound the seek bar is refreshed at once, since no connection callback will follow.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Context menus are rebuilt on every long press, so items are added only when their id is not
     * already present.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) != null)
            return;
        menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void updateStatusText(CacheStatus cacheState) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheState == CacheStatus.STOPPED || cacheState == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Values are kilobytes from FileDownloaderReceiver; the bar hides once the value reaches the
     * total. For example 512 of 2048 shows the bar, 2048 of 2048 hides it.
     */
    private void setDownloadProgress(int value, int total) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility(value < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state from the service onto the buttons, blink timer, progress and status
     * text. Playing and Stopped keep any cache status other than NONE, while Paused always shows
     * PAUSED.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            // The seek bar refresh also starts progressUpdater, so the bar advances while playing.
            updateSeekBar();
            startStatusBlinking();

            CacheStatus cacheState = getCacheStateOrDefault(getCurrentFileUrl(), CacheStatus.PLAYING);
            updateStatusText(cacheState);
        }
        else if (state == PlaybackState.Paused) {
            stopStatusBlinking();

            CacheStatus cacheState = CacheStatus.PAUSED;
            updateStatusText(cacheState);
        }
        else if (state == PlaybackState.Stopped) {
            // A stopped track shows an empty bar and "0:00", and the time keeps blinking.
            resetProgress();
            startStatusBlinking();

            CacheStatus cacheState = getCacheStateOrDefault(getCurrentFileUrl(), CacheStatus.STOPPED);
            updateStatusText(cacheState);
        }
        else if (state == PlaybackState.Preparing) {
            startStatusBlinking();

            // "Buffering" is shown only for downloadable episodes that are not in the cache; local
            // and cached items show no message while preparing.
            if (playlist != null) {
                AudioItem itemW = playlist.getItem(trackIndex);
                if (itemW != null && itemW.isDownloadable()) {
                    boolean inCache = audioCacheService != null && audioCacheService.hasCachedFile(itemW.url);
                    if (!inCache) setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Used when playback stops or another track plays; it resets only the view, not the cached
     * progress.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores a status for the URL; when the service is on this track, the live position is stored
     * with it so both change together.
     */
    private void setCacheStatus(String uri, CacheStatus cacheState) {
        if (uri != null && audioCacheService != null && playlist != null) {
            int progress = isCurrentTrackPlaying() ?  audioService.getCurrentPosition() : -1;
            if (progress != -1)
                audioCacheService.setProgressAndStatus(uri, progress, cacheState);
            else
                audioCacheService.setStatus(uri, cacheState);
        }
    }

    /**
     * Leaves the time view visible after stopping, so a stop during the hidden half of a blink
     * does not leave it hidden.
     */
    private void stopStatusBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
        if (timeCurrentText != null)
            timeCurrentText.setVisibility(View.VISIBLE);
    }

    /**
     * Blinking starts only after the time view has been looked up by setCurrentTime.
     */
    private void startStatusBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the seek bar from the service when it is on this track and active; otherwise it
     * shows the cache's saved position. It also installs the drag listener and syncs the buttons.
     */
    private void updateSeekBar() {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
			if (audioService.isActive() && playing) {
				// Max and progress share the units returned by getDuration and getCurrentPosition,
				// which TimeFormatter.formatTime formats.
				seekBar.setMax(audioService.getDuration());

				int time = audioService.getCurrentPosition();
				if (time > 0) {
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.formatTime(time));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				// Kicks off the once-per-second updater; paused playback shows a static position.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem itemW = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && itemW != null) {
					// A saved position longer than the current max stretches the bar first; for
					// example a max of 0 and a saved 95000 give a max of 95000, so the thumb is
					// not clamped.
					int savedPosition = audioCacheService.getSavedPosition(itemW.url);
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
				else
					seekBar.setProgress(0);
			}

			// Dragging seeks the service only when it plays this track, but always updates the
			// time text and the cache's saved progress, so a later play starts where the thumb was
			// left.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
						if (playing)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			// Pause is shown only when the service is playing this very track.
			boolean isPlaying = audioService.isPlaying() && playing;
			updatePlayPauseButtons(isPlaying);
		}
	}

    /**
     * Shows go-to-current-track when the service plays this playlist but the playlist's current
     * index is not the shown episode; the menu is invalidated only on an actual change.
     */
    private void updateGotoTrackMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean updatedVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != updatedVisible) {
                gotoCurrentTrackItem.setVisible(updatedVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service holds this playlist and its last track index is the shown episode,
     * whether playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
    }

    /**
     * Compares with the playlist's own current index, without consulting the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty URLs never match, so broadcasts without a file are ignored even when no track
     * is shown and getCurrentFileUrl returns "".
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Incremental version of the menu logic in onPrepareOptionsMenu, called from service callbacks
     * and broadcasts; it invalidates the menu only when a visibility really changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        else {
            String localUrl = getCurrentFileUrl();
            AudioItem itemW = playlist.getItem(trackIndex);
            boolean isDownloadable = itemW != null && itemW.isDownloadable() && !audioCacheService.hasCachedFile(localUrl);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean updatedVisible = isDownloadable && isDownloadable(localUrl);
                if (visible != updatedVisible) {
                    downloadItem.setVisible(updatedVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike the menus, cancel is shown only while actually downloading, not while
                // queued.
                boolean updatedVisible = isDownloadable && isDownloading(localUrl);
                if (visible != updatedVisible) {
                    cancelDownloadItem.setVisible(updatedVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete requires both not cached and cached for the same URL, so this check never
                // makes it visible; it can only hide it.
                boolean updatedVisible = isDownloadable && audioCacheService.hasCachedFile(getCurrentFileUrl());
                if (visible != updatedVisible) {
                    deleteItem.setVisible(updatedVisible);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * A URL counts as downloadable unless the cache reports it queued, downloading, downloaded or
     * playing; with no bound cache nothing is downloadable.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * The bar's progress is the start position for playback, 0 when the seek bar is not in the
     * layout.
     */
    private int getSeekPosition() {
	    if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void setTotalTime(String text) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

	/**
	 * Same mapping as onPlaybackStateChanged, but reads the state from the bound service instead
	 * of a broadcast; loadTrack calls it so a newly shown track matches the service at once.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startStatusBlinking();

				CacheStatus cacheState = getCacheStateOrDefault(getCurrentFileUrl(), CacheStatus.PLAYING);
				updateStatusText(cacheState);
			}
			else if (state == PlaybackState.Paused) {
				stopStatusBlinking();

				CacheStatus cacheState = CacheStatus.PAUSED;
				updateStatusText(cacheState);
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				startStatusBlinking();

				CacheStatus cacheState = getCacheStateOrDefault(getCurrentFileUrl(), CacheStatus.STOPPED);
				updateStatusText(cacheState);
			}
			else if (state == PlaybackState.Preparing) {
				startStatusBlinking();

				if (playlist != null) {
					AudioItem itemW = playlist.getItem(trackIndex);
					if (itemW != null && itemW.isDownloadable()) {
						boolean inCache = audioCacheService != null && audioCacheService.hasCachedFile(itemW.url);
						if (!inCache) setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns "" when no playlist is loaded or trackIndex names no item; callers compare against
     * it, and a blank URL never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem itemW = playlist.getItem(trackIndex);
            if (itemW != null) {
                return itemW.url;
            }
        }
        return "";
    }

    /**
     * Shows the item at index: texts, relative date, position, status, saved progress and
     * duration. It then updates the menus, syncs with the service and records an analytics event.
     * An invalid index leaves everything unchanged.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem itemW = playlist.getItem(index);
        if (itemW == null)
            return;

        // trackIndex is set before the helpers below run, because they all read the URL through
        // getCurrentFileUrl.
        this.trackIndex = index;

        String title = itemW.title;
        String description = itemW.description;

        String trackDate = itemW.publishedDate;

        String dateText = "";
        // A parsable date becomes relative text with one-minute resolution; an unparsable one is
        // shown as the raw string, and an empty one hides the date view.
        if (trackDate != null && trackDate.length() > 0) {
            Date date = DateParser.parse(trackDate);

            Date now = new Date();
            if (date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = trackDate;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        // Show the track position only when it is known
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The x_of_y string takes a 1-based position and the playlist size, so index 0 of 12 shows
        // as 1 and 12.
        String trackTextString = trackIndex != -1 && playlist != null ? getString(R.string.x_of_y, trackIndex + 1, playlist.size()) : null;
        if (trackIndex == -1 || playlist == null) {
            if (trackText != null) trackText.setVisibility(View.GONE);
        }
        else {
            if (trackText != null) {
                trackText.setText(trackTextString);
                trackText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText == null || dateText.length() <= 0) {
            if (dateTextView != null) dateTextView.setVisibility(View.GONE);
        }
        else {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        // A missing description shows the no_description string instead of an empty view.
        if (descriptionText != null)
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if ("".length() <= 0) {
            if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }
        else {
            if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText("");
                artistTextView.setVisibility(View.VISIBLE);
            }
        }

        // The status is taken from the cache before the saved position is restored, and the
        // download bar stays visible only while the URL is downloading.
        updateStatusFromCache(itemW.url);

        CacheStatus status = getCacheState(itemW.url);
        if (status != CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        restoreProgressFromCache(itemW.url);

        // A positive duration sets the total time and the bar's max to duration times 1000, so 90
        // gives a max of 90000.
        if (itemW.duration > 0) {
            String text = TimeFormatter.formatDuration(itemW.duration);
            setTotalTime(text);

            if (getSeekBar() != null) {
                seekBar.setMax(itemW.duration * 1000);
            }
        }

        updateGotoTrackMenu();

        updateDownloadMenuItems();
        // Service state is applied last so it overrides the cached status text and saved position
        // when this track is the one playing.
        syncWithService();

        getActivityTitleForAnalytics();
        // The category combines "Podcast" with the title looked up by podcastId, and the label is
        // the episode title.
        Analytics.trackEvent("Podcast" + " (" + AppUtils.getPodcastTitle(this, podcastId) + ")" , "Show Track", title);
    }

    private CacheStatus getCacheState(String fileUrl) {
        return audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheStatus.NONE;
    }

    /**
     * Moves the bar to the cache's saved position when it is positive, stretching the max first if
     * needed; a position of 0 leaves the bar as it was.
     */
    private void restoreProgressFromCache(String fileUrl) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getSavedPosition(fileUrl);
            if (savedPosition > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the cache's status label for the URL; with no bound cache the status line is left as
     * is.
     */
    private void updateStatusFromCache(String fileUrl) {
        if (audioCacheService != null) {
            CacheStatus cacheState = audioCacheService.getStatus(fileUrl);
            updateStatusText(cacheState);
        }
    }

    /**
     * Receives the audio service's local broadcasts for state, position, track changes and errors,
     * and keeps this screen in step with them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem currentW = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // A state change applies only to player type 2 broadcasts for this playlist's
                // current track; anything else means another track or player is active, so this
                // screen shows an idle, blinking zero state.
                if (playerType == 2 && playlist != null && currentW != null && playlist.getCurrentIndex() == trackIndex && currentW.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // valueOf throws IllegalArgumentException on any other text.
                    onPlaybackStateChanged(PlaybackState.valueOf(stateName));
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackMenu();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startStatusBlinking();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions apply only to the shown episode's URL and are also written to the
                // cache, so the saved position follows playback.
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, position);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only while it plays this playlist; a
                // missing index of -1 leaves the view unchanged via loadTrack's check.
                int updatedTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                if (updatedTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(updatedTrackIndex);
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                if (audioService != null)
                    updateStatusText(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Receives download progress, cancellation and error broadcasts and applies those for the
     * shown episode's URL to the status line, progress bar and menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                    // With a known total the message shows both sizes and the bar gets kilobyte
                    // values, for example 524288 of 2097152 bytes giving 512 of 2048; with no
                    // total only the byte count appears and the bar is left untouched.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgressMessage(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        setDownloadProgress(TimeFormatter.toKilobytes(progress), TimeFormatter.toKilobytes(total));
                    }
                    else {
                        String status = TimeFormatter.formatBytesMessage(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label is used.
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        updateStatusText(CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and keeps the status line, download bar and menus in step
     * for the shown episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Matches the two cache file names selected in the cache service connection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24412_cache.dat")))
                    updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                    updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);
                    // Both the label and the cache record are set to DOWNLOADED; when this track
                    // is playing, the live position is stored too.
                    setCacheStatus(fileUrl, CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // The deleted notice stays for 4500 ms before the runnable replaces it with
                    // the current playing, paused or cached status and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                                else if (audioCacheService != null)
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as context, since the receiver's context may
                    // differ.
                    Toast.makeText(Podcast24412_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    updateStatusText(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        updateStatusText(CacheStatus.ERROR);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String cacheState = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                    if (cacheState != null) {
                        // The STATUS extra must be an exact CacheStatus constant name, since
                        // valueOf throws on any other text.
                        CacheStatus status = CacheStatus.valueOf(cacheState);
                        updateStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
