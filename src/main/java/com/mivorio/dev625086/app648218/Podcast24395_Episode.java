/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart loads the playlist and track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * and unregisters, so the service fields are only set between those two calls. The pair playlist
 * and trackIndex names the shown episode, and it counts as the playing one only when the service
 * holds the same playlist with lastTrackIndex equal to trackIndex. Clicks and menu items send
 * action intents to the services, and their broadcasts refresh the seek bar, status text, buttons
 * and menus.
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

import java.util.Date;

public class Podcast24395_Episode
  extends MivorioActivity
{
  /**
   * Starts as -1 and is resolved once in onCreate through AppUtils.getPodcastId while still -1.
   * loadTrack uses it only to build the podcast title in the analytics event label.
   */
  int podcastId = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set just before bindService in onStart so a repeated onStart does not bind a second time while
   * the connection is pending; onStop clears it together with cacheServiceBound.
   */
  private boolean cacheServiceBinding;
  /**
   * True from the moment the cache connection reports in, even when its reference yields no
   * service object.
   */
  private boolean cacheServiceBound;
  private ServiceConnection audioConnection;
  private AudioServiceReceiver audioReceiver;
  private AudioService audioService;
  private FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * Plays the same role for AudioService as cacheServiceBinding does for the cache service;
   * startAudioService also sets it when it binds.
   */
  private boolean serviceBinding;
  /**
   * Set only when the binder's reference yields a service, and cleared on disconnect and in
   * onStop.
   */
  private boolean serviceBound;
  /**
   * Index into playlist of the shown episode, with -1 meaning none is shown. loadTrack sets it
   * only when the playlist has an item at the index, and onSaveInstanceState stores it under
   * "Track".
   */
  private int trackIndex = -1;
  /**
   * When true onCreateOptionsMenu pins the share item as an always-shown action; when false it
   * removes that item from the menu.
   */
  private boolean showShareItem = true;
  private Playlist playlist;
  /**
   * Starts as STREAM and is replaced in each onStart from PodcastPreferences.getDefaultPlayMode.
   * The play button and context item 15 pass it to playEpisode, which starts a download instead of
   * streaming for any mode other than STREAM.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView statusTextView;
  private ProgressBar downloadProgress;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Set from onToolbarSwatchReady when the swatch is not -1, and painted as the background of the
   * controls and header layouts.
   */
  private int swatchColor;
  /**
   * Tint for the play and pause icons and the five text views; applyColors overwrites it either
   * with the given color or with the toolbar theme's contrast color.
   */
  private int toolbarColor = -536870913;
  private ServiceConnection cacheConnection;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SeekBar seekBar;
  /**
   * Flipped on each BlinkTimer tick: the tick shows the current-time view when it is true and
   * makes it invisible when it is false, so the time flashes while the timer runs.
   */
  private boolean blinkVisible;
  private BlinkTimer blinkTimer;
  private MenuItem goToTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Gates the download context items and the three cache items in onPrepareOptionsMenu; it is
   * static, so every instance reads the same value.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared by all instances of this activity; isParentReachable asks it about this activity with
   * the "material" argument.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Created in the constructor and used only to delay the status reset that follows a DELETED
   * cache broadcast by 4.5 seconds.
   */
  private final Handler handler;
  /**
   * Reposts itself through seekBar.postDelayed once a second while the service is playing, so
   * pausing or stopping ends the loop after its next run.
   */
  private Runnable progressUpdater;
  private Podcast24395_Episode.PlayClickListener playClickListener;
  private Podcast24395_Episode.PauseClickListener pauseClickListener;
  
  /**
   * Builds the listeners, both service connections, the blink timer and the progress updater once,
   * so the same connection objects can later be handed to unbindService and the same listeners
   * re-attached by updatePlayButtons.
   */
  public Podcast24395_Episode()
  {
    playClickListener = new PlayClickListener();
    pauseClickListener = new PauseClickListener();
    audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder is expected to be a ServiceBinder whose serviceReference holds the service.
        // If that reference yields null, the callback returns early and serviceBound stays false.
        audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
        if (audioService == null) {
          return;
        }
        serviceBound = true;
        // Binding the seek bar first lets it show the service position for this track before the
        // playlist is reconciled below.
        bindSeekBar();
        // With a local playlist the service's playlist is reconciled with it; without one, the
        // service's playlist is adopted further down only if this activity class started it.
        if (playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            // For the same playlist this activity takes the service's instance, so current index
            // and state are shared. For a different playlist ours is handed over only when the
            // service is not preparing, playing or paused, so playback of another playlist is left
            // alone.
            if (playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
            } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
          else
          {
            // An empty or missing service playlist is replaced by ours with player type 2.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // The go-to-track and cache items depend on audioService, so the options menu is
          // prepared again now that it is set.
          supportInvalidateOptionsMenu();
          // When the service is paused on the shown track and its current item matches, stopBlink
          // starts the blink timer so the current time flashes while paused.
          if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if ((currentItem != null) && (currentItem.isSameTrack(audioService.getCurrentItem()))) {
              stopBlink();
            }
          }
          return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        // Only playlists started with player type 2 are considered, and only when their recorded
        // activity class name equals this class's name or this class's name contains the recorded
        // suffix; then the service's current track is loaded.
        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
        {
          String className = Podcast24395_Episode.this.getClass().getName();
          if ((className.equals(servicePlaylist.activityClassName)) || (className.contains(servicePlaylist.activityClassSuffix)))
          {
            playlist = servicePlaylist;
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        // Clears only the bound state and reference; serviceBinding keeps its value.
        serviceBound = false;
        audioService = null;
      }
    };
    cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // Unlike the audio connection, the bound flag is set before the null check, so a null
        // reference still counts as bound.
        audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
        cacheServiceBound = true;
        if (audioCacheService != null)
        {
          // The shared cache file is selected first and the podcast's own file merged into it
          // second; onStart repeats the same two calls in the same order when the service is
          // already bound.
          audioCacheService.switchToFile("audio_cache.dat");
          audioCacheService.mergeCacheFile("Podcast24395_cache.dat");
          if (playlist != null)
          {
            // Status text, saved position and cache menu items are refreshed for the shown track
            // once the cache service is reachable, since loadTrack may have run before it was.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
              updateCacheStatus(item.url);
              // the playing track keeps the service's position, any other one gets its saved position
              if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.lastTrackIndex != trackIndex)) {
                restoreProgress(item.url);
              }
            }
            refreshCacheMenuItems();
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
    // The tick toggles the current-time view; the null check covers ticks before setCurrentTime
    // has looked that view up.
    blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (timeCurrentView != null)
        {
          if (blinkVisible) {
            // Visibility 0 shows the view and 4 hides it while keeping its space, so the layout
            // does not jump while blinking.
            timeCurrentView.setVisibility(0);
          } else {
            timeCurrentView.setVisibility(4);
          }
          blinkVisible = (!blinkVisible);
        }
      }
    });
    handler = new Handler();
    progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        // Runs only while the service is playing or paused; the bar is moved only when the
        // service's playlist and lastTrackIndex match the shown track, otherwise this run leaves
        // it as it is.
        if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
        {
          if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.lastTrackIndex == trackIndex))
          {
            int position = audioService.getCurrentPosition();
            // Positions of zero or less show "0:00" rather than a formatted time.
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
          // Rescheduling happens only while playing, so a paused service gets one update and the
          // loop ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Adds the item in group 0 with order 0 unless an item with that id is already in the menu, so
   * repeated additions of the same id leave one entry.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
  {
    if (menu.findItem(itemId) == null) {
      menu.add(0, itemId, 0, titleRes);
    }
  }
  
  /**
   * A color of -1 means take the contrast color of the toolbar theme; when the theme attribute
   * resolves to 0 toolbarColor keeps its previous value. The icons are tinted with SRC_IN, which
   * recolors their shape while keeping its alpha.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.toolbarColor = ThemeUtils.toContrastColor(ThemeUtils.resolveThemeColor(this, theme));
      }
    }
    else
    {
      this.toolbarColor = color;
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
    textView = (TextView)findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
    textView = (TextView)findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
  }
  
  /**
   * Returns the URL of the shown item, or an empty string when there is no playlist or no item at
   * trackIndex. Receivers compare broadcast URIs to this value after rejecting empty URIs, so an
   * empty path is not matched by them.
   */
  private String getCurrentPath()
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if (item != null) {
        return item.url;
      }
    }
    return "";
  }
  
  /**
   * Reports NONE while the cache service is unbound, so callers treat an unbound cache like an
   * unknown file.
   */
  private CacheItem.CacheStatus getCacheStatus(String path)
  {
    if (this.audioCacheService != null) {
      return this.audioCacheService.getStatus(path);
    }
    return CacheItem.CacheStatus.NONE;
  }
  
  /**
   * Looks the bar up lazily; onStop clears the field so it is found again after a restart.
   */
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return this.seekBar;
  }
  
  /**
   * Visibility 8 removes the bar from the layout entirely.
   */
  private void hideDownloadProgress()
  {
    if (this.downloadProgress == null) {
      this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (this.downloadProgress != null) {
      this.downloadProgress.setVisibility(8);
    }
  }
  
  /**
   * Compares only with the playlist's own current index and does not consult the service.
   */
  private boolean isCurrentTrack()
  {
    return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
  }
  
  private boolean isDownloading(String path)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    return this.audioCacheService.getStatus(path) == CacheItem.CacheStatus.DOWNLOADING;
  }
  
  /**
   * True when the service holds the shown playlist, whichever track it is on. For example, with
   * the service on track 3 and track 5 shown, this is true while isPlayingTrack is false.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * Null and empty paths are rejected before the comparison, so broadcasts without a file name are
   * not matched.
   */
  private boolean isPlayingPath(String path)
  {
    return (path != null) && (path.length() > 0) && (path.equals(getCurrentPath()));
  }
  
  /**
   * Requires the service to hold the same playlist and have lastTrackIndex equal to the shown
   * index; the pause, stop and seek paths use this test.
   */
  private boolean isPlayingTrack()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.lastTrackIndex == this.trackIndex);
  }
  
  /**
   * False while the cache service is unbound, so the cancel item is not offered then.
   */
  private boolean isQueuedOrDownloading(String path)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = this.audioCacheService.getStatus(path);
    return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
  }
  
  /**
   * Does nothing without a playlist or when getItem yields no item, leaving the previous track
   * shown. Otherwise it fills the views, restores the saved position, sets the duration and
   * refreshes menus and buttons from the services.
   */
  private void loadTrack(int index)
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        if ((item.publishedDate != null) && (item.publishedDate.length() > 0))
        {
          // An unparseable date falls back to the raw string; a parsed one is shown relative to
          // now with a minimum resolution of 60000 ms, one minute.
          Date pubDate = DateParser.parse(item.publishedDate);
          Date now = new Date();
          if (pubDate != null) {
            dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), 60000L, 327680).toString();
          } else {
            dateText = item.publishedDate;
          }
        }
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (this.playlist != null))
        {
          // The label is 1-based: trackIndex 2 in a playlist of 10 formats x_of_y with 3 and 10.
          String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
          if (trackView != null)
          {
            trackView.setText(trackText);
            trackView.setVisibility(0);
          }
        }
        else if (trackView != null)
        {
          trackView.setVisibility(8);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if ((dateText != null) && (dateText.length() > 0))
        {
          if (dateView != null)
          {
            dateView.setText(dateText);
            dateView.setVisibility(0);
          }
        }
        else if (dateView != null) {
          dateView.setVisibility(8);
        }
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
          // A null description shows the no_description string, while an empty one is set as is.
          descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // the artist text is always empty here, so the artist views stay hidden
        if ("".length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistView != null)
          {
            artistView.setText("");
            artistView.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistView != null) {
            artistView.setVisibility(8);
          }
        }
        // The progress bar stays visible only while the cache reports DOWNLOADING; restoreProgress
        // runs before the duration is known and widens the bar's max itself when needed.
        updateCacheStatus(item.url);
        if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreProgress(item.url);
        // item.duration is multiplied by 1000 for the bar's max, so 90 becomes 90000, the same
        // units as service positions; a duration of zero or less leaves the previous total and
        // max.
        if (item.duration > 0)
        {
          setTotalTime(TimeFormatter.formatDuration(item.duration));
          if (getSeekBar() != null) {
            this.seekBar.setMax(item.duration * 1000);
          }
        }
        // Menus are refreshed and buttons and status synced with the service last, after
        // trackIndex and the views reflect the new item.
        updateMenuVisibility();
        refreshCacheMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getPodcastTitle(this, this.podcastId) + ")", "Show Track", title);
      }
    }
  }
  
  /**
   * Acts only on the shown track when the service is playing it; the cache status is set to PAUSED
   * before the PAUSE action is sent, so both agree once the service's broadcast arrives.
   */
  private void pausePlayback()
  {
    if ((this.audioService == null) || (this.playlist == null) || (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || (this.audioService.lastTrackIndex != this.trackIndex)) {
      return;
    }
    if (this.audioCacheService != null) {
      this.audioCacheService.setStatus(getCurrentPath(), CacheItem.CacheStatus.PAUSED);
    }
    startService(new Intent("com.mivorio.dev625086.app648218.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
  }
  
  /**
   * Allows a download for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such
   * as NONE, CANCELLED or ERROR, and refuses while the cache service is unbound.
   */
  private boolean canStartDownload(String path)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = this.audioCacheService.getStatus(path);
    return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
  }
  
  /**
   * The playlist is handed to the bound service first with player type 2 and caching enabled, so
   * the TRACK_INDEX in the PLAY intent refers to it. Then local files or assets play from the bar
   * position, live streams play without a seek position, and other downloadable items need the
   * cache service: cached ones play from the cache, STREAM mode streams, and other modes start a
   * download.
   */
  private void playEpisode(PlayerType playerType)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex))) {
      return;
    }
    if (this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setCacheEnabled(true);
    }
    AudioItem item = this.playlist.getItem(this.trackIndex);
    if (item == null) {
      return;
    }
    if ((!item.isLocalFile()) && (!item.isLocalAsset()))
    {
      if ((!item.isLiveStream()) && (item.isDownloadable()))
      {
        if (this.audioCacheService != null)
        {
          if (this.audioCacheService.hasCachedFile(item.url))
          {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            // The seek position comes from the bar and is stored in the cache too, so the same
            // place is restored if the episode is reopened later.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            this.audioCacheService.setProgress(item.url, position);
            // Shows STREAMING when the service is already prepared on this path and PLAYING
            // otherwise.
            showCacheStatus((this.audioService != null) && (isPlayingPath(this.audioService.getCurrentItem().url)) && (this.audioService.isPrepared()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
          }
          // Reached only for items not yet cached; STREAM mode plays from the network at the bar
          // position.
          if (playerType == PlayerType.STREAM)
          {
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
            this.audioCacheService.setProgress(item.url, position);
            showCacheStatus((this.audioService != null) && (isPlayingPath(this.audioService.getCurrentItem().url)) && (this.audioService.isPlayingFromCache()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioService(intent);
            return;
          }
          // Any other mode downloads the item first, saving the position, and does nothing when
          // the cache status already forbids a download.
          if (canStartDownload(item.url))
          {
            String sourceUrl = item.url;
            if ((sourceUrl != null) && (sourceUrl.length() > 0))
            {
              if (StorageUtils.isExternalStorageWritable())
              {
                this.audioCacheService.setProgress(item.url, getSeekPosition());
                // The second argument is true here and false in the plain download actions; a
                // false return from download shows a toast.
                if (!this.audioCacheService.download(sourceUrl, true)) {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                return;
              }
              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
            return;
          }
        }
        else
        {
          // Downloadable items need the cache service for every mode, so while it is unbound only
          // a toast is shown.
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
      else if (item.isLiveStream())
      {
        // Live streams get no SEEK_TO extra and no saved progress.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        showCacheStatus(CacheItem.CacheStatus.STREAMING);
        startAudioService(intent);
      }
    }
    else
    {
      // Local files and assets play directly, saving progress only when the cache service is
      // bound.
      Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.trackIndex);
      intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", position);
      if (this.audioCacheService != null) {
        this.audioCacheService.setProgress(item.url, position);
      }
      showCacheStatus(CacheItem.CacheStatus.PLAYING);
      startAudioService(intent);
    }
  }
  
  /**
   * Finds the bar lazily like getSeekBar and sets the time label to "0:00" even when no bar
   * exists.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Prefers the cache's own status and uses the fallback only for NONE. For example, a DOWNLOADED
   * episode that starts playing still shows DOWNLOADED, while an uncached one shows PLAYING.
   */
  private CacheItem.CacheStatus resolveStatus(String path, CacheItem.CacheStatus fallback)
  {
    CacheItem.CacheStatus status;
    if (this.audioCacheService != null) {
      status = this.audioCacheService.getStatus(path);
    } else {
      status = CacheItem.CacheStatus.NONE;
    }
    if (status != CacheItem.CacheStatus.NONE) {
      return status;
    }
    return fallback;
  }
  
  /**
   * The value getSavedPosition returns for the path is used as the seek position in milliseconds. Zero
   * or less leaves the bar untouched.
   */
  private void restoreProgress(String path)
  {
    if (this.audioCacheService != null)
    {
      int position = this.audioCacheService.getSavedPosition(path);
      if ((position > 0) && (getSeekBar() != null))
      {
        // SeekBar clamps progress to its max, so the max is raised first; with max 0 and a saved
        // position of 42000 the max becomes 42000 before the progress is set.
        if (this.seekBar.getMax() < position) this.seekBar.setMax(position);
        this.seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
    }
  }
  
  /**
   * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
   */
  private int getSeekPosition()
  {
    if (getSeekBar() != null) {
      return this.seekBar.getProgress();
    }
    return 0;
  }
  
  private void setCurrentTime(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  private void setStatusMessage(String text)
  {
    if (this.statusTextView == null) {
      this.statusTextView = ((TextView)findViewById(R.id.status_text));
    }
    if (this.statusTextView != null) {
      this.statusTextView.setText(text);
    }
  }
  
  private void setTotalTime(String text)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(text);
    }
  }
  
  /**
   * STOPPED and READY clear the status text; every other status shows its label.
   */
  private void showCacheStatus(CacheItem.CacheStatus status)
  {
    if (this.statusTextView == null) {
      this.statusTextView = ((TextView)findViewById(R.id.status_text));
    }
    if (this.statusTextView != null)
    {
      if ((status != CacheItem.CacheStatus.STOPPED) && (status != CacheItem.CacheStatus.READY))
      {
        this.statusTextView.setText(status.getLabel(this));
        return;
      }
      this.statusTextView.setText("");
    }
  }
  
  /**
   * Maps a broadcast playback state onto the controls. Playing shows the pause button, binds the
   * bar and stops blinking. Paused starts blinking and shows PAUSED. Stopped resets the bar and
   * shows the cache status, or nothing for STOPPED. Preparing only stops blinking and may show
   * buffering, and any other state changes nothing further.
   */
  private void showPlaybackState(AudioService.PlaybackState state)
  {
    updatePlayButtons(state == AudioService.PlaybackState.Playing);
    CacheItem.CacheStatus status;
    if (state == AudioService.PlaybackState.Playing)
    {
      bindSeekBar();
      startBlink();
      status = resolveStatus(getCurrentPath(), CacheItem.CacheStatus.PLAYING);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      stopBlink();
      status = CacheItem.CacheStatus.PAUSED;
    }
    else
    {
      if (state != AudioService.PlaybackState.Stopped)
      {
        if (state == AudioService.PlaybackState.Preparing)
        {
          startBlink();
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // The buffering message appears only for downloadable items without a cached file,
            // since cached playback does not wait on the network.
            if ((item != null) && (item.isDownloadable()) && ((this.audioCacheService == null) || (!this.audioCacheService.hasCachedFile(item.url)))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        return;
      }
      resetSeekBar();
      startBlink();
      status = resolveStatus(getCurrentPath(), CacheItem.CacheStatus.STOPPED);
    }
    showCacheStatus(status);
  }
  
  /**
   * The service is started before binding so it keeps running after this activity unbinds in
   * onStop. When already bound no connection callback will follow, so the bar is bound directly
   * instead.
   */
  private void startAudioService(Intent intent)
  {
    startService(intent);
    if (!this.serviceBound)
    {
      this.serviceBinding = true;
      bindService(intent, this.audioConnection, 1);
      return;
    }
    bindSeekBar();
  }
  
  /**
   * Stops the blink timer and leaves the current time visible. It does nothing until
   * setCurrentTime has looked the view up.
   */
  private void startBlink()
  {
    if ((this.blinkTimer != null) && (this.timeCurrentView != null))
    {
      this.blinkTimer.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }
  
  /**
   * Starts the blink timer so the current time flashes; the Paused paths call this.
   */
  private void stopBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * Uses the same state mapping as showPlaybackState but reads the state from the bound service
   * instead of a broadcast, and does nothing while unbound.
   */
  private void syncWithService()
  {
    if (this.audioService != null)
    {
      updatePlayButtons(this.audioService.isPlaying());
      AudioService.PlaybackState state = this.audioService.getState();
      CacheItem.CacheStatus status;
      if (state == AudioService.PlaybackState.Playing)
      {
        bindSeekBar();
        startBlink();
        status = resolveStatus(getCurrentPath(), CacheItem.CacheStatus.PLAYING);
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        stopBlink();
        status = CacheItem.CacheStatus.PAUSED;
      }
      else
      {
        if (state != AudioService.PlaybackState.Stopped)
        {
          if (state == AudioService.PlaybackState.Preparing)
          {
            startBlink();
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(this.trackIndex);
              if ((item != null) && (item.isDownloadable()) && ((this.audioCacheService == null) || (!this.audioCacheService.hasCachedFile(item.url)))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
          return;
        }
        resetSeekBar();
        startBlink();
        status = resolveStatus(getCurrentPath(), CacheItem.CacheStatus.STOPPED);
      }
      showCacheStatus(status);
    }
  }
  
  private void updateCacheStatus(String path)
  {
    if (this.audioCacheService != null) {
      showCacheStatus(this.audioCacheService.getStatus(path));
    }
  }
  
  /**
   * Go-to-track is shown when the service is bound, a track is shown, the service holds this
   * playlist and its current index differs from the shown one. The menu is invalidated only when
   * visibility actually changes.
   */
  private void updateMenuVisibility()
  {
    if (this.goToTrackItem != null)
    {
      boolean visible = this.goToTrackItem.isVisible();
      boolean show = (this.audioService != null) && (this.trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
      if (visible != show)
      {
        this.goToTrackItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  /**
   * Download is offered for an uncached downloadable item whose status allows a download, cancel
   * requires DOWNLOADING, and delete requires a cached file. Without the cache service or a
   * playlist all three are hidden. The menu is invalidated once, and only if any item changed.
   */
  private void refreshCacheMenuItems()
  {
    boolean changed = false;
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      String path = getCurrentPath();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean notCached = (item != null) && (item.isDownloadable()) && (!this.audioCacheService.hasCachedFile(path));
      if (this.downloadItem != null)
      {
        boolean show = (notCached) && (canStartDownload(path));
        if (this.downloadItem.isVisible() != show)
        {
          this.downloadItem.setVisible(show);
          changed = true;
        }
      }
      if (this.cancelDownloadItem != null)
      {
        boolean show = (notCached) && (isDownloading(path));
        if (this.cancelDownloadItem.isVisible() != show)
        {
          this.cancelDownloadItem.setVisible(show);
          changed = true;
        }
      }
      if (this.deleteItem != null)
      {
        boolean show = (item != null) && (item.isDownloadable()) && (this.audioCacheService.hasCachedFile(getCurrentPath()));
        if (this.deleteItem.isVisible() != show)
        {
          this.deleteItem.setVisible(show);
          changed = true;
        }
      }
    }
    else
    {
      if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
      {
        this.downloadItem.setVisible(false);
        changed = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
      {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
      {
        this.deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed) {
      supportInvalidateOptionsMenu();
    }
  }
  
  /**
   * Exactly one of play and pause is visible; the surrounding buttons row gets the matching
   * listener, so a tap anywhere in it pauses while playing and plays otherwise.
   */
  private void updatePlayButtons(boolean playing)
  {
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.buttonsView == null) {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if (this.buttonsView != null)
    {
      if (playing) {
        this.buttonsView.setOnClickListener(this.pauseClickListener);
      } else {
        this.buttonsView.setOnClickListener(this.playClickListener);
      }
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(playing ? 8 : 0);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(playing ? 0 : 8);
    }
  }
  
  /**
   * Looks the bar up again on each call and does nothing further while the audio service is
   * unbound. For the service's active track the service supplies max and position and the progress
   * loop starts if playing; for any other track the cache's saved position is shown.
   */
  private void bindSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar != null) && (this.audioService != null))
    {
      boolean isThisTrack = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.lastTrackIndex == this.trackIndex);
      if ((this.audioService.isActive()) && (isThisTrack))
      {
        this.seekBar.setMax(this.audioService.getDuration());
        int position = this.audioService.getCurrentPosition();
        String currentTime;
        if (position > 0)
        {
          this.seekBar.setProgress(position);
          currentTime = TimeFormatter.formatTime(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTime(currentTime);
        int duration = this.audioService.getDuration();
        setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        AudioItem item = null;
        if (this.playlist != null) {
          item = this.playlist.getItem(this.trackIndex);
        }
        if ((this.audioCacheService != null) && (item != null))
        {
          int position = this.audioCacheService.getSavedPosition(item.url);
          String currentTime;
          if (position > 0)
          {
            // As in restoreProgress, the max is raised before setting the progress so a saved
            // position beyond it is not clamped.
            if (this.seekBar.getMax() < position) this.seekBar.setMax(position);
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.formatTime(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          // User drags seek the service only when it is on the shown track, but the time label and
          // the cache's saved progress follow every drag, so a later play starts there.
          if ((fromUser) && (audioService != null))
          {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.lastTrackIndex == trackIndex)) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentPath(), progress);
            }
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar bar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar bar) {}
      });
      // The pause button shows only when the service is playing the shown track.
      updatePlayButtons((this.audioService.isPlaying()) && (isThisTrack));
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast24395_activity_title);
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
    // The parent activity class names come from a string array resource.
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
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    // finish is called before the default handling.
    finish();
    super.onBackPressed();
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    Intent intent;
    // The ids match those added in onCreateContextMenu. Cases that end with break (11 with an
    // item, 14 and 15) fall through to the analytics Play event below; the others return directly.
    switch (menuItem.getItemId())
    {
    // Download-and-play builds a pending intent from Podcast24395 that plays this track, and hands
    // it to the bound cache service or sends it with the DOWNLOAD action so playback can start
    // after the download.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item != null)
        {
          int requestCode = RequestCodes.next();
          PendingIntent playIntent = Podcast24395.buildPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
          if (this.audioCacheService != null)
          {
            this.audioCacheService.downloadFile(getCurrentPath(), false, true, playIntent);
            break;
          }
          intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentPath());
          intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
          intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
          startService(intent);
          break;
        }
      }
      // Without a playlist or item this returns before the analytics event.
      return true;
    // A plain download without autoplay, through the bound service when available and otherwise
    // through a started service intent.
    case 12: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.download(getCurrentPath(), false);
        return true;
      }
      intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentPath());
      intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
      startService(intent);
      return true;
    case 13: 
      if (this.audioCacheService != null) {
        this.audioCacheService.cancelDownload(getCurrentPath());
      }
      return true;
    // Item 14 streams regardless of the preferred mode; item 15 uses playbackMode.
    case 14: 
      playEpisode(PlayerType.STREAM);
      break;
    case 15: 
      playEpisode(this.playbackMode);
      break;
    case 16: 
      if (isPlayingTrack()) {
        pausePlayback();
      }
      return true;
    case 17: 
      if (isPlaylistActive())
      {
        intent = new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    // Rewind seeks the service to zero and clears the saved progress of the playlist's current
    // item; the bar is reset only when the shown track is the one playing.
    case 18: 
      if (isPlaylistActive())
      {
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null))
        {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if (currentItem != null) {
            this.audioCacheService.setProgress(currentItem.url, 0);
          }
        }
        if ((getSeekBar() != null) && (isPlayingTrack()))
        {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    // Deletes the cached file through the bound service, or with a DELETE intent when unbound.
    case 19: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.deleteCachedFile(getCurrentPath());
        return true;
      }
      intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentPath());
      startService(intent);
      return true;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast24395");
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast24395_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      // The stub becomes the episode controls layout; an inflated id of -1 leaves the inflated
      // root with its own id.
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(8);
      }
    }
    // Play, pause and the buttons row all open the same context menu on long press.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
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
      this.podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev625086.app648218.Podcast24395");
    }
    if (savedInstanceState != null)
    {
      // Bundle.getInt returns 0 when "Track" is missing. Both blocks load a track only when
      // playlist is already set; otherwise onStart fetches the playlist and loads the track.
      this.trackIndex = savedInstanceState.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1)) {
        loadTrack(this.trackIndex);
      }
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast24395_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
    }
    // Stream 3 is the music stream, so the volume keys control playback volume; colors start from
    // the toolbar theme with -1.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    setVolumeControlStream(3);
    applyColors(-1);
  }
  
  /**
   * Only the header is shown until the cache service is bound and a playlist exists. Uncached
   * downloadable items get download, cancel, stream, pause and stop; cached or non-downloadable
   * ones get play, pause and stop. Rewind follows bar progress and delete a cached file.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.audioCacheService == null) || (this.playlist == null)) {
      return;
    }
    AudioItem item = this.playlist.getItem(this.trackIndex);
    if ((item != null) && (item.isDownloadable()) && (!this.audioCacheService.hasCachedFile(getCurrentPath())))
    {
      if ((downloadEnabled) && (canStartDownload(getCurrentPath())))
      {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentPath())) {
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }
      String path = getCurrentPath();
      boolean canStream = false;
      if (this.audioCacheService != null)
      {
        CacheItem.CacheStatus status = this.audioCacheService.getStatus(path);
        // Streaming is offered only when the status is none of STREAMING, DOWNLOADING, DOWNLOADED,
        // PLAYING and PAUSED.
        canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
      }
      if (canStream) {
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      }
      if ((isPlayingTrack()) && (this.audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if ((isPlayingTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    }
    else if (this.audioService == null)
    {
      // With no audio service isPlayingTrack is false, so play is added and isPlaying is not
      // reached.
      if ((!isPlayingTrack()) || (!this.audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
    }
    else
    {
      if ((!isPlayingTrack()) || (!this.audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      if ((isPlayingTrack()) && (this.audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if ((isPlayingTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
    }
    if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }
    // audioCacheService is non-null here because of the early return above.
    if (this.audioCacheService.hasCachedFile(getCurrentPath())) {
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The four items are kept in fields so refreshCacheMenuItems, updateMenuVisibility and
    // onPrepareOptionsMenu can toggle them later.
    this.goToTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if (this.showShareItem)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // Action flag 2 always shows the share item in the toolbar instead of the overflow menu.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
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
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    // A null intent is ignored. Otherwise the playlist is refreshed from
    // Podcast24395_PlaylistManager when it has one, and a missing TRACK_INDEX keeps the shown
    // track.
    if (intent != null)
    {
      setIntent(intent);
      Playlist currentPlaylist = Podcast24395_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        this.playlist = currentPlaylist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) {
        loadTrack(index);
      }
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    Intent intent;
    // Preferences and share end with break so the intent built in their case is started below;
    // every other case returns on its own.
    switch (menuItem.getItemId())
    {
    case R.id.cancel_download: 
      if (this.audioCacheService != null) {
        this.audioCacheService.cancelDownload(getCurrentPath());
      }
      return true;
    case R.id.delete: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.deleteCachedFile(getCurrentPath());
      }
      else
      {
        Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentPath());
        startService(deleteIntent);
      }
      return true;
    case R.id.download: 
      if (this.audioCacheService != null)
      {
        this.audioCacheService.download(getCurrentPath(), false);
      }
      else
      {
        Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", getCurrentPath());
        downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
        startService(downloadIntent);
      }
      return true;
    // Jumps to the playlist's current track, or shows a toast when the playlist has no current
    // index or there is no playlist.
    case R.id.goto_current_track: 
    {
      int messageRes;
      if (this.playlist != null)
      {
        int currentIndex = this.playlist.getCurrentIndex();
        if (currentIndex != -1)
        {
          loadTrack(currentIndex);
          return true;
        }
        messageRes = R.string.no_current_track;
      }
      else
      {
        messageRes = R.string.error_no_playlist;
      }
      Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
      return true;
    }
    case R.id.preferences: 
      intent = new Intent(this, PodcastPreferences.class);
      break;
    // Same steps as context item 18.
    case R.id.rewind: 
      if (isPlaylistActive())
      {
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null))
        {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if (currentItem != null) {
            this.audioCacheService.setProgress(currentItem.url, 0);
          }
        }
        if ((getSeekBar() != null) && (isPlayingTrack()))
        {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    // Builds "title (artist, album, date) url" from whichever parts exist. For example an artist
    // "A" with a parseable date and no album gives "title (A, date) url". With a playlist but no
    // item the text is empty; without a playlist the activity title is used.
    case R.id.share: 
    {
      String episodeText = "";
      String shareText = getTitle().toString();
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item != null)
        {
          String title = item.title;
          String artist = item.artist;
          String album = item.album;
          String pubDate = item.publishedDate;
          boolean hasArtist = (artist != null) && (artist.length() > 0);
          boolean hasAlbum = (album != null) && (album.length() > 0);
          boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
          if ((hasArtist) || (hasAlbum) || (hasDate))
          {
            String details = title + " (";
            if (hasArtist)
            {
              details = details + artist;
              if (hasAlbum) {
                details = details + ", " + album;
              }
              if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                }
              }
            }
            else if (hasAlbum)
            {
              details = details + album;
              if (hasDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                }
              }
            }
            else if (hasDate)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null) {
                details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
              }
            }
            title = details + ")";
          }
          episodeText = title + " " + item.url;
        }
        shareText = episodeText;
      }
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
      break;
    }
    // STOP is sent only when the service holds this playlist, whichever track it is on.
    case R.id.stop: 
      if (isPlaylistActive()) {
        startService(new Intent("com.mivorio.dev625086.app648218.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      return true;
    default: 
      return super.onOptionsItemSelected(menuItem);
    }
    startActivity(intent);
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Go-to-track needs the service on this playlist and a current index other than -1 and other
    // than the shown one.
    if (this.goToTrackItem != null) {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        this.goToTrackItem.setVisible((samePlaylist) && (currentIndex != -1) && (currentIndex != this.trackIndex));
      }
      else
      {
        this.goToTrackItem.setVisible(false);
      }
    }
    // Same rules as refreshCacheMenuItems, but also gated by downloadEnabled, and here cancel is
    // shown for QUEUED as well as DOWNLOADING.
    if ((downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null))
    {
      String path = getCurrentPath();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean notCached = (item != null) && (item.isDownloadable()) && (!this.audioCacheService.hasCachedFile(path));
      if (this.downloadItem != null) {
        this.downloadItem.setVisible((notCached) && (canStartDownload(path)));
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible((notCached) && (isQueuedOrDownloading(path)));
      }
      if (this.deleteItem != null) {
        this.deleteItem.setVisible((item != null) && (item.isDownloadable()) && (this.audioCacheService.hasCachedFile(getCurrentPath())));
      }
    }
    else
    {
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
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate; -1 means no track was shown.
    outState.putInt("Track", this.trackIndex);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The playlist comes from Podcast24395_PlaylistManager and the track from the kept index, or
    // else from the intent's TRACK_INDEX when it is present.
    if (this.playlist == null) {
      this.playlist = Podcast24395_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
    {
      if (this.trackIndex != -1)
      {
        loadTrack(this.trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            loadTrack(index);
          }
        }
      }
    }
    this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    // The audio service is only bound here, with the START action and player type 2 and flag 1
    // creating it if needed; playEpisode starts it.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioConnection, 1);
    }
    if ((!this.cacheServiceBound) && (!this.cacheServiceBinding))
    {
      // The cache service is started as well as bound, so it keeps running past onStop; when
      // already bound its files are selected again as in the connection callback.
      this.cacheServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.cacheConnection, 65);
    }
    else if ((this.cacheServiceBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.switchToFile("audio_cache.dat");
      this.audioCacheService.mergeCacheFile("Podcast24395_cache.dat");
    }
    // Receivers are registered only while their fields are null; onStop unregisters them and
    // clears the fields, so each start registers one set.
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
      }
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
    }
    // Runs last so the bar reflects the loaded track; before the connections arrive this only
    // looks the bar up, and the audio connection binds it again.
    bindSeekBar();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // The cache is saved before unbinding, while audioCacheService is still set.
    AudioCacheService.requestSaveCache(this, this.audioCacheService);
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
      this.audioService = null;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheServiceBinding = false;
      this.audioCacheService = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.fileDownloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    // Cached view references are dropped so they are looked up again after restart.
    this.statusTextView = null;
    this.seekBar = null;
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    // A swatch of -1 keeps the current backgrounds, but the text color is still applied; a text
    // color of -1 makes applyColors use the theme's contrast color.
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
      layout = (LinearLayout)findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyColors(textColor);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
  
  final class PauseClickListener
    implements View.OnClickListener
  {
    private PauseClickListener() {}
    
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }
  
  final class PlayClickListener
    implements View.OnClickListener
  {
    private PlayClickListener() {}
    
    @Override
    public final void onClick(View view)
    {
      // Plays with the preferred mode and always records the analytics Play event, even when
      // playEpisode returns early.
      playEpisode(playbackMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast24395");
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Each branch acts only when the broadcast's URI or file equals the shown track's path, so
      // broadcasts about other episodes are ignored.
      String action = intent.getAction();
      if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
        if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast24395_cache.dat")))) {
          refreshCacheMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath()))) {
          refreshCacheMenuItems();
        }
        return;
      }
      // Every action except DOWNLOADED and ALREADY_IN_CACHE is handled inside this block and
      // returns; those two reach the completion handling at the end.
      if ((!"com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
          {
            // The deleted message stays for 4.5 seconds before the delayed task restores the
            // status from playback state or the cache and refreshes the menus.
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable()
              {
                @Override
                public final void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying()) {
                      showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    } else if (audioService.isPaused()) {
                      showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (audioCacheService != null) {
                      showCacheStatus(audioCacheService.getStatus(getCurrentPath()));
                    }
                  }
                  else if (audioCacheService != null) {
                    showCacheStatus(audioCacheService.getStatus(getCurrentPath()));
                  }
                  refreshCacheMenuItems();
                }
              }, 4500L);
            }
            Toast.makeText(Podcast24395_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
          {
            showCacheStatus(CacheItem.CacheStatus.CANCELLED);
            refreshCacheMenuItems();
          }
          return;
        }
        if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
            refreshCacheMenuItems();
          }
          return;
        }
        if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
          String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
          if ((file != null) && (file.length() > 0) && (file.equals(getCurrentPath())))
          {
            String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATUS");
            if (statusName != null)
            {
              // The STATUS extra must be the exact name of a CacheStatus constant; valueOf throws
              // IllegalArgumentException for any other name.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
              showCacheStatus(status);
              refreshCacheMenuItems();
            }
          }
        }
        return;
      }
      // A completed or already-cached download hides the progress bar and marks the file
      // DOWNLOADED, also saving the service's position when it is playing the shown track.
      String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
      {
        hideDownloadProgress();
        refreshCacheMenuItems();
        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
        if ((audioCacheService != null) && (playlist != null))
        {
          int position;
          if (isPlayingTrack()) {
            position = audioService.getCurrentPosition();
          } else {
            position = -1;
          }
          if (position != -1) {
            audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
          } else {
            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
          }
        }
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts from the audio service update this screen only for the shown track;
      // NOW_PLAYING_TEXT_CHANGED reaches no branch that acts.
      String action = intent.getAction();
      if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev625086.app648218.extra.CURRENT_ITEM");
        // The state applies only for player type 2 when the broadcast's item is the playlist's
        // current item and that is the shown track. Any other state broadcast resets the bar,
        // shows play and stops blinking.
        if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameTrack(playlist.getCurrentItem())))
        {
          // STATE must be the exact name of a PlaybackState constant, or valueOf throws.
          showPlaybackState(AudioService.PlaybackState.valueOf(state));
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateMenuVisibility();
          }
        }
        else
        {
          resetSeekBar();
          updatePlayButtons(false);
          startBlink();
        }
        return;
      }
      if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILE");
        // Only positions for the shown path move the bar; each one is also stored as the file's
        // saved progress.
        if (isPlayingPath(file))
        {
          int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, position);
          }
        }
        return;
      }
      if (!"com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
        {
          int index = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", -1);
          // A new track index is loaded only when it differs from the shown one and the service
          // holds this playlist.
          if ((index != trackIndex) && isPlaylistActive()) {
            loadTrack(index);
          }
          return;
        }
        if (("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) && (audioService != null)) {
          showCacheStatus(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }
  
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Download progress, cancellation and errors from the file downloader update the status text
      // and progress bar for the shown path only.
      String action = intent.getAction();
      if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
        {
          long progressBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", 0L);
          // With a known total the message shows both sizes and the bar works in kilobytes, hiding
          // once progress reaches the max. A total of zero or less shows only the downloaded size.
          if (totalBytes > 0L)
          {
            setStatusMessage(TimeFormatter.formatProgressMessage(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            int progress = TimeFormatter.toKilobytes(progressBytes);
            int max = TimeFormatter.toKilobytes(totalBytes);
            if (downloadProgress == null) {
              Podcast24395_Episode.this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
            }
            if (downloadProgress != null)
            {
              downloadProgress.setMax(max);
              downloadProgress.setProgress(progress);
              downloadProgress.setVisibility(progress < max ? 0 : 8);
            }
          }
          else
          {
            setStatusMessage(TimeFormatter.formatBytesMessage(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          refreshCacheMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
        {
          showCacheStatus(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          refreshCacheMenuItems();
        }
        return;
      }
      if ("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentPath())))
        {
          // A non-empty error message from the broadcast is shown; otherwise the generic ERROR
          // label is used.
          String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            showCacheStatus(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          refreshCacheMenuItems();
        }
      }
    }
  }
}
