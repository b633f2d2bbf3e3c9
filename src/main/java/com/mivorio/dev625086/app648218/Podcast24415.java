/*
 * Drives a podcast episode screen: a RecyclerView lists a Playlist's tracks, a bound AudioService
 * plays them, and a bound AudioCacheService downloads them and keeps a status for each url. The
 * playlist is either built at once from array resources or, when those resources make it
 * expandable, requested from the Podcast24415_PlaylistManager service, whose broadcasts later swap
 * the loaded or expanded list in and hand it to the player. onStart binds both services and
 * registers four LocalBroadcastManager receivers, and onStop unbinds and unregisters them, so the
 * service fields are only usable between those calls. Row menus, buttons and options become
 * intents or calls to those services, while CacheSyncTask brings the cache states in line with the
 * files on storage and with the player.
 */
package com.mivorio.dev625086.app648218;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the adapter's row-click and context-menu listener and as the click listener for the
 * transport controls; onClick tells the controls apart by view id (play, pause, stop, prev, next
 * and the shuffle and repeat indicators).
 */
public class Podcast24415 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnEpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so every instance shares it; isParentReachable is the only method that consults it.
   */
  private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

  /**
   * Category and action strings passed to Analytics.trackEvent from the play, download-and-play
   * and refresh paths; the third argument there is the activity name as a literal.
   */
  private static final String EVENT_TYPE = "Podcast";
  private static final String EVENT_PLAY = "Play";
  private static final String EVENT_REFRESH = "Refresh";

  int themeColor = -1;

  /**
   * Defaults for newly built playlists in expandPlaylist and onCreate; because defaultShuffle is
   * non-null, getPlayOrder returns it without consulting the playlist or the service.
   */
  private static final Playlist.ShuffleMode defaultShuffle = Playlist.ShuffleMode.SEQUENTIAL;
  private static final Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.MANUAL;
  private static final Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;

  /**
   * Starting value of playerType; onStart replaces it with PodcastPreferences.getDefaultPlayMode
   * on every start.
   */
  private static final PlayerType DEFAULT_PLAYER_TYPE = PlayerType.STREAM;

  /**
   * Fully qualified name of the episode detail activity that onEpisodeClick and the go-to-current
   * option open; it is stored as itemClass on every playlist this class builds.
   */
  private static final String PLAYLIST_CLASS = "com.mivorio.dev625086.app648218.Podcast24415_Episode";
  /**
   * Used as the builder name for both the resource-built playlist and the shell that is sent for
   * expanding, so both kinds carry the same name.
   */
  private static final String PLAYLIST_PATH = "Podcast24415/podcast_playlist_25";

  private static final int TOAST_LENGTH_LONG = Toast.LENGTH_LONG;
  private static final int TOAST_LENGTH_SHORT = Toast.LENGTH_SHORT;
  /**
   * Name of the saved playlist file, sent with every LOAD, SAVE and EXPAND request to the playlist
   * manager and with the load intent nested in play intents.
   */
  private static final String PLAYLIST_DATABASE_FILENAME = "Podcast24415_playlist.json";
  /**
   * The cache connection switches the cache service to the shared file and then gives
   * mergeCacheFile this screen's own file; AudioCacheServiceReceiver reacts to a LOADED broadcast
   * only when it names one of these two files.
   */
  private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
  private static final String LOCAL_CACHE_FILENAME = "Podcast24415_cache.dat";
  /**
   * Cache broadcast actions are this prefix plus ".broadcast." and an event name such as
   * DOWNLOADED or ERROR; the filter built in onStart and the comparisons in the receiver must
   * produce the same strings.
   */
  private static final String CACHE_BROADCAST_PREFIX = "com.mivorio.dev625086.app648218" + ".AudioCache";
  /**
   * Name of the shared preferences file in which setRepeatMode stores the chosen mode under
   * REPEAT_MODE_KEY.
   */
  private static final String LAST_PLAYLIST_PREFS_NAME = "com.mivorio.dev625086.app648218" + ".SoundBoardActivity";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * AudioService broadcasts are this prefix plus a dot and an event name, for example
   * ".STATE_CHANGED"; AudioServiceReceiver acts on them only while the service holds this screen's
   * playlist.
   */
  private static final String ACTION_AUDIO_BROADCAST_PREFIX = "com.mivorio.dev625086.app648218" + ".broadcast";

  /**
   * Extra keys shared with the services; sender and receiver must use identical strings, since a
   * getter with an unknown key just returns its default or null.
   */
  private static final String EXTRA_AUDIO_TITLE = "com.mivorio.dev625086.app648218" + ".extra.TITLE";
  private static final String EXTRA_STATE = "com.mivorio.dev625086.app648218" + ".extra.STATE";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev625086.app648218" + ".extra.PLAYER_TYPE";
  private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev625086.app648218" + ".extra.SEEK_POSITION";
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev625086.app648218" + ".extra.TRACK_INDEX";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev625086.app648218" + ".extra.FROM_URI";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev625086.app648218" + ".extra.ERROR_MESSAGE";

  /**
   * 86,400,000 = 24 × 60 × 60 × 1000. onCreate and onRestart pass it to loadPlaylist as the
   * MAX_AGE_MILLISECS extra; onCreate passes 0 instead when the track info dialog was open or a
   * fetch was pending before recreation.
   */
  private static final long CATEGORY_MAX_AGE_MS = 86400000;  // 1 day

  /**
   * LOAD, SAVE and EXPAND are appended to the action prefix for intents sent to the manager;
   * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR are appended
   * to the broadcast prefix for the replies PlaylistManagerReceiver filters on.
   */
  private static final String MANAGEMENT_ACTION_PREFIX = "com.mivorio.dev625086.app648218" + ".Podcast24415.PlaylistManager.action.";
  private static final String MANAGEMENT_BROADCAST_PREFIX = "com.mivorio.dev625086.app648218" + ".Podcast24415.PlaylistManager.broadcast.";
  private static final String EXTRA_STATUS = "com.mivorio.dev625086.app648218" + ".PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev625086.app648218" + ".extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev625086.app648218" + ".extra.PLAYLIST_LOAD_INTENT";

  /**
   * Request code for the system write-settings screen, matched in onActivityResult. It stays apart
   * from 1, 2 and 3, which serve as runtime permission request codes and come back through
   * onRequestPermissionsResult instead.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * When false, onCreateItemContextMenu leaves out both download entries but still offers cancel,
   * stream and the playback entries.
   */
  private static boolean downloadMenuEnabled = true;

  // Local stuff
  private AudioService audioService;
  /**
   * Each receiver is non-null only while registered: onStart creates and registers it when the
   * field is null, and onStop unregisters and nulls it, so a repeated onStart cannot register a
   * duplicate.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Set in onCreate; many methods call recyclerView.getAdapter() without checking the view, so
   * they rely on onCreate having run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until the manager's reply arrives when the playlist is expandable. When the service
   * already holds the same playlist, this field is pointed at the service's instance, so index and
   * mode changes made here are seen by the player too.
   */
  private Playlist playlist;
  private CacheSource episodeFilter;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  /**
   * Keeps the last toolbar color reported by onToolbarSwatchReady; a report of -1 leaves the
   * earlier value.
   */
  private int toolbarColor;

  /**
   * -1 means no pending request. These remember which sound type (menu group 1, 2 or 3) and which
   * row a ringtone request is for while a permission dialog or the settings screen is open;
   * denial, cancel and completion each reset both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private PlayerType playerType = DEFAULT_PLAYER_TYPE;

  /**
   * Last text given to showStatusText; saved in onSaveInstanceState and shown again in onCreate,
   * so a playback error message survives rotation.
   */
  private String statusText;

  /**
   * Saved and restored under the "LastBad7Html" key and compared by isNewErrorHtml; volatile, so
   * any thread reads its latest value.
   */
  volatile String lastErrorHtml;

  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog is
   * shown while a fetch runs and is replaced by the info dialog when showTrackInfo posts its
   * result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Created lazily and reused, so quick taps on shuffle or repeat replace the text of the toast on
   * screen instead of queuing several toasts.
   */
  private Toast toast = null;

  private int unsetMarkerA = -1 & ~(1 << 29);
  private int unsetMarkerB = -1 & ~(1 << 29);

  /**
   * Switches read by onCreateItemContextMenu to add the sound and share entries and by
   * onContextItemSelected before acting on them; shareMenuVisible separately decides whether the
   * options menu keeps its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  protected boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  // SERVICE BINDING - This section manages binding to the service.
  private boolean serviceBound = false;
  /**
   * serviceBound turns true only in onServiceConnected. onStart binds only when neither flag is
   * set, while playTrackAt binds whenever serviceBound is still false; onStop clears both after
   * unbinding.
   */
  private boolean serviceBindRequested = false;
  /**
   * When the player connects, this adopts or feeds the service's playlist, starts a cache sync,
   * carries out any auto-play request that was waiting for the connection, and finally refreshes
   * the options menu, whose go-to-current item depends on audioService.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
      // This is called when the connection with the service has been
      // established. Because we are binding to an explicit
      // service that we know is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.

      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
      serviceBound = true;

      // Both checks matter: an expandable playlist stays null until the manager's broadcast
      // arrives, and in that case PlaylistManagerReceiver hands it to the service instead.
      if (playlist != null && audioService != null) {
        // Get the version that's currently in use by the service, if any.
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases: the service holds a non-empty copy of this playlist, which is adopted; it
        // holds a non-empty other playlist, which keeps playing and is not replaced; or it holds
        // nothing, and this playlist is given to it.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // It's this same playlist, so use the existing instance.
            playlist = servicePlaylist;
            // Each place in this class that gives the service a playlist sets playerType to 2
            // right after.
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            // The adapter may already show the old instance built by refreshEpisodeList, so it is
            // switched to the adopted one.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no playlist yet; assign the current playlist to it.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        }
        // Bring the cache states up to date on a background thread.
        startCacheSync();

        // Now play if needed. As in refreshEpisodeList, playback starts only when the service is
        // stopped, or paused on some other playlist.
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped OR (paused AND other playlist). Example:
        // paused on another screen's playlist gives true; paused on this one gives false, so an
        // auto-play request never overrides a pause here. isCurrentPlaylist is computed after the
        // handover above, so a service that had no playlist now counts as current.
        boolean mayStart = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;
        // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is reset to -1
        // whether or not playback began, so the request fires at most once per activity instance.
        if (autoPlayTrack >= 0) {
          if (mayStart) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstOnResume = false;
        } else if (playFirstOnResume) {
          if (mayStart) {
            playTrackAt(0);
          }
          playFirstOnResume = false;
        }
      }
      // Update menu.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      // Because it is running in our same process, we should never
      // see this happen.
      serviceBound = false;
    }
  };

  // AUDIO CACHE SERVICE
  private AudioCacheService audioCache;
  private boolean audioCacheBound;
  private boolean audioCacheStarted;

  /**
   * Hands the bound cache to the player and the adapter and starts a sync; on disconnect the
   * adapter loses its cache source.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
      // The field is assigned before the sync is started below, because CacheSyncTask copies this
      // reference when it is constructed.
      audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
      audioCacheBound = true;

      // The shared file is selected first and mergeCacheFile is given this screen's own file
      // afterwards; onStart repeats the same pair when the service is already bound.
      audioCache.switchToFile(SHARED_CACHE_FILENAME);
      audioCache.mergeCacheFile(LOCAL_CACHE_FILENAME);

      // Now that the cache is available, is the audio service up to date?
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setCacheEnabled(true);
      }

      // recyclerView is read here without a check, so this depends on onCreate having set it; if
      // the adapter does not exist yet, refreshEpisodeList passes the cache when it builds one.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheSource(audioCache);
      }

      // Bring the cache states up to date on a background thread.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      audioCacheBound = false;
      episodeFilter = null;

      // Rows stop reading cache states from a service that is gone.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheSource((CacheSource) null);
      }
    }
  };

  /**
   * Built while the activity is constructed on the main thread, so Runnables that showTrackInfo
   * and onPrepareDialog post to it run on the UI thread.
   */
  private final Handler uiHandler = new Handler();

  // Rotation of the display when the activity was created.
  private int startRotation = -1;

  private boolean retainingConfiguration;

  // Playlist may be expandable
  private boolean playlistExpandable;

  // MENU UTILITIES
  private MenuItem refreshMenuItem;
  /**
   * The refresh progress lives in refreshMenuItem's action view, which exists only once the
   * options menu is created. startRefreshProgress sets this flag when the item is missing,
   * onCreateOptionsMenu replays the start, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * Set when the playlist is expandable; onCreateOptionsMenu removes the refresh item when it is
   * false.
   */
  private boolean needRefreshAction;

  // BLINKER FOR BUFFERING ANIMATION
  private boolean blinkVisible = false;
  /**
   * Each run shows the current-time view if blinkVisible is true and hides it otherwise, then
   * flips the flag, so successive runs alternate.
   */
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * True from the moment showTrackInfo shows the info dialog until it is confirmed or cancelled;
   * saved in onSaveInstanceState, and onPrepareDialog fills the dialog's views only while it is
   * true.
   */
  boolean showingTrackInfo;
  /**
   * Reads the player position and shows it; a position of -1 is shown as "0:00". It posts itself
   * again after 1000 ms only while the service reports playing, so updates stop on their own once
   * playback pauses or stops, and also once onStop has set seekBar to null.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  // These items are used to store the track info
  int trackInfoScrollY;
  /**
   * Fields shown by the track info dialog, each saved and restored under its own key.
   * applyTrackInfo sets artist, album and year to empty strings, which onPrepareDialog turns into
   * hidden sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched: set before the progress dialog is shown so onPrepareDialog
   * can find it, cleared once a result is shown or the fetch is cancelled, and saved as a
   * Parcelable across recreation.
   */
  AudioItem pendingTrack;

  /**
   * The fetch in progress; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;

  // Track to auto-start play on.
  private int autoPlayTrack = -1;

  /**
   * Checked after autoPlayTrack in onServiceConnected and refreshEpisodeList to start at index 0
   * under the same rule; onCreate sets it to false.
   */
  private boolean playFirstOnResume;

  /**
   * Holds only the newest sync; onStop cancels the task referenced here before it drops the cache.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog and
   * onSaveInstanceState can reach its views.
   */
  private View trackInfoView;

  /**
   * Used by the download-and-play menu entry: the cache receives this PendingIntent as its
   * autoplay intent, and the caller supplies RequestCodes.next() as the uniquifier.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                              int trackIndex, String title, int uniquifier) {
    // The request code must differ for each call. PendingIntents whose intents differ only in
    // extras are otherwise treated as the same one, and with FLAG_IMMUTABLE alone (which Android 12
    // and later demand) the existing one is returned with its old extras. The track index and
    // title would then be lost.
    return PendingIntent.getService(context, uniquifier, buildPlayIntent(context, playlist, trackIndex, title), PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The extras carry the track index, player type 2, the playlist id when a playlist is given, the
   * manager's action prefix, the title when it is non-empty, and a nested PendingIntent that
   * starts the manager's load of PLAYLIST_DATABASE_FILENAME when sent.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    // Send a client intent to the service to handle the action.
    Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast24415_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra(EXTRA_AUDIO_TITLE, title);
    }
    Intent loadIntent = Podcast24415_PlaylistManager.createLoadIntent(context, PLAYLIST_DATABASE_FILENAME);
    intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
    return intent;
  }

  /**
   * Builds the share text for one track. With no title, the url alone is used; with a title, any
   * non-empty artist, album and date follow in parentheses, then a space and the url. Example:
   * title "Ep 1", artist "Host", no album and a publishedDate give "Ep 1 (Host, date) " plus the
   * url, where date is the publishedDate parsed by DateParser and formatted as an abbreviated
   * date. The result is wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem track) {
    String description = "";
    if (track != null) {
      String title = track.title;
      if (title == null || title.length() <= 0) {
        String trackName = track.url;
        if (trackName != null && trackName.length() > 0) {
          description = track.url;
        }
      } else {
        String artist = track.artist;
        String album = track.album;
        String year = track.publishedDate;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Each part after the first is preceded by ", ", so a lone album or a lone date starts
        // right after the opening parenthesis.
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              Date d = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else {
            if (hasAlbum) {
              title = title + album;
              if (hasYear) {
                Date d = DateParser.parse(year);
                title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }
            } else {
              if (hasYear) {
                Date d = DateParser.parse(year);
                title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }
            }
          }
          title = title + ")";
        }
        // On this branch the title was non-empty from the start and only grew, so the space before
        // the url is added in every case.
        if (title.length() > 0) {
          title += " ";
        }
        description = title + track.url;
      }
    }
    // A null track, or one with neither title nor url, leaves description empty, and listening_to
    // is then formatted with an empty argument.
    return getString(R.string.listening_to, description);
  }

  // BROADCAST RECEIVERS
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Registered in onStart for seven cache actions and unregistered in onStop;
     * LocalBroadcastManager delivers on the main thread, the same thread that runs the activity's
     * other methods.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // A status change can concern any row, so the whole list is redrawn.
      if ((CACHE_BROADCAST_PREFIX + ".broadcast.STATUS_CHANGE").equals(action)) {
        // Update the visible state of the files.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ((CACHE_BROADCAST_PREFIX + ".broadcast.DOWNLOADED").equals(action)
          || (CACHE_BROADCAST_PREFIX + ".broadcast.ALREADY_IN_CACHE").equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0 && playlist != null) {
          playlist.indexOf(fromUri);
        }
      } else if ((CACHE_BROADCAST_PREFIX + ".broadcast.DELETED").equals(action)) {
        // The toast is shown only when the deleted url belongs to this playlist, so deletions made
        // for other screens stay silent here.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0
            && playlist != null && playlist.indexOf(fromUri) != -1) {
          Toast.makeText(Podcast24415.this, R.string.downloaded_file_deleted,
              Podcast24415.TOAST_LENGTH_LONG).show();
        }
      } else if ((CACHE_BROADCAST_PREFIX + ".broadcast.LOADED").equals(action)) {
        // Only the two cache files this screen uses trigger a resync and a redraw; LOADED
        // broadcasts naming other files are ignored.
        String cacheFile = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
        if (cacheFile != null
            && (cacheFile.equals(SHARED_CACHE_FILENAME)
            || cacheFile.equals(LOCAL_CACHE_FILENAME))) {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ((CACHE_BROADCAST_PREFIX + ".broadcast.CANCELLED").equals(action)) {
        // Nothing to do.
      } else if ((CACHE_BROADCAST_PREFIX + ".broadcast.ERROR").equals(action)) {
        // Empty or missing messages are dropped instead of showing a blank toast.
        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast24415.this, errorMessage, Podcast24415.TOAST_LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Registered in onStart for five player actions: STATE_CHANGED redraws the rows,
   * POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message in place of the
   * track title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // The player is shared by all screens, so events are ignored unless it holds this screen's
      // playlist; otherwise another screen's playback would move this seek bar.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ((ACTION_AUDIO_BROADCAST_PREFIX + ".STATE_CHANGED").equals(action)) {
        String state = intent.getStringExtra(EXTRA_STATE);
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ((ACTION_AUDIO_BROADCAST_PREFIX + ".POSITION_CHANGED").equals(action)) {
        if (seekBar != null) {
          // A missing extra reads as position 0.
          int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        }
      } else if ((ACTION_AUDIO_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED").equals(action)) {
        // Nothing to do.
      } else if ((ACTION_AUDIO_BROADCAST_PREFIX + ".TRACK_CHANGED").equals(action)) {
        // Nothing to do.
      } else if ((ACTION_AUDIO_BROADCAST_PREFIX + ".ERROR").equals(action)) {
        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        // showStatusText also stores the message, so it is shown again after recreation.
        if (errorMessage != null) {
          showStatusText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the manager's replies: a loaded or expanded playlist replaces the current one, a
   * failed load falls back to expanding, and an expand error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ((MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
        // Decided before the swap: the service takes the new instance when it has no playlist or
        // holds this one, so a playlist it got from another screen is not replaced.
        boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The loaded instance brings its own repeat and shuffle values; the current instance's
        // choice, or the defaults when there was none, is copied over so a reload does not reset
        // them.
        Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : getRepeat();
        Playlist.ShuffleMode currentShuffle = playlist != null ? playlist.shuffleMode : getPlayOrder();
        Playlist loaded = Podcast24415_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = currentRepeat;
          playlist.shuffleMode = currentShuffle;
          // syncWithServicePlaylist runs before the list is refreshed, so the list opens with the
          // service's current track selected; savePlaylist then hands the result back to the
          // manager.
          syncWithServicePlaylist(playlist);
          refreshEpisodeList();
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ((MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
        // With nothing saved to load, the list is rebuilt from resources instead, and that request
        // asks the manager to save the result.
        expandPlaylist();
      } else if ((MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
        // Mirrors PLAYLIST_LOADED except that no save is requested here, because expandPlaylist
        // already sent SAVE_AFTER_EXPANDING, and the refresh progress is stopped.
        boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : getRepeat();
        Playlist.ShuffleMode currentShuffle = playlist != null ? playlist.shuffleMode : getPlayOrder();
        Playlist expanded = Podcast24415_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = currentRepeat;
          playlist.shuffleMode = currentShuffle;
          syncWithServicePlaylist(playlist);
          refreshEpisodeList();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshProgress();
      } else if ((MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
      } else if ((MANAGEMENT_BROADCAST_PREFIX + "ERROR").equals(action)) {
        // PlaylistStatus.valueOf throws IllegalArgumentException for a string that names no
        // constant; only ERROR_EXPANDING has an effect, ending the refresh progress that
        // expandPlaylist started.
        String status = intent.getStringExtra(EXTRA_STATUS);
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Moves the loaded playlist's current track to match the service's playlist,
  // then hands the playlist to the service.
  private void syncWithServicePlaylist(Playlist loadedPlaylist) {
    // Does nothing without a service or a loaded playlist. If the service holds a playlist that is
    // neither this object nor the same playlist, the method returns without handing anything over.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // Callers assign the loaded playlist to the playlist field before calling, so this
        // compares against the same object as loadedPlaylist; when the service already holds it,
        // the index search below is skipped.
        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // The service's own index is trusted only if the item there is the item it is playing;
          // otherwise the playing item is looked up in the loaded playlist, first as an item and
          // then by url, and -1 results when nothing plays or nothing matches.
          int servicePos = servicePlaylist.getCurrentIndex();
          if (servicePos == -1
              || !AudioItem.isSameItem(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              servicePos = loadedPlaylist.indexOfItem(currentTrack);
              if (servicePos == -1) {
                servicePos = loadedPlaylist.indexOf(currentTrack.url);
              }
            } else {
              servicePos = -1;
            }
          }
          // An index that is not valid in the loaded playlist, such as -1, leaves its current
          // index untouched.
          if (loadedPlaylist.isValidIndex(servicePos)) {
            loadedPlaylist.setCurrentIndex(servicePos);
          }
        }
        // Make the loaded playlist's state match the service's.
        loadedPlaylist.playbackState = audioService.getState();
      }
      // Bring the audio service up to date with the new playlist.
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 2;
    }
  }

  // True when the address differs from the last one that failed.
  private boolean isNewErrorHtml(String html) {
    // A null url counts as not new, as does the url stored in lastErrorHtml; onPrepareDialog then
    // shows empty stream info instead of starting a fetch.
    return html != null && !html.equals(lastErrorHtml);
  }

  /**
   * Asks the manager to rebuild the playlist from the four track arrays, starting from an empty
   * playlist with this screen's name, source, modes and item class, and to save the result to
   * PLAYLIST_DATABASE_FILENAME. The progress started here ends when PlaylistManagerReceiver gets
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent(MANAGEMENT_ACTION_PREFIX + "EXPAND", null, getApplicationContext(),
            Podcast24415_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PLAYLIST_PATH;
    builder.source = playlistSource;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = defaultRepeat;
    builder.itemClass = PLAYLIST_CLASS;

    // startService only queues the intent, so the shell playlist is already the manager's current
    // playlist before the EXPAND action can be handled.
    Podcast24415_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast24415_track_files);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast24415_track_titles);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast24415_track_descriptions);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast24415_track_types);

    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_DATABASE_FILENAME);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }

  // Display the current playlist, creating the adapter if needed.
  private void refreshEpisodeList() {
    if (recyclerView == null) {
      return;
    }
    // The first call builds the adapter with this activity as all three listeners and whatever
    // audioCache holds, possibly null; later calls keep the adapter and swap in the playlist,
    // passing the cache only when bound so a known source is not cleared.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          audioCache, R.layout.podcast_list_row_podcast24415));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCache != null) {
          adapter.setCacheSource(audioCache);
        }
      }
    }
    // The saved row is applied after the data is set, so the scroll target exists in the list.
    restoreScrollPosition();

    // Same start rule as onServiceConnected; whichever of the two first finds both service and
    // playlist present acts on the request, and each resets it so it fires once.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!playFirstOnResume) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrackAt(0);
        }
      }
      playFirstOnResume = false;
    }
  }

  /**
   * Makes trackIndex current, hands the playlist to the service and sends it a play intent for
   * that index. The item comes from the adapter, so apart from setting the index nothing happens
   * while the adapter or audioService is missing. A saved position of 0 or more is sent as SEEK_TO
   * so playback resumes there; a negative one sends none.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

      // If we have been playing this item before, get the
      // saved play position.
      if (audioCache != null) {
        int seekTo = audioCache.getSavedPosition(item.url);
        if (seekTo >= 0) {
          intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
        }
      }
      startService(intent);

      // Cleared so the next showStatusText looks the view up again.
      trackTitleView = null;

      // The play intent doubles as the bind intent when no connection exists yet;
      // serviceBindRequested keeps onStart from binding a second time.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks run in order, each failure ending in a toast: external storage mounted, a playlist
   * present, a valid index, not a live stream, and telephony present when the target is the
   * ringtone. Only then is SetRingtoneService started with the item, the playlist's asset folder
   * and the type. The failure messages call getRingtoneTypeLabel, which throws for any value other
   * than the three RingtoneManager types.
   */
  private void setRingtoneForItem(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selected = null;
        if (playlist.isValidIndex(trackIndex)) {
          selected = playlist.getItem(trackIndex);
        }
        if (selected != null) {
          if (selected.isLiveStream()) {
            String errorMessage =
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(Podcast24415.this, errorMessage, Podcast24415.TOAST_LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Podcast24415.this, R.string.unable_to_set_ringtone_on_wifi, Podcast24415.TOAST_LENGTH_LONG).show();
            } else {
              // Start a service to set the ringtone in the background.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", selected);
              intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
              intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(intent);
            }
          }
        } else {
          Toast.makeText(Podcast24415.this, R.string.error_could_not_get_selected_item, Podcast24415.TOAST_LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Podcast24415.this, R.string.error_no_playlist, Podcast24415.TOAST_LENGTH_LONG).show();
      }
    } else {
      String errorMessage =
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
      Toast.makeText(Podcast24415.this, errorMessage, Podcast24415.TOAST_LENGTH_LONG).show();
    }
  }

  /**
   * RingtoneManager's constants are TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so menu
   * groups 1, 2 and 3 are not types themselves: group 3 passed here unconverted would throw.
   * setRingtoneWithPermission and onRequestPermissionsResult do the conversion.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    String targetTypeLabel;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        targetTypeLabel = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        targetTypeLabel = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        targetTypeLabel = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return targetTypeLabel;
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument; the cancel
   * listener covers dismissal by back or by touching outside, which clicks neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * "Podcast" lowercased gives "podcast_event".
   */
  private static String getEventName() {
    return EVENT_TYPE.toLowerCase() + "_event";
  }

  /**
   * Reads the row saved by saveListState from the activity's private preferences, defaulting to 0
   * on the first run.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int topItem = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(topItem);
      }
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's playback state and current index, in
   * the activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
   * row is fully visible, as with an empty list, and that is stored as 0. commit writes
   * synchronously before the caller continues.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topItem == -1) {
        topItem = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", topItem);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist and stores its name in the shared preferences
   * file; the options menu passes null for a silent change, while the repeat button passes a
   * message that goes out through the reused toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences preferences = getSharedPreferences(LAST_PLAYLIST_PREFS_NAME,
        Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(Podcast24415.this, "", Podcast24415.TOAST_LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Always OFF; used only when there is no playlist to read the mode from.
   */
  private static Playlist.RepeatMode getRepeat() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Returns defaultShuffle when it is set; otherwise it falls back to the playlist's mode, then
   * the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode order = defaultShuffle;
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      } else if (audioService != null) {
        order = audioService.getPlayOrder();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * True whenever the service holds this screen's playlist, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isCurrentPlaylist =
        audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    return isCurrentPlaylist;
  }

  /**
   * Before Android 6.0 (API 23) this permission is granted at install, so only newer versions need
   * the check.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(Podcast24415.this);
    }
    return canWriteSettings;
  }

  /**
   * The request is recorded first so onActivityResult can resume it. OK opens the system
   * write-settings screen for this package under request code 50; cancel, any other button or
   * dismissal forgets the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // Ask the system for the permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package in this URI names the app whose setting the screen changes, so it
                // must match the application id.
                intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Keeps the text for onSaveInstanceState and finds the title view lazily, since playTrackAt and
   * onStop drop the cached reference.
   */
  private void showStatusText(String statusText) {
    this.statusText = statusText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Looks the view up on first use and reuses it afterwards.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * A fresh task is made each time because an AsyncTask can be executed only once; the field keeps
   * only the newest. execute runs tasks one after another on a shared serial executor, so
   * overlapping syncs queue up instead of running together.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute(new Void[0]);
    }
  }

  /**
   * Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the refresh item present, its action view is expanded now; without it the start is
   * deferred through startProgressWhenReady until onCreateOptionsMenu finds the item.
   */
  private void startRefreshProgress() {
    boolean deferProgress;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      deferProgress = false;
    } else {
      deferProgress = true;
    }
    startProgressWhenReady = deferProgress;
  }

  /**
   * Also drops a deferred start, so a refresh that ends before the menu exists never shows
   * progress.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED swaps the list in, and
   * PLAYLIST_NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMS) {
    Intent intent =
        new Intent(MANAGEMENT_ACTION_PREFIX + "LOAD", null, this,
            Podcast24415_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_DATABASE_FILENAME);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    startService(intent);
  }

  /**
   * The playlist is published as the manager's current playlist before startService queues the
   * SAVE intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent(MANAGEMENT_ACTION_PREFIX + "SAVE", null, this,
        Podcast24415_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_DATABASE_FILENAME);
    Podcast24415_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Opens the episode detail screen for the selected item.
  @Override
  public final void onEpisodeClick(int trackIndex) {
    // Negative indices are ignored. The playlist is shared with the episode screen through the
    // manager's static current playlist, and with CLEAR_TOP an episode screen already in the task
    // is reused after the activities above it are closed. The intent goes out through
    // AdLoader.launch wrapped in an IntentLauncher rather than through startActivity.
    if (trackIndex < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast24415_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    Podcast24415_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.launch(this, new IntentLauncher(this, intent));
  }

  // Fills the context menu for a list item.
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's group id names the action and its item id carries the row position, which
    // onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11
    // download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
    // 19 delete.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Cache-dependent entries appear only while the cache service is bound; the sound, share and
      // info entries are added either way.
      if (audioCache != null) {
        boolean isCurrentTrack = true;
        // This branch covers remote downloadable tracks without a cached copy; local files, tracks
        // that cannot be downloaded and cached tracks take the else branch with plain playback
        // controls.
        if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCache.hasCachedFile(item.url)) {
          if (downloadMenuEnabled) {
            CacheItem.CacheStatus status;
            // Download is offered unless the url is queued, downloading, downloaded or playing; a
            // streaming url still gets plain download but not download and play. Example: status
            // STREAMING adds only group 12.
            boolean canDownload = audioCache != null
                && (status = audioCache.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
            if (canDownload) {
              if (audioCache.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if (audioCache != null && audioCache.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheStatus streamStatus;
          // Stream is offered unless the url is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = audioCache != null
              && (streamStatus = audioCache.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
              && streamStatus != CacheItem.CacheStatus.DOWNLOADING
              && streamStatus != CacheItem.CacheStatus.DOWNLOADED
              && streamStatus != CacheItem.CacheStatus.PLAYING;
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // The row counts as current only when the service holds this playlist and the row is its
          // active index, so isCurrentTrack being true also means audioService is non-null below.
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
              || !playlist.isActiveIndex(position)) {
            isCurrentTrack = false;
          }
          if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCache.getSavedPosition(item.url) > 0) {
            // For a track that is not current, rewind is offered when a saved position beyond 0
            // exists, since rewinding then resets that saved position.
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
              || !playlist.isActiveIndex(position)) {
            isCurrentTrack = false;
          }
          // Here the state comes from the playlist, not the service. Example: a current track in
          // Preparing gets play, pause and stop; a track that is not current gets play, plus
          // rewind and delete where they apply.
          AudioService.PlaybackState state = playlist.playbackState;
          if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCache.getSavedPosition(item.url) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only when a cached file for the url exists.
          if (item != null && audioCache.hasCachedFile(item.url)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (ringtoneEnabled) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  // When a context menu item is selected in the list, this is called.
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 goes to the base class untouched, as does any unknown group. Every known
    // group returns true, even when its action is switched off or there is no playlist.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1: {
        // Ringtone
        if (ringtoneEnabled) {
          // The group number 1, 2 or 3 doubles as the permission request code; system
          // write-settings access comes first, and onActivityResult resumes with
          // setRingtoneWithPermission once it is granted.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
      }
      break;
      case 2: {
        // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
      }
      break;
      case 3: {
        // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
      }
      break;
      case 4: {
        // Share
        if (shareEnabled) {
          // The text from describeTrack is sent as plain text through ACTION_SEND; an empty text
          // is replaced by listening_to with the app name.
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              String description = describeTrack(track);
              if (description.length() == 0) {
                description = getString(R.string.listening_to,
                    AppUtils.getAppName(Podcast24415.this, themeColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(Podcast24415.this, R.string.error_could_not_get_selected_item,
                  Podcast24415.TOAST_LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Podcast24415.this, R.string.error_no_playlist, Podcast24415.TOAST_LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;
      case 6: {
        // Track info
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            // pendingTrack must be set before showDialog, because showDialog runs onPrepareDialog,
            // which reads it to start the fetch.
            this.pendingTrack = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      }
      break;
      case 11: {
        // Download and play
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          // Only works for remote streams that aren't live.
          if (track != null && track.isDownloadable() && !track.isLiveStream()) {
            int uniquifier = RequestCodes.next();
            PendingIntent autoplayIntent = buildPlayPendingIntent(
                Podcast24415.this, playlist, trackIndex, track.title, uniquifier);
            if (autoplayIntent != null) {
              // With the cache bound it is called directly; otherwise a DOWNLOAD intent with the
              // url, the autoplay flag and the PendingIntent starts the cache service.
              if (audioCache != null) {
                audioCache.downloadFile(track.url, false, true, autoplayIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, track.url);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent(EVENT_TYPE, EVENT_PLAY, "Podcast24415");
            } else {
              Toast.makeText(Podcast24415.this, R.string.error_unable_to_start_audio_service,
                  Podcast24415.TOAST_LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      case 12: {
        // Download
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null && track.isDownloadable() && !track.isLiveStream()) {
            // Same fallback as download and play but without autoplay: a DOWNLOAD intent when
            // unbound, a direct call otherwise.
            if (audioCache == null) {
              Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, track.url);
              intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCache.download(track.url, false);
            }
          }
        }
      }
      break;
      case 13: {
        // Cancel download
        if (playlist != null && audioCache != null) {
          // Acts only with a bound cache, the only case in which the menu offers cancel.
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            audioCache.cancelDownload(track.url);
          }
        }
      }
      break;
      case 14:
      // Stream and play both go through playTrackAt.
      case 15: {
        // Stream or play
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_TYPE, EVENT_PLAY, "Podcast24415");
      }
      break;
      case 16: {
        // Pause
        if (audioService != null && playlist != null) {
          // Acts only when the row is the active track of the playlist the service holds, so a
          // menu opened earlier cannot pause or stop playback of something else; stop below uses
          // the same guard.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex)) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
      }
      break;
      case 17: {
        // Stop
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex)) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
      }
      break;
      case 18: {
        // Rewind
        if (audioService != null && playlist != null) {
          // For the current track the player seeks to 0 and the saved position is reset; for any
          // other row only the saved position is reset. The list is redrawn only when one of these
          // happened.
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(trackIndex)) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            audioService.seekTo(0);
            if (audioCache != null) {
              audioCache.setProgress(playlist.getUrl(trackIndex), 0);
            }
            changed = true;
          } else if (audioCache != null) {
            audioCache.setProgress(playlist.getUrl(trackIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
      case 19: {
        // Delete
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            // Mirrors download: a direct call when bound, otherwise a DELETE intent to the cache
            // service; the resulting DELETED broadcast shows the toast.
            if (audioCache == null) {
              Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, track.url);
              startService(intent);
            } else {
              audioCache.deleteCachedFile(track.url);
            }
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving here lets refreshEpisodeList return to the same row after the activity comes back or
    // is recreated.
    saveListState();

    retainingConfiguration = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfiguration = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast24415_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_TYPE;
  }

  /**
   * -1 means no color, so the earlier color is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarItemColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
    }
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
  protected boolean isParentReachable() {
    // Asks appHelper with the literal "material".
    return Podcast24415.appHelper.isReachable(this, "material");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Codes 1 to 3 are the context-menu groups; each is turned into its RingtoneManager type, for
    // example 3 into TYPE_ALARM. An empty grantResults array, as after an interrupted request,
    // counts as denied.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The reset runs after the switch because the grant branches still read pendingTrackIndex; it
    // runs for every request code, including those passed to the base class.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The request is recorded before the check so the rationale dialog and
   * onRequestPermissionsResult can use it. Below Android 10 without storage permission it asks for
   * the permission, through an explanation dialog when the system says one is due, using the group
   * number as request code; otherwise it maps the group to a RingtoneManager type at once and
   * clears the request.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // From Android 10 the sound goes into the media store without the permission (and it is no
    // longer granted).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // See if we need rationale for external storage
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Cancel or dismissal forgets the request; OK passes pendingRequestCode, the value just
        // stored, to requestPermissions.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // Ask the system for the permission
                    ActivityCompat.requestPermissions(
                        Podcast24415.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation is needed; we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // We have permission
      switch (requestCode) {
        // Example: group 2 becomes RingtoneManager.TYPE_NOTIFICATION; any other code does nothing
        // but still clears the pending request.
        case 1:
          setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE, as on devices
   * without a phone radio, counts as none. Only the ringtone target depends on it.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    // See if the device has telephony
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not consulted; canWriteSettings re-reads the actual grant. When granted,
    // setRingtoneWithPermission continues and may still ask for storage permission; when not, the
    // request is dropped. Every code, this one included, is passed on to the base class
    // afterwards.
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE:
        // See if we really have the permission now.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The ad goes into the contentAdLayout container of the audio_main layout.
    AdLoader.loadAd(Podcast24415.this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are read again: EXPANDED status leads to a new expand and SAVED to
    // a load with CATEGORY_MAX_AGE_MS; any other status leaves the list as it is.
    if (playlistExpandable) {
      AdLoader.reload();

      PlaylistStatus status = Podcast24415_PlaylistManager.readStatus(Podcast24415.this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(CATEGORY_MAX_AGE_MS);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Read on every start, so a mode changed on the PodcastPreferences screen is picked up on
    // return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // BIND_AUTO_CREATE creates the player service if needed; the connection callback does the rest
    // once it connects.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent =
          new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 2);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound, so it keeps running after onStop unbinds it
    // until it is stopped; audioCacheStarted stops a second start and bind while the first
    // connection is still pending. When already bound, the files are selected again as the
    // connection callback does.
    if (!audioCacheBound && !audioCacheStarted) {
      audioCacheStarted = true;
      Intent intent =
          new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(),
              AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_IMPORTANT
          | Context.BIND_AUTO_CREATE);
    } else if (audioCacheBound && audioCache != null) {
      audioCache.switchToFile(SHARED_CACHE_FILENAME);
      audioCache.mergeCacheFile(LOCAL_CACHE_FILENAME);
    }

    if (audioCacheReceiver == null) {
      IntentFilter filter =
          new IntentFilter(CACHE_BROADCAST_PREFIX + ".broadcast.DOWNLOADED");
      filter.addAction(CACHE_BROADCAST_PREFIX + ".broadcast.STATUS_CHANGE");
      filter.addAction(CACHE_BROADCAST_PREFIX + ".broadcast.ALREADY_IN_CACHE");
      filter.addAction(CACHE_BROADCAST_PREFIX + ".broadcast.DELETED");
      filter.addAction(CACHE_BROADCAST_PREFIX + ".broadcast.LOADED");
      filter.addAction(CACHE_BROADCAST_PREFIX + ".broadcast.CANCELLED");
      filter.addAction(CACHE_BROADCAST_PREFIX + ".broadcast.ERROR");
      // Adding CATEGORY_DEFAULT to a filter does not exclude intents that carry no category, so
      // broadcasts without categories still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter(ACTION_AUDIO_BROADCAST_PREFIX + ".STATE_CHANGED");
      filter.addAction(ACTION_AUDIO_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(ACTION_AUDIO_BROADCAST_PREFIX + ".POSITION_CHANGED");
      filter.addAction(ACTION_AUDIO_BROADCAST_PREFIX + ".TRACK_CHANGED");
      filter.addAction(ACTION_AUDIO_BROADCAST_PREFIX + ".ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_LOADED");
      filter.addAction(MANAGEMENT_BROADCAST_PREFIX
          + "PLAYLIST_NOT_LOADED");
      filter.addAction(MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_SAVED");
      filter.addAction(MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
      filter.addAction(MANAGEMENT_BROADCAST_PREFIX + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saved only for an expandable playlist and only when no save is already running.
    if (playlistExpandable && !Podcast24415_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // Rows stop reading from the cache before it is unbound.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCacheSource((CacheSource) null);
    }

    // Called while audioCache still holds the bound instance; it is nulled just below.
    AudioCacheService.requestSaveCache(Podcast24415.this, audioCache);

    if (audioCacheBound) {
      unbindService(cacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCache = null;
    }

    if (audioCacheReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so later lookups go through findViewById again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and plays its current index, or 0 without a
      // playlist; pause and stop go to the service whatever playlist it holds.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE, 2);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent(EVENT_TYPE, EVENT_PLAY, "Podcast24415");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service holds this playlist, prev and next become rewind and skip intents to
        // the player; otherwise only the playlist's own index moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Podcast24415.this, R.string.error_no_playlist, Podcast24415.TOAST_LENGTH_LONG)
              .show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Podcast24415.this, R.string.error_no_playlist, Podcast24415.TOAST_LENGTH_LONG)
              .show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL. Unlike repeat, the choice is not
        // written to preferences.
        Playlist.ShuffleMode currentMode = playlist != null ? playlist.shuffleMode : getPlayOrder();
        String toastMessage;
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          currentMode = Playlist.ShuffleMode.SHUFFLE;
          toastMessage = getString(R.string.audio_shuffle_is_on);
        } else {
          currentMode = Playlist.ShuffleMode.SEQUENTIAL;
          toastMessage = getString(R.string.audio_shuffle_is_off);
        }
        // The playlist is the service's too while it plays this playlist.
        if (playlist != null) {
          playlist.shuffleMode = currentMode;
        }
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(toastMessage);
        toast.show();
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode in the
        // toast.
        Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : getRepeat();
        switch (currentRepeat) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The keys here must match those onCreate reads back; the scroll offset is taken from the live
   * dialog only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Saved so onPrepareDialog can scroll the reopened dialog back to the same place.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The dialog work is posted to uiHandler, so a caller off the main thread still has it done on
   * the UI thread, while the task and pending fields are cleared at once. On the UI thread the
   * progress dialog is removed, the fields are filled, the scroll is reset to the top and the info
   * dialog is shown.
   */
  void showTrackInfo(final AudioItem selectedTrack, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrack = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {

        @Override
        public void run() {
          // removeDialog drops the managed progress dialog entirely, so it is not restored after a
          // recreation.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          applyTrackInfo(selectedTrack, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewErrorHtml(selectedTrack.url);
        }
      });
    }
  }

  // Fills the track info fields shown by the track info dialog.
  private void applyTrackInfo(AudioItem selectedTrack, StreamInfo info) {
    String onlineInfo;
    // Compared by reference with StreamInfo.empty(). With info, the title gains two line breaks
    // and the now-playing text when that is non-empty, and the online block lists status, current
    // and unique listeners, peak, maximum and bitrate on separate lines. Without it the block is
    // empty, which hides that section.
    if (info != null && info != StreamInfo.empty()) {
      String br = System.getProperty("line.separator");
      trackInfoTitle = info.getNowPlaying().length() > 0
          ? selectedTrack.title + br + br + info.getNowPlaying() : selectedTrack.title;
      onlineInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + br
          + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
          Integer.valueOf(info.uniqueListeners))
          + br
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
          + br
          + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
          + br
          + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      trackInfoTitle = selectedTrack.title;
      onlineInfo = "";
    }
    trackInfoShoutcast = onlineInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the track itself on both branches, never from the stream info.
    trackInfoDescription = selectedTrack.description;
  }

  /**
   * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
   * (Podcast24415TrackInfoResultCallback, Podcast24415ShowTrackInfoTask) then fill every field of
   * the dialog, and onSaveInstanceState saves no fetch that has finished.
   */
  static void clearTrackInfoFields(Podcast24415 podcast) {
    podcast.trackInfoTask = null;
    podcast.pendingTrack = null;
  }

  /**
   * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs onPrepareDialog,
   * which fills the dialog's views from the fields.
   */
  static void bindTrackInfoView(Podcast24415 podcast) {
  }

  /**
   * The track info dialog opens at its top, as showTrackInfo leaves it.
   */
  static void resetTrackInfoState(Podcast24415 podcast) {
    podcast.trackInfoScrollY = 0;
  }

  /**
   * Runs once per id until removeDialog. The info dialog's OK and cancel clear showingTrackInfo so
   * a closed dialog is not restored. Cancelling the progress dialog stops the fetch, forgets the
   * pending track and removes the dialog; with no task stored, the cancel only dismisses it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });

        dialog = builder.create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog pdialog = new ProgressDialog(this);
        dialog = pdialog;
        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);

        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before each showing of a managed dialog, so the info dialog is refilled from the fields
    // every time.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // An empty or missing title falls back to the track_has_no_title string.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          // Artist info first.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // A section's heading, divider line and text are shown together for a non-empty value
          // and set to GONE otherwise; the album, year, stream and description sections below
          // follow the same pattern.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          // Album info.
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout, when the description's height is
              // known.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
      case DIALOG_GETTING_TRACK_INFO: {
        // Starts a fetch by track kind: live streams get stream info, local assets have their tags
        // read through an asset file descriptor, and other tracks get remote metadata. Each task
        // is stored in trackInfoTask so the progress dialog's cancel can reach it.
        final AudioItem selectedTrack = pendingTrack;
        if (selectedTrack != null) {
          if (selectedTrack.isLiveStream()) {
            // Live stream -- download info
            if (!isNewErrorHtml(selectedTrack.url)) {
              // For a null url, or the one held in lastErrorHtml, empty info is shown at once and
              // no task starts.
              showTrackInfo(selectedTrack, StreamInfo.empty());
              break;
            }
            this.pendingTrack = selectedTrack;
            RemoteTrackInfoTask.Listener listener = new Podcast24415StreamInfoListener(this, selectedTrack);
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{selectedTrack.url});
          } else {
            // Other tracks -- read the file's tags
            this.pendingTrack = selectedTrack;
            TrackInfoCallback listener = new Podcast24415TrackInfoResultCallback(this, selectedTrack);
            if (selectedTrack.isLocalAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(listener);
              trackInfoTask = assetTask;
              try {
                // Example: assetDir "audio" and url "ep1.mp3" open "audio/ep1.mp3"; a null or
                // empty assetDir opens the url as given.
                String fullPath = selectedTrack.url;
                String prefix = playlist != null ? playlist.assetDir : null;
                if (prefix != null && !"".equals(prefix)) {
                  fullPath = prefix + "/" + fullPath;
                }
                // openFd fails with an IOException when the asset is missing or is stored
                // compressed in the package.
                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();

                trackInfoTask = null;
                pendingTrack = null;
                if (uiHandler != null) {
                  uiHandler.post(new Podcast24415ShowTrackInfoTask(this, selectedTrack));
                }
                // After the failure, break leaves the dialog switch without starting a task.
                break;
              }
            } else {
              RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{selectedTrack.url});
            }
          }
        } else {
          // Without a pending track there is nothing to fetch: the progress dialog is removed and
          // the error toast shown instead.
          if (uiHandler != null) {
            uiHandler.post(new Podcast24415ErrorToastRunnable(this));
          }
        }
      }
      break;
    }
  }

  /**
   * The share item stays as an always-shown icon or is removed; the refresh item is kept and
   * remembered only when needRefreshAction is set, and a deferred refresh progress starts once the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuVisible) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean result = super.onCreateOptionsMenu(inflater, menu, true);
    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shown only when the service holds this playlist and it has a current index, the same test
    // the handler applies; onServiceConnected invalidates the menu so this runs again once the
    // service is known.
    MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
    if (goToCurrent != null) {
      boolean canGoToCurrent = false;
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentPlaylistPosition = playlist.getCurrentIndex();
        canGoToCurrent = isCurrentPlaylist && currentPlaylistPosition != -1;
      }
      goToCurrent.setVisible(canGoToCurrent);
    }

    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // consumed ends true for each handled item; an intent set in a case is started after the
    // switch, and anything left unconsumed goes to the base class.
    boolean consumed = false;
    Intent intent = null;
    final int itemId = item.getItemId();
    switch (itemId) {
      case R.id.share: {
        String description = "";
        // With an active player, the share text is its now-playing text inside listening_to,
        // skipped when it equals the no_track string, followed by the playing url. Example:
        // now-playing "Ep 3" gives the listening_to text for "Ep 3", a space, then the url.
        if (audioService != null && audioService.isActive()) {
          // Use the audio service description -- where it's playing.
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            if (description.length() > 0) {
              description += " ";
            }
            description += track.url;
          }
        } else {
          // Use the playlist's current track.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without an active player the playlist's current track is described the same way as a
            // row share.
            AudioItem track = playlist.getCurrentItem();
            description = describeTrack(track);
          }
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to,
              AppUtils.getAppName(Podcast24415.this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(shareIntent);
        consumed = true;
      }
      break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        // The playlist is the service's too while it plays this playlist.
        if (playlist != null) {
          // The shuffle items count as handled only with a playlist present; without one the base
          // class sees the item.
          playlist.shuffleMode = mode;
          consumed = true;
        }
      }
      break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          playlist.shuffleMode = mode;
          consumed = true;
        }
      }
      break;
      case R.id.repeat_mode_off: {
        // The repeat items change the mode silently, with no toast.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
      }
      break;
      case R.id.refresh: {
        // The row is saved first so the list returns to it once the expanded playlist is shown.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_TYPE, EVENT_REFRESH, "Podcast24415");
        consumed = true;
      }
      break;
      case R.id.preferences: {
        intent = new Intent(this, PodcastPreferences.class);
      }
      break;
      case R.id.goto_current_track: {
        boolean gone = true;
        // Locate the current track and go to that view.
        if (playlist != null && audioService != null) {
          // Opens the episode screen at the current track, sharing the playlist through the
          // manager; with no current track a toast says so, and the item is consumed either way.
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrackPosition = playlist.getCurrentIndex();
          if (isCurrentPlaylist && currentTrackPosition != -1) {
            gone = false;
            intent =
                new Intent(this, Podcast24415_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentTrackPosition);
            Podcast24415_PlaylistManager.setCurrentPlaylist(playlist);
          }
        }
        if (gone) {
          Toast.makeText(Podcast24415.this, R.string.no_current_track, Podcast24415.TOAST_LENGTH_LONG).show();
        }
        consumed = true;
      }
      break;
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        consumed = true;
      }
      break;
    }

    if (intent != null) {
      startActivity(intent);
      consumed = true;
    }

    if (!consumed) {
      consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }

  @Override
  public void onDestroy() {
    // Any fetch still running is cancelled before the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;

    // The service reference is dropped before the base class finishes destroying the activity.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Pick up the broadcast manager for intent messaging.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast24415_activity_title);

    // setHasFixedSize declares that adapter changes do not alter the RecyclerView's own size; the
    // layout manager is set here, before refreshEpisodeList can scroll it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // themeColor starts at -1, so the theme id is looked up once per instance.
    if (themeColor == -1) {
      themeColor = AppUtils.getAppThemeId(this);
    }

    // Whether track info was being shown or fetched before the restart.
    boolean restoringTrackInfo;

    // Restores the fields saved in onSaveInstanceState; a pending fetch also counts as restoring
    // track info, which later selects a max age of 0 for the playlist load.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;

      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showStatusText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    // Look to see if we were asked to start on a particular track.
    Intent intent = getIntent();
    // AutoPlayTrack defaults to -1, meaning no request.
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnResume = false;

    // When the manager is not already loading, the track arrays decide: an expandable playlist is
    // loaded from the saved file, anything else is built now from the four arrays and shown.
    if (!Podcast24415_PlaylistManager.isLoading(Podcast24415.this)) {
      playlistExpandable = Playlist.hasResources(this, R.array.Podcast24415_track_types,
          R.array.Podcast24415_track_files);

      if (playlistExpandable) {
        // If it's expandable, the list must be loaded before it can be shown.
        needRefreshAction = true;
        // Example: a fresh start loads with CATEGORY_MAX_AGE_MS (86,400,000), while a recreation
        // with the info dialog open or a fetch pending passes 0.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? CATEGORY_MAX_AGE_MS : 0L);
      } else {
        // If it's NOT expandable, build it straight from the resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast24415.this);
        builder.name = PLAYLIST_PATH;

        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast24415_track_files,
            R.array.Podcast24415_track_titles, R.array.Podcast24415_track_descriptions,
            R.array.Podcast24415_track_types);
        resourceBuilder.source = playlistSource;
        resourceBuilder.shuffleMode = getPlayOrder();
        resourceBuilder.repeatMode = defaultRepeat;

        resourceBuilder.itemClass = PLAYLIST_CLASS;
        playlist = resourceBuilder.build();

        refreshEpisodeList();
      }
    } else {
      // While a load runs, a recreated activity keeps its restored flags and only a fresh one
      // recomputes them; the chained assignment gives both flags the same value.
      if (savedInstanceState == null) {
        needRefreshAction =
            playlistExpandable =
                Playlist.hasResources(this, R.array.Podcast24415_track_types, R.array.Podcast24415_track_files);
      }

      // Make sure the progress indicator doesn't vanish.
      if (Podcast24415_PlaylistManager.isExpanding(Podcast24415.this)) {
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream on this screen even while nothing plays.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(Podcast24415.this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      startRotation = display.getRotation();
    }
  }

  // Brings the cache states of the playlist's items up to date.
  final class CacheSyncTask extends AsyncTask {

    // The cache reference is taken on the main thread when the task is created.
    private final AudioCacheService audioCache = Podcast24415.this.audioCache;

    public CacheSyncTask() {
    }

    /**
     * True only with a cache, a non-empty file name, and an existing file at the path the cache
     * gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
      return audioCache != null && fileName != null && fileName.length() > 0
          && new File(audioCache.getFilePath(fileName)).exists();
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] unused) {
      boolean changed = false;
      // This runs on a background thread and reads the playlist and audioService fields directly,
      // and the cache through the task's own reference. onStop cancels the task before it nulls
      // audioCache. The loop re-checks isCancelled on every track.
      if (playlist != null && audioCache != null) {
        // Readable storage decides whether cached files can be found; writable storage decides
        // whether queued downloads are restarted.
        boolean storageAvailable = StorageUtils.isExternalStorageReadable();
        boolean downloadAllowed = StorageUtils.isExternalStorageWritable();
        if (audioService != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Outside the current playlist a placeholder from AudioItem.empty() stands in; isCurrent
          // is only used together with isCurrentPlaylist, so its value then has no effect.
          AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          for (int track = 0; track < trackCount && !isCancelled(); ++track) {
            AudioItem oneTrack = playlist.getItem(track);
            if (oneTrack == null) {
              continue;
            }
            String id = oneTrack.url;
            boolean isCurrent = oneTrack.isSameTrack(currentTrack);
            if (audioCache.isInCache(id)) {
              CacheItem item = audioCache.getCacheItem(id);
              // Rules for each cached url: a flagged file that is gone is unflagged; an unflagged
              // DOWNLOADED entry is flagged if its file exists and reset to NONE if not. Both mark
              // the list as changed.
              if (item.flagged) {
                if (!(storageAvailable && isCachedFileAvailable(item.fileName))) {
                  // The file is gone; stop showing it as cached.
                  audioCache.setFileFlag(id, false);
                  changed = true;
                }
              } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                if (storageAvailable && isCachedFileAvailable(item.fileName)) {
                  audioCache.setFileFlag(id, true);
                } else {
                  audioCache.setStatus(id, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }
              CacheItem.CacheStatus status = item.status;
              // Queued downloads restart only when storage is writable and the track is
              // downloadable and not live, and this does not count as a change. PLAYING or
              // STREAMING on anything but the current track becomes STOPPED.
              if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                // Restart queued downloads.
                if (oneTrack.isDownloadable() && !oneTrack.isLiveStream()) {
                  audioCache.download(oneTrack.url, false);
                }
              } else if ((status == CacheItem.CacheStatus.PLAYING
                  || status == CacheItem.CacheStatus.STREAMING)
                  && (!isCurrentPlaylist || !isCurrent)) {
                audioCache.setStatus(id, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }
            // The current track's status then mirrors the player: STREAMING or PLAYING while
            // playing, PAUSED while paused; a stopped player leaves it unchanged.
            if (isCurrentPlaylist && isCurrent) {
              // Mirror the state of the currently playing file.
              if (audioService.isPlaying()) {
                audioCache.setStatus(id,
                    audioService.isStreaming()
                        ? CacheItem.CacheStatus.STREAMING
                        : CacheItem.CacheStatus.PLAYING);
                changed = true;
              } else if (audioService.isPaused()) {
                audioCache.setStatus(id, CacheItem.CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the file flags are reconciled; play states are left as they
          // are.
          int trackCount = playlist.size();
          for (int track = 0; track < trackCount && !isCancelled(); ++track) {
            AudioItem oneTrack = playlist.getItem(track);
            if (oneTrack == null) {
              continue;
            }
            String id = oneTrack.url;
            if (audioCache.isInCache(id)) {
              CacheItem item = audioCache.getCacheItem(id);
              if (item.flagged) {
                if (storageAvailable && isCachedFileAvailable(item.fileName)) {
                  // A flagged entry whose file is still present needs no change.
                  continue;
                }
                audioCache.setFileFlag(id, false);
              } else {
                if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                  continue;
                }
                if (storageAvailable && isCachedFileAvailable(item.fileName)) {
                  audioCache.setFileFlag(id, true);
                } else {
                  audioCache.setStatus(id, CacheItem.CacheStatus.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService cache = audioCache;
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // If the changed flag is set, refresh the display.
      Boolean changed = (Boolean) result;
      // Runs on the main thread and redraws once for the whole pass; the Boolean is the autoboxed
      // result of doInBackground.
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
