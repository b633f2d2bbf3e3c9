/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions. It also registers three
 * local broadcast receivers there, and onStop undoes all of this. Broadcasts from the player, the
 * file downloader and the cache are matched against the URL of the shown track (getCurrentFile)
 * and drive the seek bar, status text, play/pause buttons and menu items. Most actions call the
 * bound service directly when it is connected, and otherwise start the service with an action
 * intent.
 */
package com.mivorio.dev625086.app648218;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast24417_Episode extends MivorioActivity {
    /**
     * Static, so one value is shared by every instance of this screen. When it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu
     * leaves out both download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it from the podcast class name. showTrack passes it to
     * AppUtils.getPodcastTitle to build the analytics category.
     */
    int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown yet. showTrack sets
	 * it, and onCreate restores it from the "Track" key of saved state. It is compared against the
	 * audio service's lastTrackIndex to decide whether the service is on this episode.
	 */
	private int trackIndex = -1;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView statusTextView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * True from the moment bindService is requested for the player until onStop. It stops onStart
     * or startAndBindService from binding a second time while the connection callback is still
     * pending; serviceBound becomes true only in onServiceConnected.
     */
    private boolean serviceBinding;
    /**
     * Same role as serviceBinding, but for the cache service binding made in onStart. cacheBound
     * is set in cacheConnection.onServiceConnected, and both flags are cleared in onStop so the
     * next start binds again.
     */
    private boolean cacheBindRequested;
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Last non-white primary swatch colour, which is painted behind the controls and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Starts as STREAM, and each onStart replaces it with the preference from PodcastPreferences.
     * The play button and the context Play entry pass it to startPlayback, where it decides
     * whether an uncached downloadable episode is streamed or downloaded first.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. It is used to
     * restore the status text some time after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play/pause icons and the time, status, track and date texts. It keeps this
     * starting value until applyToolbarColor picks a colour.
     */
    private int currentColor = (int) 0xdfffffff;
    /**
     * Both listeners are kept as fields so setControlsPlaying can swap these same instances onto
     * the buttons container as the state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible;

    @Override
    protected void setContentView() {
        // The layout contains the music_controls stub that onCreate inflates with the episode
        // controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts playback of the shown track in the current playbackMode and then records a Play
     * analytics event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24417");
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looks up the seek bar lazily and caches it. onStop clears the cache, so after a restart the
     * view is found again, and setupSeekBar also reassigns it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Gives priority to the cache's own status for the file and falls back to currentState only
     * when the cache reports NONE or is not bound. For example, a downloaded file that starts
     * playing keeps showing DOWNLOADED instead of PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus currentState) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return currentState;
    }

    /**
     * A white colour is taken to mean "use the theme". It is replaced by the colour of the
     * toolbar_theme attribute when that attribute resolves to a non-zero theme. If it does not
     * resolve, currentColor keeps its previous value. Any other colour is used as given. The
     * result tints both playback icons and colours the five time, status, track and date texts;
     * missing views are skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.resolveThemeColor(this, toolbarTheme);
                currentColor = color;
            }
        } else {
            currentColor = color;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(currentColor);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(currentColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(currentColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(currentColor);
        }
    }

    /**
     * Calls startService first so the player keeps running independently of this activity's
     * binding. It binds only if not yet bound; when already bound, the connection callback will
     * not fire again, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one. It takes the manager's
     * current playlist only when one exists, and switches the display only when the intent carries
     * a TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist temp = Podcast24417_PlaylistManager.getCurrentPlaylist();
            if (temp != null) {
                playlist = temp;
            }
			int episodeIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (episodeIndex != -1) {
				showTrack(episodeIndex);
			}
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Ids 11 to 19 are the entries added by onCreateContextMenu. Cases that start playback (11
     * when the item exists, 14 and 15) break out of the switch to record a Play analytics event.
     * The other cases return true at once, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType playType;
        switch (item.getItemId()) {
            // Download and play: a PendingIntent built by Podcast24417 is handed to the cache
            // service so it can start playback when the download ends. It goes to the bound
            // service when connected, or otherwise in a DOWNLOAD intent with the AUTOPLAY extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code for each request; PendingIntents that differ only
                        // in their extras are otherwise treated as the same one by the platform.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24417.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Download only: the same two routes as case 11, but with autoplay false and no
            // PendingIntent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel has no intent fallback and does nothing unless the cache service is bound.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM whatever the preference, while case 15 plays in the preferred
            // playbackMode.
            case 14:
                playType = PlayerType.STREAM;
                startPlayback(playType);
                break;
            case 15:
                playType = playbackMode;
                startPlayback(playType);
                break;
            case 16:
                // Pause only applies when the service is on the shown track; pausePlayback checks
                // this again.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // STOP is sent whenever the service holds this playlist, even if it is playing a
                // different track of it.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and saves 0 for the service's current item, which
                // may differ from the shown track. The seek bar and time text are reset only when
                // the shown track is the one the service is on.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                // Delete goes through the bound cache service or, without a binding, through a
                // DELETE intent carrying the URL.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24417");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24417_activity_title);
        // Inflates the episode controls into the music_controls stub. With NO_ID the inflated root
        // keeps the id from its own layout. The stub is hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons container opens the
            // episode context menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24417");
        }
        if (savedInstanceState != null) {
            // Only the index is restored here; onStart fetches the playlist and calls showTrack
            // with this index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        // Falls back to the launching intent's TRACK_INDEX when no saved index exists; showTrack
        // ignores an index with no item, such as -1.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast24417_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme tint at once; onToolbarSwatchReady applies the swatch text colour
        // later.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download entries need downloads enabled and a cache status that still allows a
            // download, and cancel needs QUEUED or DOWNLOADING. For example, a status of
            // DOWNLOADING shows cancel but neither download entry.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile())) {
                if (downloadEnabled && isDownloadAvailable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = getCacheState(getCurrentFile());
                boolean isAvailableForStreaming = true;
                // Stream is offered only when the cache reports none of these five statuses. NONE,
                // QUEUED, CANCELLED or ERROR still allow it.
                if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED) {
                    isAvailableForStreaming = false;
                }
                if (isAvailableForStreaming) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the condition short-circuits
                // before audioService is used and Play is always offered.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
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
            }
            // Rewind only makes sense once the seek bar has moved past 0.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            if (audioCacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already present, so the superclass or a second branch cannot add the same entry
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        MenuItem addItem = menu.findItem(itemId);
        if (addItem == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            // If the Share option is supposed to be visible...
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // ... otherwise, remove the Share option.
            menu.removeItem(R.id.share);
        }
        // Hands the inflated menu to the superclass's three-argument variant, passing true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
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
            case R.id.goto_current_track:
                // The message starts as "no playlist" and becomes "no current track" once a
                // playlist exists but its current index is -1. Only a valid current index jumps to
                // that track without a toast.
                int errorResId = R.string.error_no_playlist;

                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    errorResId = R.string.no_current_track;
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                }
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // Same steps as context entry 18.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds text such as "Title (Artist, Album, date) url", with each bracket part
                // present only when its field is non-empty. Without an artist it becomes "Title
                // (Album, date) url", and with only a date "Title (date) url". A date that
                // DateParser cannot parse is left out.
                String shareText = "";
                String intentText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDate = audioItem.publishedDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPublishDate = publishDate != null && publishDate.length() > 0;
                        if (hasArtist || hasAlbum || hasPublishDate) {
                            // TODO Localization.
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasPublishDate) {
                                    Date pubDate = DateParser.parse(publishDate);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    trackTitle += album;
                                    if (hasPublishDate) {
                                        Date pubDate = DateParser.parse(publishDate);
                                        if (pubDate != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // The date-only case needs its own block because both branches above
                            // handle the date only after an artist or album, and here no leading
                            // comma is added.
                            if (!hasArtist && !hasAlbum && hasPublishDate) {
                                Date pubDate = DateParser.parse(publishDate);
                                if (pubDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        // The episode URL always follows the title so the shared text points at
                        // the audio.
                        trackTitle += audioItem.url;

                        shareText = trackTitle;
                    }
                    intentText = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Wraps the text in the listening_to string. When no playlist exists, the activity
                // title is shared instead of episode details.
                intentText = getString(R.string.listening_to, intentText);
                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(intent);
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
        // Go to current track is shown only when the service holds this playlist, that playlist
        // has a current index, and the index differs from the shown one. For example, the service
        // on track 3 while track 5 is shown makes it visible.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean goToVisible =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible(goToVisible && currentTrackIndex != -1 &&
                        (currentTrackIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Download items are only shown when downloads are enabled and both the cache service and
        // the playlist are available; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = null;
            boolean hasDownloadableItem = false;

            audioItem = playlist.getItem(trackIndex);
            // An episode counts as downloadable here only if the item allows downloads and is not
            // already cached. Delete uses the opposite cache condition.
            hasDownloadableItem = audioItem != null && (audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFile));

            if (downloadItem != null) {
                downloadItem.setVisible(hasDownloadableItem && isDownloadAvailable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasDownloadableItem && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile()));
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the shown index under "Track", which onCreate reads back after a restart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps an existing playlist and only asks the manager when none is held yet. A known
        // trackIndex wins over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast24417_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Re-read on every start so a change made in the preferences screen applies when the user
        // returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds without starting, using the START action and player type 2. The service is only
        // started later by startAndBindService when playback begins.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, it switches back to the shared cache file and merges this podcast's file, as the
        // connection callback does on first bind.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24417_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start/stop pair registers exactly once.
        if (audioReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter =
                    new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // If the player is not connected yet, this returns early; audioConnection calls
        // setupSeekBar again once the service arrives.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the cache service to save while the reference is still set; it is nulled below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Unbinding resets both flags so the next onStart binds again, and clearing the references
        // makes every later service check fall back to the intent or no-service paths.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        // Clears cached views so progressUpdater stops rescheduling itself and the next lookups go
        // through findViewById again.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // Close the activity.
        finish();
        // Relay event to superclass.
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A white primary colour is ignored and leaves the previous background. Otherwise it
        // colours the music_controls and episode_header containers when they are LinearLayouts
        // found by id.
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout controlsStub = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setBackgroundColor(toolbarColor);
            }
            controlsStub = (LinearLayout)findViewById(R.id.episode_header);
            if (controlsStub != null) {
                controlsStub.setBackgroundColor(toolbarColor);
            }
        }
        // Text colour goes through applyToolbarColor, where white again resolves to the theme
        // colour.
        applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24417_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reacts to player broadcasts. State changes drive the controls and status, position updates
     * move the seek bar and are saved to the cache, track changes follow the service through this
     * playlist, and errors set the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int serviceType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
                // A broadcast about another player type, another playlist position or another
                // track resets progress, shows the play button and stops blinking, so the screen
                // never shows another episode's playback state.
                if (serviceType != 2 || playlist == null || audioItem == null || (playlist.getCurrentIndex() != trackIndex) || !audioItem.isSameTrack(playlist.getCurrentItem())) {
                    resetProgress();
                    setControlsPlaying(false);
                    stopBlink();
                    return;
                }
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // Enum.valueOf throws otherwise. Reaching Playing also re-evaluates the
                // go-to-track item.
                onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                // Positions for other files are ignored. For this file the position moves the seek
                // bar, updates the time text and becomes the saved position in the cache.
                if (isCurrentFile(filePath)) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, position);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service holds this playlist
                // and the index actually changed.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    
    /**
     * Shows the progress of the file downloader for this episode's URL only. Cancel and error hide
     * the progress bar, and every handled event refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only show progress for the file of this episode.
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0);
                        // With a known total, both the message and the bar are shown, and the bar
                        // uses kilobyte values from TimeFormatter so byte counts fit its int
                        // range. With a total of 0 only the byte count is shown.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgressMessage(context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(TimeFormatter.toKilobytes(progressBytes), TimeFormatter.toKilobytes(totalBytes));
                        } else {
                            setStatusText(TimeFormatter.formatBytesMessage(context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        // A non-empty error message from the extra is shown in full; otherwise the
                        // generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Finds the progress bar lazily and caches it in the same field that setDownloadProgress uses.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of play and pause is visible. A tap on the container triggers the action of the
     * visible button: pause while playing, play otherwise.
     */
    private void setControlsPlaying(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * A progress of -1 means the audio service is not on this track. In that case only the status
     * is written, so the stored position is kept.
     */
    private void updateCacheStatus(String fromUri, CacheItem.CacheStatus status) {
        // Does nothing without a URI, a cache service or a playlist.
        if (fromUri != null && audioCacheService != null && playlist != null) {
            int progress = -1;
            if (isPlayingCurrentTrack()) {
                progress = audioService.getCurrentPosition();
            }
            if (progress != -1) {
                audioCacheService.setProgressAndStatus(fromUri, progress, status);
            } else {
                audioCacheService.setStatus(fromUri, status);
            }
        }
    }

    /**
     * Handles cache broadcasts for this episode's URL. A finished or already-cached download hides
     * the bar and marks DOWNLOADED; a deletion shows a temporary message; cancel, error and status
     * changes update the status text and menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filePath != null) {
                    if (filePath.equals("audio_cache.dat") || filePath.equals("Podcast24417_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The status is set on screen and in the cache. The cache write also
                        // stores the live position when the service is on this track.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        updateCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Shows "deleted" for 4.5 seconds and then replaces it. A playing or
                            // paused service gives PLAYING or PAUSED; otherwise the cache's
                            // current status for the file is shown.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24417_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
                if (filePath != null && filePath.length() > 0) {
                    if (filePath.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must name a CacheStatus constant exactly, since
                            // Enum.valueOf throws otherwise.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            setStatusState(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist and is on the shown track. PAUSED is
     * written to the cache first, then the PAUSE action is sent as an intent and not called on the
     * binding.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentWaveformIndex = audioService.lastTrackIndex;
            if (samePlaylist && (currentWaveformIndex == trackIndex)) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Needs both the seek bar and a connected player. When the service is active on this track,
     * the bar shows its live duration and position and starts progressUpdater if playing.
     * Otherwise it shows the cache's saved position, or 0 without one.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        int duration = 0;
        int currentPosition = 0;
        boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        // True only when the service holds this playlist and its lastTrackIndex equals the shown
        // track.
        boolean currentIndex = currentTrack && audioService.lastTrackIndex == trackIndex;

        if (audioService.isActive() && currentIndex) {
            duration = audioService.getDuration();
            seekBar.setMax(duration);
            currentPosition = audioService.getCurrentPosition();
            String positionString;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                positionString = TimeFormatter.formatTime(currentPosition);
            } else {
                seekBar.setProgress(0);
                positionString = "0:00";
            }
            setCurrentTimeText(positionString);
            duration = audioService.getDuration();
            setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                // The first tick comes one second later, and progressUpdater reschedules itself
                // while the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && audioItem != null) {
                int savedPosition = audioCacheService.getSavedPosition(audioItem.url);
                String positionString;
                if (savedPosition > 0) {
                    // The maximum grows to fit a saved position beyond it; for example, a max of 0
                    // and a saved 30000 gives a max of 30000, so the thumb is not clamped to the
                    // end.
                    if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                    seekBar.setProgress(savedPosition);
                    positionString = TimeFormatter.formatTime(savedPosition);
                } else {
                    seekBar.setProgress(0);
                    positionString = "0:00";
                }
                setCurrentTimeText(positionString);
            } else {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag seeks the service only when it is on this track, but always updates
                // the time text and saves the position. getSeekPosition later reads that progress,
                // so the next play starts there.
                if (fromUser && audioService != null) {
                    if (((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.lastTrackIndex == trackIndex)) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Unused.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unused.
            }
        });
        // Pause is shown only while the service is actually playing this track.
        boolean controlsVisible = currentIndex && audioService.isPlaying();
        setControlsPlaying(controlsVisible);
    }

    private void startPlayback(final PlayerType playType) {
        // Does nothing without a playlist or with an index the playlist rejects.
        if (playlist == null || (!playlist.isValidIndex(trackIndex))) {
            return;
        }
        // Hands the playlist to a connected service before any PLAY intent so the TRACK_INDEX
        // extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            if (!audioItem.isLocalFile() && !audioItem.isLocalAsset()) {
                // Live streams and items that cannot be downloaded are streamed directly.
                if (audioItem.isLiveStream() || !audioItem.isDownloadable()) {
                    // Live streams and non-downloadable items are played without SEEK_TO, starting
                    // wherever the service begins.
                    Intent audioIntent =
                            new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    setStatusState(CacheItem.CacheStatus.STREAMING);
                    startAndBindService(audioIntent);
                } else {
                    if (audioCacheService != null) {
                        // A cached file plays with the seek-bar position. The status shows
                        // STREAMING only when the service is already streaming this same file, and
                        // PLAYING otherwise.
                        if (audioCacheService.hasCachedFile(audioItem.url)) {
                            Intent audioIntent =
                                    new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
                                    AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();

                            audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.url, seekPosition);
                            CacheItem.CacheStatus currentStatus = CacheItem.CacheStatus.PLAYING;
                            boolean currentFile = audioService != null && isCurrentFile(audioService.getCurrentItem().url);
                            if (currentFile && audioService.isStreaming()) {
                                currentStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            setStatusState(currentStatus);
                            startAndBindService(audioIntent);
                        } else {
                            // An uncached file in STREAM mode is streamed from the seek-bar
                            // position. It shows PLAYING only when the service has completed this
                            // same file, and STREAMING otherwise.
                            if (playType == PlayerType.STREAM) {
                                Intent audioIntent =
                                        new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
                                        AudioService.class);
                                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();

                                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.url, seekPosition);
                                CacheItem.CacheStatus currentStatus = CacheItem.CacheStatus.STREAMING;
                                boolean currentFile = audioService != null && (isCurrentFile(audioService.getCurrentItem().url) && audioService.isCompleted());
                                if (currentFile) {
                                    currentStatus = CacheItem.CacheStatus.PLAYING;
                                }
                                setStatusState(currentStatus);
                                startAndBindService(audioIntent);
                            } else {
                                // In any other mode an uncached file is downloaded first, with the
                                // second argument true. This happens only when the cache status
                                // allows a new download; otherwise nothing happens. External
                                // storage must be readable, and a refused download request shows a
                                // toast.
                                if (isDownloadAvailable(audioItem.url)) {
                                    String audioUrl = audioItem.url;
                                    if (audioUrl != null && audioUrl.length() > 0) {
                                        if (StorageUtils.isExternalStorageReadable()) {
                                            // Stores the seek-bar position as this URL's saved
                                            // position before requesting the download.
                                            audioCacheService.setProgress(audioItem.url, getSeekPosition());
                                            if (!audioCacheService.download(audioUrl, true)) {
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
                        }
                    } else {
                        // Without a bound cache service, a downloadable remote file cannot be
                        // played from here at all.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Local files play directly from local storage.
                Intent audioIntent =
                        new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                // Local files and assets play directly from the seek-bar position, always with
                // status PLAYING, and saving the position is skipped when the cache is not bound.
                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();

                audioIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.url, seekPosition);
                }
                CacheItem.CacheStatus currentStatus = CacheItem.CacheStatus.PLAYING;
                setStatusState(currentStatus);
                startAndBindService(audioIntent);
            }
        }
    }

    /**
     * Current seek-bar progress, or 0 when the bar is missing; it is used as the start position
     * for playback.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();

        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Compares against the playlist's own current index, not against the service's lastTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when a service is connected, holds this playlist and its lastTrackIndex equals the
     * shown track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.lastTrackIndex == trackIndex;
    }

    /**
     * Like isPlayingCurrentTrack but for any track of this playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False without a cache service, and false while the file is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean isDownloadAvailable(String audioUrl) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioUrl);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) && (cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    private boolean isCurrentFile(String filePath) {
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile());
    }

    private boolean isQueuedOrDownloading(String audioUrl) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioUrl);
        return (cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED file returns false here.
     */
    private boolean isDownloading(String audioUrl) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioUrl);
        return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(String audioUrl) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(audioUrl);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Maps a player state to the controls and status. Playing refreshes the seek bar and stops
     * blinking; Paused starts blinking; Stopped resets progress; Preparing shows "buffering" only
     * for downloadable episodes that are not cached. syncWithService applies the same mapping to
     * the service's current state.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        setControlsPlaying(playbackState == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus state = null;
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            state = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            setStatusState(state);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            state = CacheItem.CacheStatus.PAUSED;
            setStatusState(state);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            state = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            setStatusState(state);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Does nothing until the field initialiser has created blinkTimer.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The time view is made visible again only if it is already cached, so a blink stopped
        // while hidden does not leave it invisible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the time view's visibility from blinkVisible and then flips the flag, so the
     * text toggles between shown and hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service's position only while it plays or pauses the shown track of this playlist,
     * and it shows 0:00 for positions of 0 or less. It reposts itself every second only while
     * playing, so a pause or onStop ends the loop until setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistPlaying = false;
                    if (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playlistPlaying = true;
                    }
                    int currentWaveformIndex = audioService.lastTrackIndex;
                    boolean currentWaveformPlaying = playlistPlaying &&
                        (currentWaveformIndex == trackIndex);

                    if (currentWaveformPlaying) {
                        String currentTime = null;
                        int position = audioService.getCurrentPosition();

                        if (position > 0) {
                            seekBar.setProgress(position);
                            currentTime = TimeFormatter.formatTime(position);
                        } else {
                            seekBar.setProgress(0);
                            currentTime = "0:00";
                        }
                        setCurrentTimeText(currentTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the bar to 0 and shows 0:00 without changing the bar's maximum or the cache's saved
     * position.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * The bar stays visible while progress is below the maximum and hides once it reaches it. For
     * example, 512 of 2048 is shown, while 2048 of 2048 hides it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusState(CacheItem.CacheStatus newState) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // STOPPED and READY clear the status line; every other state shows the label that
            // CacheStatus supplies.
            if ((newState == CacheItem.CacheStatus.STOPPED) || (newState == CacheItem.CacheStatus.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(newState.getLabel(this));
            }
        }
    }

    /**
     * URL of the shown item, or an empty string when there is no playlist or item. Receivers check
     * that their URI extra is non-empty before comparing it with this value.
     */
    private String getCurrentFile() {
        String filename = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                filename = audioItem.url;
            }
        }
        return filename;
    }

    private void refreshStatus(String audioUrl) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(audioUrl));
        }
    }

    /**
     * Moves the seek bar and time text to the playback position the cache saved for this URL. It
     * widens the maximum when needed and leaves the bar alone when nothing positive is saved.
     */
    private void restoreDownloadProgress(String audioUrl) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getSavedPosition(audioUrl);
            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < savedPosition) seekBar.setMax(savedPosition);
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                }
            }
        }
    }

    /**
     * Shown when a service holds this playlist and the playlist's current index differs from the
     * shown track. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackMenu() {
        if (goToTrackItem != null) {
            boolean previousVisible = goToTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack()) {
                newVisible = true;
            }
            if (previousVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state and invalidates the
     * options menu once, only if at least one item changed. Without a cache service or playlist,
     * all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidateOptions = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            boolean hasDownloadableItem;
            AudioItem audioItem = playlist.getItem(trackIndex);
            hasDownloadableItem = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(currentFile));

            if (this.downloadItem != null) {
                boolean previousVisible = downloadItem.isVisible();
                boolean newVisible = hasDownloadableItem && isDownloadAvailable(currentFile);

                if (previousVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean previousVisible = cancelDownloadItem.isVisible();
                // Here cancel is shown only while the file is DOWNLOADING, not while it is QUEUED.
                final boolean newVisible = hasDownloadableItem && isDownloading(currentFile);

                if (previousVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                final boolean previousVisible = deleteItem.isVisible();
                final boolean newVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasCachedFile(getCurrentFile());

                if (previousVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
        } else {
            if (this.downloadItem != null) {
                final boolean previousVisible = downloadItem.isVisible();
                final boolean newVisible = false;

                if (previousVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean previousVisible = cancelDownloadItem.isVisible();
                final boolean newVisible = false;

                if (previousVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                final boolean previousVisible = deleteItem.isVisible();
                final boolean newVisible = false;

                if (previousVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
        }
        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Switches the screen to the item at index and does nothing when the playlist has no item
     * there. It fills the title, "x of y" position, date, description and artist rows, then
     * refreshes the status, download bar, seek bar and menus, syncs with the player and records a
     * Show Track analytics event.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String pubDate = "";
                if (audioItem.publishedDate != null && audioItem.publishedDate.length() > 0) {
                    Date pubd = DateParser.parse(audioItem.publishedDate);
                    Date currentDate = new Date();
                    if (pubd != null) {
                        // A parsed date is shown relative to now at minute resolution with
                        // abbreviated units. A date DateParser cannot read is shown as the raw
                        // string.
                        pubDate = DateUtils.getRelativeTimeSpanString(pubd.getTime(),
                            currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = audioItem.publishedDate;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Position is shown one-based; index 0 in a playlist of 12 passes 1 and 12 to
                    // the x_of_y string.
                    String trackDisplay = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(trackDisplay);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(pubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    if (description == null) {
                        // A null description is replaced by the no_description text, while an
                        // empty one is shown as it is.
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
                TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                String artist = "";

                if (artist != null && artist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                refreshStatus(audioItem.url);
                // The download bar stays visible only while this URL is still DOWNLOADING.
                if (getCacheState(audioItem.url) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(audioItem.url);
                // The item's duration is scaled by 1000 to give the seek-bar maximum in the same
                // unit as the service positions; 95 becomes 95000. Items with no positive duration
                // keep the previous maximum and total text.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoTrackMenu();
                updateMenuItems();

                // Runs after the menus so the controls and status reflect the service's state for
                // the newly shown track.
                syncWithService();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")",
                    "Show Track",
                    title);
            }
        }
    }

    /**
     * With a service on another track, it only shows the play button and leaves the status text as
     * refreshStatus set it.
     */
    private void syncWithService() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            setControlsPlaying(false);
        } else if (audioService != null) {
            setControlsPlaying(audioService.isPlaying());
            AudioService.PlaybackState currentState = audioService.getState();
            CacheItem.CacheStatus status = null;
            if (currentState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                setStatusState(status);
            } else if (currentState == AudioService.PlaybackState.Paused) {
                startBlink();
                status = CacheItem.CacheStatus.PAUSED;
                setStatusState(status);
            } else if (currentState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                setStatusState(status);
            } else if (currentState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.url))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder carries a reference to the service. If that reference yields nothing, the
            // connection is not marked as bound.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist, and a service with the same playlist hands
                // over its own instance so both share current-index state. A service with a
                // different playlist is replaced only when it is not preparing, playing or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the shown track, the time text starts blinking
                    // at once.
                    if (playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameTrack(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's playlist and
                // shows its current track. This requires that playlist to be non-empty, of player
                // type 2, and tagged with this class's name or a suffix contained in it.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) || className2.contains(servicePlaylist.activityClassSuffix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the binding so every check falls back to the no-service paths until the next
            // bind.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // Marks the binding as active even before checking the reference, so onStart will not
            // request a second bind.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Loads the shared cache file and merges this podcast's own file into it before
                // any status is read.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast24417_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshStatus(audioItem.url);
                        // The saved position is restored only when the player is not on this
                        // track; otherwise setupSeekBar already shows the live position.
                        boolean serviceReady = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.lastTrackIndex == trackIndex);
                        if (!serviceReady) {
                            restoreDownloadProgress(audioItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
}
