/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, track
 * information and ringtone assignment for its episodes through two bound services, AudioService
 * and AudioCacheService. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Podcast24412_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers; onStop
 * saves an expandable playlist, cancels CacheSyncTask, unbinds, nulls the cache service reference
 * and unregisters the receivers. The playlist object is handed to AudioService once both describe
 * the same playlist, so index, shuffle and state changes are seen on both sides. Ringtone requests
 * pass through write-settings and storage permission checks, with pendingRequestCode and
 * pendingRequestType carrying the request across the asynchronous callbacks.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the adapter's two listener interfaces so a row tap arrives in onEpisodeClick and a
 * long press in onCreateItemContextMenu, while the player buttons of the layout route to onClick.
 */
public class Podcast24412 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Request codes 1 to 3 select the sound kind in ensureStoragePermission and
   * onRequestPermissionsResult, mapping to RingtoneManager's ringtone, notification and alarm
   * types; 50 marks the return from the system write-settings screen in onActivityResult.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_ALARM_PERMISSION = 3;
  private static final int REQUEST_WRITE_SOUND_SETTINGS_PERMISSION = 50;

  /**
   * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; preparing
   * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, and DIALOG_TRACK_INFO shows its
   * result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids; onContextItemSelected switches on the group, while each item's id is
   * the playlist index the menu was built for, so one id pair names both the action and the track.
   */
  private static final int MENU_RINGTONE_GROUP = 1;
  private static final int MENU_NOTIFICATION_GROUP = 2;
  private static final int MENU_ALARM_GROUP = 3;
  private static final int MENU_SHARE_GROUP = 4;
  private static final int MENU_TRACK_INFO_GROUP = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
  private static final int MENU_DOWNLOAD_GROUP = 12;
  private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
  private static final int MENU_STREAM_GROUP = 14;
  private static final int MENU_PLAY_GROUP = 15;
  private static final int MENU_PAUSE_GROUP = 16;
  private static final int MENU_STOP_GROUP = 17;
  private static final int MENU_REWIND_GROUP = 18;
  private static final int MENU_DELETE_GROUP = 19;

  /**
   * The list this screen shows; it becomes the very object the audio service plays once
   * onServiceConnected or a playlist broadcast finds both describe the same playlist, so shuffle
   * and repeat changes made here reach the player.
   */
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private static ParentChecker parentChecker = new ParentChecker();
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Gates the Download and Download and play entries of the context menu; no code in this class
   * changes it.
   */
  private static boolean downloadOptionsEnabled = true;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  /**
   * Stays -1 until onCreate fills it from AppUtils.getAppThemeId; share actions pass it to
   * AppUtils.getAppName when they have no text of their own.
   */
  int podcastId = -1;
  /**
   * Last status or error text shown in the title view, kept so onSaveInstanceState can save it and
   * onCreate can put it back after recreation.
   */
  private String statusText;
  private TextView titleView;
  private int toolbarSwatch;
  /**
   * Holds the most recent reconciliation task; each startCacheSync call replaces the reference,
   * and onStop cancels the one it holds.
   */
  private CacheSyncTask cacheSyncTask;
  private int fallbackMaskA = 0xdfffffff;
  private int fallbackMaskB = 0xdfffffff;

  private Toast toast = null;

  /**
   * audioBound is set in onServiceConnected; audioBindRequested stops onStart from binding a
   * second time while a connection is still pending. onStop clears both after unbinding.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  /**
   * Same pair of flags for the cache service connection, cleared by onStop together with the
   * audioCacheService reference.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;

  /**
   * Set from Playlist.hasResources on the track type and file arrays; true sends the playlist
   * through the manager service for loading, expanding and saving, false lets onCreate build it in
   * place. Saved as PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  private CacheSource cacheStatusTarget;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();

  private View trackInfoView;
  /**
   * True while the track info dialog should be visible; onPrepareDialog fills the dialog only when
   * it is set, and onCreate loads the playlist with a zero max age when it comes back true.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Item whose metadata is being fetched; non-null means a fetch is pending, so
   * onSaveInstanceState saves it as GettingTrackInfo and onCreate then treats the dialog as
   * restoring.
   */
  AudioItem trackInfoItem;
  /**
   * The metadata task in progress, cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a live stream's URL against this value; an equal URL skips the remote
   * lookup and shows an empty StreamInfo. It is volatile and saved under LastBad7Html.
   */
  volatile String lastBadHtml;

  /**
   * Carry one ringtone request across dialogs, the settings screen and permission callbacks: the
   * code picks the sound kind and the type holds the playlist index. -1 in both means no request;
   * they are reset once a request completes or is refused.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;

  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; refreshAdapter or
   * onServiceConnected consumes it once, whichever first finds both a playlist and a bound
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * Asks the same two code paths to start track 0 instead; onCreate sets it false.
   */
  private boolean autoStartFirst;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
   */
  private boolean needsRefresh;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was requested before the menu item existed, so
   * onCreateOptionsMenu can start it later; saved as StartProgressWhenActionReady.
   */
  private boolean refreshInProgress;
  private boolean retainedInstance;
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * Switches for the share action and the per-track ringtone, notification, alarm and share menu
   * entries; each is checked both when the context menu is built and when an entry is chosen.
   */
  private boolean shareMenuVisible = true;
  private boolean shareEnabled = true;
  private boolean notificationEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean alarmEnabled = true;

  /** Toggles the visibility of the current time label. */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        // Flipping after every run makes successive runs alternate between visible and invisible.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Updates the seek bar every second while audio is playing. */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // getCurrentPosition returns -1 when there is no position; the bar is then given -1,
          // which a SeekBar clamps to its minimum, and the label resets to 0:00.
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Reschedules itself one second later only while the service is playing, so the loop
          // ends by itself on pause or stop; a new start needs another post.
          if (audioService.isPlaying())
            seekBar.postDelayed(Podcast24412.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * With no flag but FLAG_IMMUTABLE (which Android 12 and later demand), an existing PendingIntent
   * with the same request code and an equal intent is returned unchanged. Callers therefore pass a
   * fresh request code.
   */
  static PendingIntent createPlayPendingIntent(Context context,
                                               Playlist playlist,
                                               int which,
                                               String title,
                                               int requestCode) {
    // The intent carries the track, player type, playlist id, manager prefix, title and a nested
    // load PendingIntent; the result is given to the cache service so a finished download can
    // start this track.
    final Intent intent = buildPlayIntent(context, playlist, which, title);
    return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
  }


  /**
   * PLAYER_TYPE 2 is the same value this screen assigns to audioService.playerType. The nested
   * PendingIntent lets the service reload the playlist from Podcast24412_playlist.json.
   * RequestCodes.next() gives it its own request code, so it does not match another pending intent
   * for an equal load intent.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int which, String title) {
    // Targets AudioService explicitly with the PLAY action, so no other component can receive it.
    final Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", which);
    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
    // A null playlist only omits PLAYLIST_ID; every other extra is still added.
    if (playlist != null)
      intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast24412_PlaylistManager.getActionPrefix());
    // A null or empty title leaves the TITLE extra out rather than sending an empty string.
    if (title != null && !title.isEmpty())
      intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
    final Intent loadIntent = Podcast24412_PlaylistManager.createLoadIntent(context, "Podcast24412_playlist.json");
    final PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    return intent;
  }

  /**
   * Builds the share text for one item: title, an optional bracketed album, artist and date part,
   * then the URL, all placed in the listening_to string.
   */
  private String buildListeningText(AudioItem audioItem) {
    // Stays empty when the item is null or has neither title nor URL, so listening_to is then
    // formatted with an empty argument.
    String listeningToText = "";
    if (audioItem != null) {
      String text = audioItem.title;
      // Without a title only the URL is used, and album, artist and date are ignored.
      if (text == null || text.length() <= 0) {
        text = audioItem.url;
        if (text != null && text.length() > 0)
          listeningToText = audioItem.url;
      }
      else {
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String date = audioItem.publishedDate;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        // Joins whichever of album, artist and date exist, comma separated in that order, inside
        // brackets. For title Ep 5, album Show and artist Ann the text becomes Ep 5 (Show, Ann);
        // with only a date it becomes Ep 5 followed by the bracketed date.
        if ((hasAlbum || hasArtist || hasDate)) {
          text = text + " (";
          if (hasAlbum) {
            text = text + album;
            if (hasArtist)
              text = text + ", " + artist;
            if (hasDate) {
              // The date string is parsed and shown in the device locale with abbreviated month
              // and weekday names.
              final Date dt = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, dt.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist) {
            text = text + artist;
            if (hasDate) {
              final Date dt = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, dt.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate) {
            final Date dt = DateParser.parse(date);
            text = text + DateUtils.formatDateTime(this, dt.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          text = text + ")";
        }
        // The title is non-empty on this path, so a space always separates it from the URL
        // appended next.
        if (text.length() > 0)
          text = text + " ";
        text = text + audioItem.url;
        listeningToText = text;
      }
    }
    // The assembled text fills the placeholder of the listening_to resource.
    return getString(R.string.listening_to, listeningToText);
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service object; the cast expects the service to
      // return a ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      audioBound = true;
      // Nothing is synchronised until a playlist exists; in that case a later PLAYLIST_LOADED or
      // PLAYLIST_EXPANDED broadcast does it through mergeServicePlaylist.
      if (playlist != null && audioService != null) {
        boolean equal = false;
        final Playlist asPlaylist = audioService.getPlaylist();
        // A service with no or an empty playlist adopts this screen's playlist outright, with
        // player type 2 and caching on.
        if (asPlaylist == null || asPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        }
        else {
          // When both describe the same playlist, this screen switches to the service's object so
          // both share current index and playback state, and the adapter is pointed at it. A
          // service holding a different playlist is left untouched here.
          equal = playlist.isSamePlaylist(asPlaylist);
          if (equal) {
            playlist = asPlaylist;
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(asPlaylist);
          }
        }
        // Starts a reconciliation pass now that the player's state can be compared with the cache
        // entries.
        startCacheSync();
        // A track requested by the launching intent takes precedence over auto-starting the first
        // track. Both requests are used once and then cleared. As in refreshAdapter, playback
        // starts only when the player is stopped, or paused on a different playlist.
        equal = playlist.isSamePlaylist(audioService.getPlaylist());
        // Example: a service paused on another playlist gives true, so the requested track
        // replaces it; paused on this playlist gives false, keeping that pause; a playing service
        // never yields true.
        final boolean mayStart = (audioService.isStopped()) || (audioService.isPaused() && !equal);
        if (autoPlayTrack >= 0) {
          if (mayStart)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoStartFirst = false;
        }
        else if (autoStartFirst) {
          if (mayStart)
            playTrack(0);
          autoStartFirst = false;
        }
      }
      // The goto-current-track item depends on the service, so the options menu is rebuilt once it
      // is bound.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      audioBound = false;
    }
  };

  /**
   * True only when the service exists and holds the same playlist; the receivers and the prev and
   * next buttons use it to choose between commanding the service and moving the local index.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API level 23 writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private void requestWriteSettings(final int requestCode, final int type) {
    // Stored before the dialog so onActivityResult can resume the same request after the settings
    // screen returns.
    pendingRequestCode = requestCode;
    pendingRequestType = type;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system screen for this package's write-settings grant; its return arrives
            // with request code 50 in onActivityResult.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
            startActivityForResult(intent, REQUEST_WRITE_SOUND_SETTINGS_PERMISSION);
            break;
          // Cancel, or any other button value, drops the pending request.
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestType = -1;
            break;
        }
      }
    };
    // Dismissing the dialog without a button also drops it, since the click listener does not run
    // then.
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  private void ensureStoragePermission(final int requestCode, int type) {
    // The pending pair is stored before any dialog so the rationale button and
    // onRequestPermissionsResult can continue the request.
    pendingRequestCode = requestCode;
    pendingRequestType = type;
    // From Android 10 the sound goes into the media store without it (and it is no longer granted).
    boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    if (!hasPermission) {
      // When the platform says a rationale is due, a confirm dialog explains the need first and
      // only its OK button asks for the permission.
      boolean shouldShowRationale =
          ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRationale) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Podcast24412.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            listener, cancelListener);
      }
      else {
        // The result arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // With the permission already held the sound is set at once; type is the playlist index and
      // the request code picks the RingtoneManager type. A code other than the three ringtone
      // codes sets nothing.
      switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION:
          setRingtone(type, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSION:
          setRingtone(type, RingtoneManager.TYPE_ALARM);
          break;
      }
      // The request finished synchronously, so nothing remains pending.
      pendingRequestCode = -1;
      pendingRequestType = -1;
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument,
    // BUTTON_POSITIVE or BUTTON_NEGATIVE.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private boolean isNewHtml(final String html) {
    // False for null and for a value equal to lastBadHtml, including when both are the same
    // string.
    return html != null && !html.equals(lastBadHtml);
  }

  void showTrackInfo(final AudioItem item, final StreamInfo result) {
    // Clearing the task and item first marks the fetch finished, so onSaveInstanceState stops
    // saving GettingTrackInfo.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // Posting to the handler created with the activity lets a background callback call this
      // method, while the dialog calls below run on the activity's thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog drops the progress dialog from the managed set, so a recreation does not
          // show it again.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, result);
          // Scroll resets to the top for new content; showingTrackInfo must be set before
          // showDialog because onPrepareDialog fills the views only when it is true.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * An empty result, compared by reference with StreamInfo.empty(), keeps just the item title.
   * Otherwise the stream title is added after two line separators, so "Show" and "Song" give
   * "Show\n\nSong". The server status, listener counts and bitrate then fill the shoutcast text.
   * Artist, album and year are always blanked, so those sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, StreamInfo result) {
    String shoutcastText;
    if (result != null && result != StreamInfo.empty()) {
      // Both branches of the title use this separator twice, giving a blank line between item
      // title and stream title.
      String separator = System.getProperty("line.separator");
      trackInfoTitle = result.getNowPlaying().length() > 0
          ? item.title + separator + separator + result.getNowPlaying() : item.title;
      // online is an int; any non-zero value selects the online status string. Five lines follow:
      // status, current and unique listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(result.online != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the item in both branches, so a failed lookup still shows it.
    trackInfoDescription = item.description;
  }

  /**
   * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
   * (Podcast24412TrackInfoResultCallback, Podcast24412ShowTrackInfoRunnable) then fill every
   * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
   */
  static void clearTrackInfo(Podcast24412 podcast) {
    podcast.trackInfoTask = null;
    podcast.trackInfoItem = null;
  }

  /**
   * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs onPrepareDialog,
   * which fills the dialog's views from the fields.
   */
  static void updateTrackInfoView(Podcast24412 podcast) {
  }

  /**
   * The track info dialog opens at its top, as showTrackInfo leaves it; no playback control
   * changes for it.
   */
  static void updatePlaybackControls(Podcast24412 podcast) {
    podcast.trackInfoScrollY = 0;
  }

  /** Brings the given playlist in line with the one the audio service is playing. */
  private void mergeServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      // When the service holds no playlist, the new one is installed below without copying any
      // index or state.
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // If the service's playlist is not the same as the field playlist, the new list must
        // describe the same playlist as the service's, or the method returns and the service keeps
        // what it has.
        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // Starts from the service's own index but, when that is -1 or no longer points at the
          // current item, looks the current item up in the new list, first as an item and then by
          // URL. Example: service index 3 holds episode A while B plays, and B sits at position 5
          // of the new list, so index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.url);
            }
            else {
              index = -1;
            }
          }
          // An index still -1 or out of range leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the service's state lets the adapter show which row plays and how.
        newPlaylist.playbackState = audioService.getState();
      }
      // The service is handed the new playlist in every case that reaches here.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheServiceBound = true;
      // The service switches to the shared audio_cache.dat and merges this podcast's own file into
      // it on each bind; onStart repeats this when the service is still bound.
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Podcast24412_cache.dat");
      // Caching is switched on only when the service is already playing this playlist.
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
          audioService.setCacheEnabled(true);
      }
      // The adapter gets the service as its cache source so rows can read download state.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheSource(audioCacheService);
      // A reconciliation pass follows now that cache entries can be read.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // The adapter's source is cleared so rows no longer read from the disconnected service.
      cacheServiceBound = false;
      cacheStatusTarget = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheSource(null);
    }
  };

  private void startCacheSync() {
    // A new task is made on each call because an AsyncTask can be executed only once.
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null)
      cacheSyncTask.execute();
  }

  private void setStatusText(String text) {
    // The title view is looked up lazily and cached; onStop and playTrack clear the cache, so the
    // next call looks it up again.
    statusText = text;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  private void setCurrentTimeText(String text) {
    // Same lazy lookup for the current time label.
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  private void playTrack(int trackIndex) {
    // The index is set on the playlist before the service is told, so the service starts from it.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    AudioItem track = null;
    // The track comes from the adapter; without an adapter, a track or a bound service nothing is
    // started, though the playlist index has already moved.
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      track = adapter.getItem(trackIndex);

    if (track != null && audioService != null) {
      // The service is given this playlist, player type 2 and caching before the play intent is
      // sent.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
      final Intent intent = new Intent(audioService.getPlayAction(), null,
          Podcast24412.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
      // Any saved position of 0 or more from the cache service is sent as SEEK_TO, so a partly
      // heard episode resumes where it stopped.
      if (audioCacheService != null) {
        final int bufferSize = audioCacheService.getSavedPosition(track.url);
        if (bufferSize >= 0) {
          intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", bufferSize);
        }
      }
      // startService keeps the service running after this screen unbinds; the bind below uses the
      // same intent and happens only when not already bound.
      startService(intent);
      // Forces setStatusText to look the title view up again.
      titleView = null;
      if (!audioBound) {
        audioBindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  private void setRingtone(int which, int ringtoneType) {
    // which is a playlist index. The checks run in order: external storage mounted, a playlist, a
    // valid index, not a live stream, and for the ringtone type a phone radio; each failure shows
    // its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(which))
          track = playlist.getItem(which);
        if (track != null) {
          if (track.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            // The work is left to SetRingtoneService, given the item, the playlist's asset folder
            // and the RingtoneManager type; its outcome comes back as RINGTONE_SET or ERROR
            // broadcasts.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private boolean isPhone() {
    TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
    // refused a ringtone.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private String getRingtoneLabel(int type) {
    int labelId;
    // Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
    // callers here pass only those.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelId);
  }

  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED counts, so a read-only mount fails this check.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private static String getEventName() {
    // Yields podcast_event.
    return "Podcast".toLowerCase() + "_event";
  }

  private void startPlaylistExpand() {
    // Hands the manager a fresh playlist built with the same name, source, modes and item class as
    // the one onCreate builds, plus the ids of the four track arrays and the target file name.
    final Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Podcast24412_PlaylistManager.class);
    final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.name = "Podcast24412/podcast_playlist_22";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClass = "com.mivorio.dev625086.app648218.Podcast24412_Episode";
    // The playlist travels through the manager's static current playlist, not through the intent.
    Podcast24412_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast24412_track_files);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast24412_track_titles);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast24412_track_descriptions);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast24412_track_types);
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24412_playlist.json");
    intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshAnimation();
  }

  private void startRefreshAnimation() {
    // With the menu item present the action view expands at once; otherwise refreshInProgress is
    // set so onCreateOptionsMenu starts it when the menu is built.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    }
    else
      refreshInProgress = true;
  }

  private void stopRefreshAnimation() {
    // The pending flag is cleared in every case, so an animation requested before the menu existed
    // is dropped as well.
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshInProgress = false;
  }

  private void savePlaylist() {
    final Intent saveIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.SAVE", null,
        Podcast24412.this, Podcast24412_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24412_playlist.json");
    // As with expanding, the playlist goes through the manager's static current playlist; the
    // intent carries only the file name.
    Podcast24412_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void refreshAdapter() {
    if (recyclerView == null)
      return;
    // The first call creates the adapter, passing this activity for its first three arguments; the
    // cache source may still be null then and is filled in by cacheConnection.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          audioCacheService, R.layout.podcast_list_row_podcast24412));
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
          adapter.setCacheSource(audioCacheService);
      }
    }
    // Scrolls back to the row saved by saveScrollState, for the first and for later calls.
    restoreScrollPosition();
    // The launch intent's track takes precedence over autoStartFirst; without a bound service both
    // requests wait here, and onServiceConnected runs the same check later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || (audioService.isPaused() && !equal))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoStartFirst) {
        final boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || (audioService.isPaused() && !equal))
          playTrack(0);
      }
      else {
        // With neither request nothing more is done, and autoStartFirst keeps its value.
        return;
      }
      autoStartFirst = false;
    }
  }

  private void restoreScrollPosition() {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Reads listIndex from the activity's private preferences, 0 when it was never saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollState() {
    if (layoutManager != null) {
      // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before this method returns.
          edit.commit();
        }
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // Order of preference: this playlist's mode, then the service's play order, then SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getPlayOrder();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void loadPlaylist(long maxAge) {
    // maxAge is in milliseconds; onCreate passes 0 when a track info dialog is restored and
    // 86,400,000, one day, otherwise. The answer returns as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, the latter starting an expand.
    final Intent i = new Intent("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.action.LOAD", null,
        this, Podcast24412_PlaylistManager.class);
    i.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24412_playlist.json");
    i.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  private void showToast(String message) {
    // One Toast is reused so quick messages replace each other on screen; a null or empty message
    // is ignored.
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /*
   * Continues a pending ringtone request once the write-settings screen returns.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings return is handled: if the grant now holds and a request is pending
    // it continues with the storage check, otherwise the request is dropped. The superclass sees
    // every code.
    switch (requestCode) {
      case REQUEST_WRITE_SOUND_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestType != -1)
            ensureStoragePermission(pendingRequestCode, pendingRequestType);
        }
        else {
          pendingRequestCode = -1;
          pendingRequestType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /** Handle any button presses not handled elsewhere. */
  @Override
  public void onClick(View v) {
    if (v != null) {
      final int viewId = v.getId();
      // Play hands the service this playlist and resumes at its current index, or 0 without a
      // playlist, then records an analytics event.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          if (playlist != null)
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist.getCurrentIndex());
          else
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", 0);
          intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast24412");
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (viewId == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (viewId == R.id.prev) {
        // While the service plays this playlist, prev and next are sent to the service; otherwise
        // only the local index moves and the rows are redrawn, without starting playback.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.moveToPrevious();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns it
        // off.
        Playlist.ShuffleMode mode = getShuffleMode();
        String message;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        // The playlist is the service's too while it plays this playlist.
        if (playlist != null)
          playlist.shuffleMode = mode;
        // The toast is made on first use and then reused, as in showToast.
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.show();
      }
      else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
    // the SoundBoardActivity preferences file; a null or empty message, as from the options menu,
    // skips the toast.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    final SharedPreferences uiPrefs =
        getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity",
            Context.MODE_PRIVATE);
    if (uiPrefs != null) {
      final SharedPreferences.Editor editor = uiPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /*
   * Creates a pop-up menu when the user long clicks a list item.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, int i) {
    // Nothing is added without a playlist or for an invalid index.
    if (playlist != null && playlist.isValidIndex(i)) {
      final AudioItem audioItem = playlist.getItem(i);
      if (audioItem != null)
        menu.setHeaderTitle(audioItem.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Every playback and download entry needs the bound cache service; without it only ringtone,
      // notification, alarm, share and track info can appear.
      if (audioCacheService != null) {
        // A row counts as playing when the service holds this playlist and the row is its active
        // index.
        boolean itemIsPlaying =
            audioService != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isActiveIndex(i);
        // This branch covers remote downloadable items with no cached file; local,
        // non-downloadable, cached and null items take the else branch.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.hasCachedFile(audioItem.url)) {
          if (downloadOptionsEnabled) {
            final String mediaUrl = audioItem.url;
            final CacheItem.CacheStatus status =
                audioCacheService != null ? audioCacheService.getStatus(mediaUrl) : null;
            // Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
            // Download and play is also hidden while the item is STREAMING.
            boolean canDownload = audioCacheService != null
                && status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
            if (canDownload) {
              if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING)
                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP, i, 0, R.string.audio_context_menu_download_and_play);
              menu.add(MENU_DOWNLOAD_GROUP, i, 0, R.string.audio_context_menu_download);
            }
          }
          final String mediaUrl = audioItem.url;
          // Cancel appears only during an active download.
          if (audioCacheService != null && audioCacheService.getStatus(mediaUrl) == CacheItem.CacheStatus.DOWNLOADING)
            menu.add(MENU_CANCEL_DOWNLOAD_GROUP, i, 0, R.string.audio_context_menu_cancel_download);

          final CacheItem.CacheStatus streamStatus =
              audioCacheService != null ? audioCacheService.getStatus(audioItem.url) : null;
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = audioCacheService != null
              && streamStatus != CacheItem.CacheStatus.STREAMING
              && streamStatus != CacheItem.CacheStatus.DOWNLOADING
              && streamStatus != CacheItem.CacheStatus.DOWNLOADED
              && streamStatus != CacheItem.CacheStatus.PLAYING;
          if (canStream)
            menu.add(MENU_STREAM_GROUP, i, 0, R.string.audio_context_menu_stream);
          // Pause needs the playing row and a playing service; Stop needs playing or paused, and
          // then Rewind needs a position above 0. For any other row Rewind needs a saved cache
          // position above 0.
          if (itemIsPlaying && audioService.isPlaying())
            menu.add(MENU_PAUSE_GROUP, i, 0, R.string.audio_context_menu_pause);
          if (itemIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_STOP_GROUP, i, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getCurrentPosition() > 0)
              menu.add(MENU_REWIND_GROUP, i, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getSavedPosition(audioItem.url) > 0)
            menu.add(MENU_REWIND_GROUP, i, 0, R.string.audio_context_menu_rewind);
        }
        else {
          // Here the state comes from the playlist, which the service shares while playing it.
          // Play shows unless this row is Playing, Pause while Playing or Preparing, and Stop for
          // any state but Stopped.
          final AudioService.PlaybackState state = playlist.playbackState;
          if (!itemIsPlaying || state != AudioService.PlaybackState.Playing)
            menu.add(MENU_PLAY_GROUP, i, 0, R.string.audio_context_menu_play);
          if (itemIsPlaying) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
              menu.add(MENU_PAUSE_GROUP, i, 0, R.string.audio_context_menu_pause);
            if (state != AudioService.PlaybackState.Stopped)
              menu.add(MENU_STOP_GROUP, i, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getCurrentPosition() > 0)
              menu.add(MENU_REWIND_GROUP, i, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getSavedPosition(audioItem.url) > 0)
            menu.add(MENU_REWIND_GROUP, i, 0, R.string.audio_context_menu_rewind);
          // Delete shows only when a cached file exists for the URL.
          if (audioItem != null && audioCacheService.hasCachedFile(audioItem.url))
            menu.add(MENU_DELETE_GROUP, i, 0, R.string.audio_context_menu_delete);
        }
      }
      // These entries depend on neither service; track info is always offered.
      if (ringtoneEnabled)
        menu.add(MENU_RINGTONE_GROUP, i, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(MENU_NOTIFICATION_GROUP, i, 0, R.string.audio_context_menu_notification);
      if (alarmEnabled)
        menu.add(MENU_ALARM_GROUP, i, 0, R.string.audio_context_menu_alarm);
      if (shareEnabled)
        menu.add(MENU_SHARE_GROUP, i, 0, R.string.audio_context_menu_share);
      menu.add(MENU_TRACK_INFO_GROUP, i, 0, R.string.audio_context_menu_track_info);
    }
  }

  /** Handle the selection from the pop-up menu. */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the playlist index given when the menu was built; -1 goes to the superclass.
    int itemId = menuItem.getItemId();
    String intentAction = "";
    if (itemId != -1) {
      boolean logPlayEvent = false;
      switch (menuItem.getGroupId()) {
        case MENU_TRACK_INFO_GROUP:
          if (playlist != null) {
            // Storing the item and showing the progress dialog is enough: preparing
            // DIALOG_GETTING_TRACK_INFO starts the matching metadata task.
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Ringtone, notification and alarm share one path: without the write-settings grant the
        // user is sent to the settings screen first, and the storage check follows; the index
        // travels as the request type.
        case MENU_RINGTONE_GROUP:
          if (ringtoneEnabled) {
            if (canWriteSettings())
              ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, itemId);
            else
              requestWriteSettings(REQUEST_RINGTONE_PERMISSION, itemId);
          }
          break;
        case MENU_NOTIFICATION_GROUP:
          if (notificationEnabled) {
            if (canWriteSettings())
              ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
            else
              requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, itemId);
          }
          break;
        case MENU_ALARM_GROUP:
          if (alarmEnabled) {
            if (canWriteSettings())
              ensureStoragePermission(REQUEST_ALARM_PERMISSION, itemId);
            else
              requestWriteSettings(REQUEST_ALARM_PERMISSION, itemId);

          }
          break;
        case MENU_SHARE_GROUP: {
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String text = buildListeningText(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                // The text is shared as plain text through ACTION_SEND; the app name is used when
                // the built text is empty.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
        }
        break;

        case MENU_DOWNLOAD_AND_PLAY_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            // Live streams and non-downloadable items are ignored. A fresh request code from
            // RequestCodes.next keeps this PendingIntent apart from earlier ones for the same
            // track.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLiveStream()) {
              int requestCode = RequestCodes.next();
              PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                  itemId, audioItem.title, requestCode);
              if (pendingIntent != null) {
                // With the cache service bound the download is asked for directly; otherwise the
                // same request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                // PendingIntent as AUTOPLAY_INTENT.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent
                      .putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                  downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                // Logs a play event once the switch ends.
                logPlayEvent = true;
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
          break;

        case MENU_DOWNLOAD_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLiveStream()) {
              // A plain download without autoplay; the intent fallback mirrors it with AUTOPLAY
              // false.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.url, false);
              }
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case MENU_CANCEL_DOWNLOAD_GROUP:
          // Cancelling needs the bound service; there is no intent fallback for it.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.url);
          }
          break;

        case MENU_STREAM_GROUP:
        case MENU_PLAY_GROUP:
          // Stream and Play both go through playTrack, which also resumes from a saved cache
          // position.
          playTrack(itemId);
          logPlayEvent = true;
          break;

        case MENU_PAUSE_GROUP:
          // Pause, stop and rewind act only when the row is still the playing one, checked again
          // now since playback may have moved on after the menu opened.
          if (audioService != null && playlist != null) {
            boolean itemIsPlaying =
                playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isActiveIndex(itemId);

            if (itemIsPlaying) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              intentAction = audioService.getPauseAction();
              Intent intent = new Intent(intentAction, null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case MENU_STOP_GROUP:
          if (audioService != null && playlist != null) {
            boolean itemIsPlaying =
                playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isActiveIndex(itemId);

            if (itemIsPlaying) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              intentAction = audioService.getStopAction();
              Intent intent = new Intent(intentAction, null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case MENU_REWIND_GROUP:
          if (audioService != null && playlist != null) {
            boolean rewound = false;
            boolean itemIsPlaying =
                playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isActiveIndex(itemId);

            // A playing row is sought to 0 in the service and its saved position cleared; any
            // other row only has its saved position cleared, which playTrack later sends as
            // SEEK_TO 0.
            if (itemIsPlaying) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
              }
              rewound = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(itemId), 0);
              rewound = true;
            }
            // The list is redrawn only after a rewind actually happened.
            if (rewound) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        case MENU_DELETE_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              // Deletion goes to the bound service or, when unbound, out as a DELETE intent; the
              // DELETED broadcast then shows a toast if the URL belongs to this playlist.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.url);
              }
              else {
                Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent
                    .putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                startService(deleteIntent);
              }
            }
          }
          break;

        default:
          // Unknown groups go to the superclass; every handled group returns true.
          return super.onContextItemSelected(menuItem);
      }
      if (logPlayEvent) {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast24412");
      }
      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  /** Called the first time the Activity is started. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      // The broadcast manager must exist before onStart registers the receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast24412_activity_title);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean restoring = savedInstanceState != null;
      boolean restoringTrackInfo = false;

      if (podcastId == -1)
        podcastId = AppUtils.getAppThemeId(this);
      // On recreation the dialog fields, status text and refresh flags come back from the bundle;
      // a pending fetch or a showing dialog marks the dialog as restoring.
      if (restoring) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        restoringTrackInfo = showingTrackInfo;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (trackInfoItem != null)
          restoringTrackInfo = true;
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null)
          setStatusText(statusText);
        refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
        // AutoPlayTrack, -1 when absent, is played once both the playlist and the service are
        // ready.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        final boolean notificationLaunch = intent.getBooleanExtra("fromNotification", false);
      }
      autoStartFirst = false;
      // When the manager service is not already loading, the playlist is either built here from
      // resource arrays or loaded from Podcast24412_playlist.json; while it is loading, the result
      // arrives through PlaylistManagerReceiver.
      if (!Podcast24412_PlaylistManager.isLoading(this)) {
        playlistExpandable =
            Playlist.hasResources(this, R.array.Podcast24412_track_types, R.array.Podcast24412_track_files);
        if (!playlistExpandable) {
          // Create static playlist
          final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
          expander.name = "Podcast24412/podcast_playlist_22";
          final Playlist.PlaylistBuilder loaded = expander.withResources(this, R.array.Podcast24412_track_files, R.array.Podcast24412_track_titles, R.array.Podcast24412_track_descriptions, R.array.Podcast24412_track_types);
          loaded.source = Playlist.PlaylistSource.MANUAL;
          loaded.shuffleMode = getShuffleMode();
          loaded.repeatMode = Playlist.RepeatMode.OFF;
          loaded.itemClass = "com.mivorio.dev625086.app648218.Podcast24412_Episode";
          playlist = loaded.build();
          refreshAdapter();
        }
        else {
          needsRefresh = true;
          // A restored track info dialog forces a max age of 0; otherwise the limit is 1000 times
          // 60 times 60 times 24, or 86,400,000 ms.
          final long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 1000L * 60 * 60 * 24;
          loadPlaylist(maxAge);
        }
      }
      else {
        // A fresh start recomputes the expandable flag; a recreation keeps the restored value.
        if (!restoring) {
          playlistExpandable =
              Playlist.hasResources(this, R.array.Podcast24412_track_types, R.array.Podcast24412_track_files);
          needsRefresh = playlistExpandable;
        }
        // An expand still running restarts the spinner on this new instance.
        if (Podcast24412_PlaylistManager.isExpanding(this)) {
          startRefreshAnimation();
        }
      }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    final WindowManager windowManager =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    final Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
        // read it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops a running fetch and forgets its item, so onSaveInstanceState no longer
        // saves it; removeDialog drops the dialog so the next request builds a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // Share is pinned to the action bar with its own icon when shareMenuVisible, else removed.
    if (shareMenuVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);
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
    // The refresh item exists only when needsRefresh is set; a refresh requested before the menu
    // existed starts its animation here.
    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDestroy() {
    // A metadata fetch still in progress is cancelled before the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /** Handle the main menu selection. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Goto current track opens the episode screen at the playing index only when the service
      // holds this playlist and an index is set; the playlist goes through the manager's static
      // current playlist.
      case R.id.goto_current_track:
        boolean ready = false;
        int currentIndex = -1;
        if (playlist != null && audioService != null) {
          final boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
          currentIndex = playlist.getCurrentIndex();
          if (equal && currentIndex != -1)
            ready = true;
        }
        if (ready) {
          final Intent intent = new Intent(this, Podcast24412_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast24412_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding so refreshAdapter can return to it when
        // the new list arrives.
        saveScrollState();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast24412");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share: {
        String text = "";
        // While the service is active the share text uses its now-playing text, unless that equals
        // the no_track string, followed by the current item's URL; otherwise the playlist's
        // current item is used, and failing both, the app name.
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null
              && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + item1.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildListeningText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

      // The shuffle items change only the playlist object, which the service sees while it shares
      // it.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          playlist.shuffleMode = mode;
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          playlist.shuffleMode = mode;
          handled = true;
        }
        break;
      }
      case R.id.stop:
        // Stop counts as handled even when no service is bound.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /** Prepare the main menu to display. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shows goto current track under the same condition that onOptionsItemSelected checks before
    // acting.
    final MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
    if (gotoCurrent != null) {
      boolean ready = false;
      if (playlist != null && audioService != null) {
        final boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
        final int currentIndex = playlist.getCurrentIndex();
        if (equal && currentIndex != -1)
          ready = true;
      }
      gotoCurrent.setVisible(ready);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved whenever the screen is left; retainedInstance is cleared because
    // onRetainCustomNonConfigurationInstance, which runs later on a configuration change, sets it
    // again only then.
    saveScrollState();
    retainedInstance = false;
  }

  /** Prepares for a track info dialog to be displayed. */
  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);
    switch (which) {
      case DIALOG_TRACK_INFO: {
        // Runs on every showDialog call; nothing is filled unless showingTrackInfo is set and the
        // view exists.
        if (!showingTrackInfo || trackInfoView == null)
          break;
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A null or empty title falls back to track_has_no_title.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleView.setText(trackInfoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        }

        // Each section, artist, album, year, shoutcast and description, shows its heading, rule
        // and text only when its field is non-empty and is GONE otherwise; setTrackInfo blanks
        // artist, album and year.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable, after the new text has been
            // laid out, so the offset reaches the scroll view with its content in place.
            final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (a != null) {
              a.post(new Runnable() {
                @Override
                public void run() {
                  a.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
      break;

      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = trackInfoItem;
        // Without an item the progress dialog is removed and the error toast shown. Posting the
        // removal lets the current prepare call finish first.
        if (item == null) {
          if (handler != null) {
            handler.post(new Podcast24412ErrorToastRunnable(this));
          }
          break;
        }
        // Live streams fetch stream info remotely unless the URL matches lastBadHtml, which shows
        // just title and description through an empty StreamInfo.
        if (item.isLiveStream()) {
          if (isNewHtml(item.url)) {
            trackInfoItem = item;
            RemoteTrackInfoTask.Listener callback = new Podcast24412StreamInfoListener(this, item);
            final RemoteTrackInfoTask downloader = new RemoteTrackInfoTask(callback);
            trackInfoTask = downloader;
            downloader.execute(item.url);
          }
          else {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else {
          // Other items read metadata from the asset file for local assets, or from the URL
          // otherwise; the task is stored so a cancel or onDestroy can stop it.
          trackInfoItem = item;
          TrackInfoCallback callback = new Podcast24412TrackInfoResultCallback(this, item);
          if (item.isLocalAsset()) {
            // Get metadata from asset file descriptor.
            final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            trackInfoTask = assetTask;
            try {
              String url = item.url;
              // Asset paths are relative to the playlist's asset folder, joined with a slash when
              // one is set: folder podcast and file a.mp3 give podcast/a.mp3.
              final String folder = playlist != null ? playlist.assetDir : null;
              if (folder != null && !"".equals(folder))
                url = folder + "/" + url;
              AssetFileDescriptor afd = getAssets().openFd(url);
              assetTask.execute(afd);
            }
            catch (IOException e) {
              // If the asset cannot be opened, the lookup is abandoned and the progress dialog gives
              // way to the item's title and description alone.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Podcast24412ShowTrackInfoRunnable(this, item));
              }
            }
          }
          else {
            final RemoteMetadataTask fileTask = new RemoteMetadataTask(callback);
            trackInfoTask = fileTask;
            fileTask.execute(item.url);
          }
        }
      }
      break;
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status starts a new expand, SAVED reloads the
    // file with a max age of 86,400,000 ms, one day, and any other status does nothing.
    if (playlistExpandable) {
      AdLoader.reload();
      PlaylistStatus status = Podcast24412_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60 * 60 * 1000);
        return;
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast24412_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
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
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a pending fetch saves the item; without it the key is absent and onCreate reads null.
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog; when it is not showing no offset is saved
    // and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The default play mode is reloaded each start so preference changes take effect.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds AudioService with START and player type 2 without starting it; playTrack and the play
    // button start it with startService.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound, with BIND_IMPORTANT; if it stayed bound, the
    // cache files are switched and merged again instead.
    if (!cacheServiceBound && !cacheServiceBindRequested) {
      cacheServiceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(),
          AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }
    else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Podcast24412_cache.dat");
    }

    // Each receiver is registered only while its field is null; onStop unregisters and nulls all
    // four, so each start registers them afresh with the local broadcast manager.
    if (audioCacheReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless a save is already running.
    if (playlistExpandable) {
      if (!Podcast24412_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // The reconciliation loop checks isCancelled between tracks, so cancelling stops it at the
    // next track.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding leaves a service that was started with startService running.
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }
    // The adapter stops reading the cache service before it is unbound.
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheSource(null);

    // The cache is saved through the static helper before unbinding, while audioCacheService is
    // still set; it is null if the bind never completed.
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
      audioCacheService = null;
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
    // View references are dropped so the lazy lookups run again after the next start, and the
    // refresh spinner stops.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int errorCode) {
    // -1 means no swatch was found, and the previous value is kept.
    if (swatch != -1) {
      toolbarSwatch = swatch;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /*
   * A receiver for the ringtone intent.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /*
   * A receiver for the playlist manager intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: a service with no playlist or the same one
        // counts as playing this list, and receives the new object below.
        boolean playlistPlaying =
            audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded list always starts with repeat OFF and keeps the current shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlistTemp = Podcast24412_PlaylistManager.getCurrentPlaylist();
        if (playlistTemp != null) {
          playlist = playlistTemp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The new list takes over the service's index and state, then the adapter shows it.
          mergeServicePlaylist(playlist);
          refreshAdapter();
          // A loaded list is saved straight back through the manager.
          savePlaylist();
          if (playlistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When loading fails, the list is expanded from the resources instead.
        startPlaylistExpand();
      }
      else if ("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistPlaying =
            audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlistTemp = Podcast24412_PlaylistManager.getCurrentPlaylist();
        if (playlistTemp != null) {
          playlist = playlistTemp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshAdapter();
          if (playlistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app648218.Podcast24412.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws
        // IllegalArgumentException for a name that is not a PlaylistStatus constant.
        String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /*
   * A receiver for the audio service intent.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this playlist, so playback started from
      // another screen leaves this list as it is.
      if (!isPlayingPlaylist())
        return;
      // A state change redraws every row.
      if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
        intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and updates the seek bar and label as progressUpdater
          // does.
          int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        }
      }
      else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
        // An error message replaces the status text in the title view.
        String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
        if (message != null)
          setStatusText(message);
      }
    }
  }

  /*
   * A receiver for the audio cache intent.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Status changes redraw every row.
      if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOf(fromUri);
          }
        }
      }
      else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        // A deletion toast appears only for URLs that belong to this playlist.
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            if (playlist.indexOf(fromUri) != -1)
              Toast.makeText(Podcast24412.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
        // Only the shared audio_cache.dat and this podcast's own file trigger a new reconciliation
        // pass and a redraw.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24412_cache.dat"))) {
          startCacheSync();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
        // An empty or null error message shows no toast.
        String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0)
          Toast.makeText(Podcast24412.this, message, Toast.LENGTH_LONG).show();
      }
    }
  }

  /** Brings the cache entries of the playlist's tracks in line with the files and the player. */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Void... parms) {
      // The service reference is copied once, so onStop nulling the field during the run does not
      // change what the loop uses.
      final AudioCacheService audioCacheService = Podcast24412.this.audioCacheService;
      boolean updated = false;
      if (playlist != null && audioCacheService != null) {
        boolean onWifi = StorageUtils.isExternalStorageReadable();
        boolean autoDownload = StorageUtils.isExternalStorageWritable();
        // With a bound service each track is also compared with the playing item; without one only
        // the file checks in the else branch run.
        if (audioService != null) {
          final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          // When another playlist plays, playingItem is AudioItem.empty(); the status changes
          // below for the playing item also require playing to be true.
          final AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
          final int numTracks = playlist.size();
          int index = 0;
          while (index < numTracks && !isCancelled() ) {
            AudioItem item = playlist.getItem(index++);
            if (item != null) {
              String url = item.url;
              boolean isPlayingItem = item.isSameTrack(playingItem);
              if (audioCacheService.isInCache(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                // A flagged entry keeps its flag only while onWifi is true and its file exists at
                // the service's path; otherwise the flag is cleared.
                if (cacheItem.flagged) {
                  boolean updateFlag =
                      (onWifi
                          && audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (!updateFlag) {
                    audioCacheService.setFileFlag(url, false);
                    updated = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean updateFlag =
                      (onWifi
                          && audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (updateFlag)
                    audioCacheService.setFileFlag(url, true);
                  else
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  updated = true;
                }
                // QUEUED entries start downloading when autoDownload is true, for downloadable
                // items that are not live streams.
                if (autoDownload && cacheItem.status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable() && !item.isLiveStream())
                    audioCacheService.download(item.url, false);
                }
                else if (cacheItem.status == CacheItem.CacheStatus.PLAYING
                    || cacheItem.status == CacheItem.CacheStatus.STREAMING) {
                  if (!playing || !isPlayingItem) {
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                    updated = true;
                  }
                }
              }
              // The playing item becomes STREAMING when the service is prepared and playing,
              // PLAYING when playing but not prepared, or PAUSED; a stopped service changes
              // nothing here.
              if (playing) {
                if (isPlayingItem) {
                  if (audioService.isPlaying()) {
                    if (audioService.isPrepared()) {
                      audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                    }
                    else {
                      audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                    }
                    updated = true;
                  }
                  else if (audioService.isPaused()) {
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                    updated = true;
                  }
                }
              }
            }
          }
        }
        else {
          // The same file checks as above, without any comparison with the player.
          final int numTracks = playlist.size();
          int index = 0;
          while (index < numTracks && !isCancelled() ) {
            AudioItem item = playlist.getItem(index++);
            if (item != null) {
              String url = item.url;
              if (audioCacheService.isInCache(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                if (cacheItem.flagged) {
                  boolean updateFlag =
                      (onWifi
                          && audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (!updateFlag) {
                    audioCacheService.setFileFlag(url, false);
                    updated = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean updateFlag =
                      (onWifi
                          && audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0
                          && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (updateFlag)
                    audioCacheService.setFileFlag(url, true);
                  else
                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  updated = true;
                }
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean updated) {
      // Rows are redrawn only when some entry changed and the task was not cancelled.
      if (isCancelled() || !updated)
        return;
      if (recyclerView != null) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onEpisodeClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen
    // receives the index as TRACK_INDEX and the playlist through the manager's static current
    // playlist, and the launch goes through AdLoader.
    if (position < 0)
      return;
    final Intent intent = new Intent(this, Podcast24412_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast24412_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.launch(this, new IntentLauncher(this, intent));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // A grant continues the request with the stored playlist index; a refusal, or a cancelled
    // request with empty result arrays, sets nothing.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared for every request code, including codes passed on to the
    // superclass.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

}
