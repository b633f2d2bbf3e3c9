/*
 * Shows a podcast playlist in a RecyclerView and turns taps, toolbar buttons and context menu
 * choices into requests to two bound services: AudioService plays tracks, and AudioCacheService
 * downloads copies and keeps saved positions. The playlist is either built directly from resource
 * arrays or loaded and expanded by Podcast24395_PlaylistManager, whose results come back as local
 * broadcasts. After each load the activity lines its playlist up with the one the audio service
 * holds, so both agree on the current track. onStart binds the services and registers four local
 * receivers, and onStop saves state, unbinds and unregisters them. A track info dialog is filled
 * by background metadata tasks, and ringtone, notification and alarm requests go through the
 * storage and write-settings permission flows.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is the click listener for the player buttons and the episode-click and context-menu
 * listener for the list; refreshAdapter passes this activity to the PlaylistAdapter constructor
 * three times.
 */
public class Podcast24395 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of the screen; onCreateItemContextMenu offers the
     * two download entries only while it is true.
     */
    private static boolean allowCacheDownload = true;
    /**
     * Static checker shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: this one
     * shows the finished track info, and the next one is the spinner shown while the info is
     * fetched.
     */
    static final int STREAM_METADATA_DIALOG = 2;
    static final int GET_STREAM_METADATA_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone request that was waiting for that permission.
     */
    static final int SETTINGS_SCREEN = 50;

    /**
     * Put into every PLAYER_TYPE extra and assigned to audioService.playerType before each
     * hand-over of the playlist.
     */
    private static final int PLAYER_TYPE_STREAM = 2;

    // Context menu groups
    final static int RINGTONE_GROUP_ID = 1;
    /**
     * With RINGTONE_GROUP_ID above, these become the group of each context menu entry, and
     * onContextItemSelected switches on them; every entry uses the track index as its item id. The
     * ringtone, notification and alarm values 1, 2 and 3 match the request codes handled in
     * setAudioTypeWithPermission and onRequestPermissionsResult.
     */
    final static int NOTIFICATION_GROUP_ID = 2;
    final static int ALARM_GROUP_ID = 3;
    final static int SHARE_GROUP_ID = 4;
    final static int TRACK_INFO_GROUP_ID = 6;
    final static int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    final static int DOWNLOAD_GROUP_ID = 12;
    final static int CANCEL_DOWNLOAD_GROUP_ID = 13;
    final static int STREAM_GROUP_ID = 14;
    final static int PLAY_GROUP_ID = 15;
    final static int PAUSE_GROUP_ID = 16;
    final static int STOP_GROUP_ID = 17;
    final static int SEEK_TO_BEGINNING_GROUP_ID = 18;
    final static int DELETE_GROUP_ID = 19;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only when the connection callback runs, while cacheStarted turns true
     * as soon as onStart asks for the bind, so a second onStart before the callback does not bind
     * twice; onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the newest sync task is kept here, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: saved while the dialog is showing, restored by a
     * posted scroll in onPrepareDialog, and reset to 0 by showTrackInfo for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the dialog's sections; a null or empty value hides that
     * section. They are saved in onSaveInstanceState and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved under
     * "GettingTrackInfo", and onCreate then treats the dialog as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelling the spinner or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that differsFromLastHtml compares against: a stream whose URL equals it skips the remote
     * fetch. Being volatile, a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file resource arrays exist, which routes the playlist through
     * the manager's load, expand and save requests instead of a direct build.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the service and playlist are both ready; the service
     * connection and refreshAdapter clear it after one attempt.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet looked up; onCreate fills it from AppUtils, and the share fallback text
     * uses it.
     */
    int themeId = -1;
    /**
     * Ringtone request type (1, 2 or 3) and track index kept while a permission dialog or the
     * settings screen is open; -1 in either means nothing is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by the shuffle and repeat feedback, so quick taps change its text instead
     * of creating a new toast each time.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * Same pair of flags as cacheBound and cacheStarted, for the audio service.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Switches for the ringtone, notification, alarm and share context menu entries and for the
     * share toolbar action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility state that the blink timer flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main looper; showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 when none; it is played at most once, then
     * reset.
     */
    private int autoPlayTrack = -1;

    /**
     * The same connection objects must be passed to unbindService, so they are kept as fields.
     */
    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();
    private AudioCacheServiceConnection audioCacheConnection = new AudioCacheServiceConnection();

    // Blinks the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run shows the time view if blinkVisible was true and hides it otherwise, then
            // inverts the flag, so successive runs alternate.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Writes the service's position into the seek bar and time label, then posts itself again one
     * second later only while the service is playing, so the loop ends by itself when playback
     * stops.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is set to -1 and the label
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24395.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                verboseLogging();
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The download-and-play entry passes a fresh
     * RequestCodes.next() value, so each download gets its own PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String description, int requestCode) {
        Intent intent = Podcast24395.buildPlayIntent(context, playlist, trackIndex, description);

        // With no flag but FLAG_IMMUTABLE (which Android 12 and later demand), an existing
        // PendingIntent with the same request code and intent is returned with its old extras.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Create the intent to start audio service with the selected track index
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String description) {
        // Explicit intent for AudioService carrying the PLAY action; the extras below tell it
        // which track, player type and playlist to use.
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
        if (playlist != null) {
            // The playlist id is left out when no playlist is given.
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24395_PlaylistManager.getPrefixString());
        // The title extra is added only for a non-empty description.
        if (description != null  &&  !description.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", description);
        }

        // Pass along instructions for loading a playlist if needed
        Intent loadIntent = Podcast24395_PlaylistManager.createLoadIntent(context, "Podcast24395_playlist.json");
        // The load instructions travel as a nested PendingIntent with their own fresh request
        // code, so the service can fire them later to load Podcast24395_playlist.json.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        return intent;
    }

    /**
     * Builds the share text for a track: the title, then artist, album and formatted date in
     * parentheses where present, then the URL. With title "Ep 1", artist "A", no album and a date
     * it gives "Ep 1 (A, <date>) <url>"; with no title only the URL is used, and the result goes
     * into the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;
            if (title != null  &&  title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.publishedDate;
                boolean artistAvailable = artist != null  &&  artist.length() > 0;
                boolean albumAvailable = album != null  &&  album.length() > 0;
                boolean yearAvailable = year != null  &&  year.length() > 0;

                // The parentheses are added only when at least one of artist, album or date is
                // present, and the first part present goes in without a leading comma.
                if (artistAvailable  ||  albumAvailable  ||  yearAvailable) {
                    title += " (";

                    if (artistAvailable) {
                        title += artist;
                        if (albumAvailable) {
                            title += ", " + album;
                        }
                        if (yearAvailable) {
                            // The published date is parsed by DateParser and formatted for the
                            // user's locale with an abbreviated month.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (albumAvailable) {
                            title += album;
                            if (yearAvailable) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (yearAvailable) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                // The URL always follows the title, separated by a space.
                title += track.url;

                description = title;
            } else {
                // With no title the URL alone is used, or an empty description when the URL is
                // missing too.
                String url = track.url;
                if (url != null  &&  url.length() > 0) {
                    description = track.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request first so a later permission callback knows what to do, then sets the
     * sound at once if storage writing is granted. Otherwise it shows a rationale when Android
     * asks for one, or asks for the permission directly, using the request type as request code.
     */
    private void setAudioTypeWithPermission(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingItemId = trackIndex;

        // Check for android.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 1, 2 and 3 select the ringtone, notification and alarm sound, matching the cases in
            // onRequestPermissionsResult.
            switch (requestCode) {
                case 1: {
                    // Ringtone
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    // Notification
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    // Alarm
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Handled right away, so nothing is left waiting.
            pendingRequestType = -1;
            pendingItemId = -1;
        } else {
            // Should we show rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with pendingRequestType as request code; cancel or
                // dismissing the dialog clears the pending request.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast24395.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // Request permission from the user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Used when the app may not change system settings: explains why, and OK opens the system
     * screen for this app, whose result returns through onActivityResult with SETTINGS_SCREEN.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingItemId = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open at this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                                startActivityForResult(intent, SETTINGS_SCREEN);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting a cached copy no older
     * than maxCacheAge milliseconds; PlaylistManagerReceiver handles the outcome.
     */
    private void requestPlaylistLoad(long maxCacheAge) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.action.LOAD",
                null, this, Podcast24395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
                "Podcast24395_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Called by the track info helpers once a fetch ends. The pending fetch is cleared at once,
     * and the dialog work is posted to the main looper.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed first, so it does not stay on screen behind the info
                    // dialog.
                    removeDialog(GET_STREAM_METADATA_DIALOG);

                    String streamInfo;

                    // StreamInfo.empty() is compared by reference; that value or null leaves the
                    // stream section empty.
                    if (info != null   &&   info != StreamInfo.empty()) {
                        String NEWLINE = System.getProperty("line.separator");

                        // Any now-playing text goes under the title after a blank line.
                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line per stat: online state, current and unique listeners, peak,
                        // maximum and bitrate. A server reporting online as 0 gets the offline
                        // status string.
                        streamInfo = getString((info.online == 0  ?  R.string.metadata_status_offline  :  R.string.metadata_status_online)) + NEWLINE +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    }

                    trackInfoShoutcast = streamInfo;
                    // A stream has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top for each new track.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog creates the dialog on first use and runs onPrepareDialog every
                    // time, which copies the fields above into its views.
                    showDialog(STREAM_METADATA_DIALOG);

                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Stores the cache service when the bind completes, loads its cache files, enables caching for
     * the audio service when it plays this playlist, gives the adapter the cache source and starts
     * a sync.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object in the same process, which get()
            // returns.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            // First the shared cache file is selected, then this screen's own cache file is merged
            // into it; onStart repeats the same pair on an already bound service.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24395_cache.dat");
            useCache();

            // Caching is turned on for the audio service only when it plays this playlist.
            if (audioService != null  &&  playlist != null  &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter may not exist yet; refreshAdapter passes the cache service when it
            // creates one.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // Set the cache source for the adapter
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart start and bind the cache service again; the
            // adapter stops reading cache status.
            cacheBound = false;

            cacheSnapshot = null;
            useCache();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    }

    /**
     * Stores the audio service when the bind completes, reconciles playlists, then starts any
     * pending auto-play and refreshes the options menu.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            audioServiceBound = true;
            verboseLogging();

            if (playlist != null  &&  audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes the activity's
                // playlist; a service on a different playlist is left alone.
                if ((audioServicePlaylist == null)
                        ||
                        (audioServicePlaylist.size() == 0)) {
                    // Service doesn't have a playlist, use the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setCacheEnabled(useCache());
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Service has a playlist and it matches, so use the playlist from the service
                    playlist = audioServicePlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setCacheEnabled(useCache());
                    useCache();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                useCache();
                // The sync rechecks cache states now that the service can report which item it is
                // handling.
                startCacheSync();

                // An explicit AutoPlayTrack wins over startPlaybackPending. Both are cleared so
                // playback is started only once. As in refreshAdapter, it starts only if the
                // service is stopped, or paused on another playlist.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped()  ||
                        (audioService.isPaused()  &&  !playlistMatch);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    }

    /**
     * Keeps the list in step with cache events: status changes and finished loads redraw the rows,
     * deletions of this playlist's items and errors show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            useCache();
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    ||  "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                // If anyone needs it, we have the file on disk
                if (sourceUri != null  &&  sourceUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(sourceUri);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URL belongs to this playlist.
                String sourceUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (sourceUri != null  &&  sourceUri.length() > 0) {
                    if (playlist != null  &&  playlist.indexOf(sourceUri) != -1) {
                        Toast toast = Toast.makeText(Podcast24395.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two files this screen uses trigger a sync and redraw.
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null  &&
                        (filename.equals("audio_cache.dat")
                                ||  filename.equals("Podcast24395_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                ;
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                // Error toasts are shown only for a non-empty message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                if (errorMessage != null  &&  errorMessage.length() > 0) {
                    Toast toast = Toast.makeText(Podcast24395.this,
                            errorMessage,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Handles the manager's load, expand and error results by replacing the playlist, reconciling
     * it with the service and refreshing the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service with the
                // old playlist; a service holding no playlist counts as a match. If the service
                // plays another screen's playlist, the new playlist is not handed to it here.
                boolean playlistMatch = audioService != null  &&  (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Taken before the swap, so the shuffle mode carries over from the old playlist
                // through getPlayOrder, while getRepeatMode returns OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist newPlaylist = Podcast24395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciled before the adapter refresh, so the list marks the track the
                    // service is really on.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    // Save the playlist
                    savePlaylistState();

                    // Get the audio service using the same playlist
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    autoPlayOnLoad();
                    verboseLogging();
                    useCache();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays
                // again.
                reloadPlaylistFromResources();
            } else if ("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving; the refresh animation stops whether or
                // not a playlist arrived.
                boolean playlistMatch = audioService != null  &&  (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist newPlaylist = Podcast24395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    // Get the audio service using the same playlist
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    useCache();
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for now
            } else if ("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        // Only an expansion error stops the animation; other statuses are ignored.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the given playlist in line with the playlist the audio service is playing and hands
     * it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a playlist. If the service is on the same logical
        // playlist as a different object, the service's current item is found in the new list,
        // first as an item and then by URL, and made current there; the service's playback state
        // is then copied and the new playlist handed over.
        if (audioService != null  &&  newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();

                // If the playlist matches the playlist in the audio service, the currently playing
                // item is still in the playlist, and it's now at a different position, we need to
                // update the position in the playlist so "currentTrack" refers to the correct one.
                if (!audioServicePlaylist.isSame(playlist)) {
                    // A service playing a different logical playlist is left untouched and
                    // receives nothing.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 2 on item X, but the reloaded list has X at
                    // index 3; the index check fails, X is looked up and found at 3, and index 3
                    // becomes current.
                    int newIndex = audioServicePlaylist.getCurrentIndex();
                    if (newIndex == -1  ||
                            !AudioItem.isSameItem(audioServicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            newIndex = newPlaylist.indexOfItem(newItem);
                            if (newIndex == -1) {
                                // Check the file name
                                newIndex = newPlaylist.indexOf(newItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // When the item cannot be found the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Use the player state from the service
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service holds no playlist at all, in which case it simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the service's broadcasts to the screen, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist another screen started are ignored.
            if (!isPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row, so the playing marker and controls follow.
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    verboseLogging();
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlayingText();
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");

                // Errors appear in the track title view; setStatusText also keeps the text so it
                // survives recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private static boolean verboseLogging() {
        return false;
    }

    private static boolean showNowPlayingText() {
        return false;
    }

    private static boolean autoPlayOnLoad() {
        return false;
    }

    /**
     * Returns true, so setCacheEnabled(useCache()) turns caching on.
     */
    private static boolean useCache() {
        return true;
    }

    /**
     * Always OFF; PlaylistManagerReceiver applies it to each newly loaded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Delegates to TimeFormatter for the seek bar label.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file at the service's path exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null  &&  fileName != null  &&  fileName.length() > 0
                &&  new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The view is looked up lazily and kept; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheSyncTask, which onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Player buttons: play, pause and stop go to the service as intents, previous and next go to
     * the service while it plays this playlist and otherwise move the local cursor, and the
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play is ignored until the audio service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24395");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it rewinds; otherwise only the local
                // playlist cursor moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: skip in the service, or advance the local cursor as a
                // manual advance.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, taking the current mode from the
                // playlist, then the service, then sequential.
                Playlist.ShuffleMode order = getPlayOrder();
                String message;

                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = order;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // start is OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = null;

                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message= getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message= getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        message= getString(R.string.repeat_is_off);
                        break;
                    }
                }

                // setRepeatMode applies the mode to the service and the playlist, stores it and
                // shows the message.
                setRepeatMode(mode, message);
            }
        }
    }

    /**
     * Runs the chosen context menu entry: the group id picks the action and the item id is the
     * track index that onCreateItemContextMenu stored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries with item id -1 were not added by this screen and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is handled before the switch: the spinner dialog is shown, and its
        // onPrepareDialog starts the fetch for trackInfoItem.
        if (groupId == TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(GET_STREAM_METADATA_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each of the three sound entries needs the write-settings permission first; with it,
            // the storage permission flow runs, and without it the settings screen opens and
            // onActivityResult resumes the request.
            case RINGTONE_GROUP_ID: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case NOTIFICATION_GROUP_ID: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case ALARM_GROUP_ID: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case SHARE_GROUP_ID: {
                // Shares describeTrack's text as plain text, falling back to the app name when it
                // is empty; a missing item or playlist shows a toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String messageBody = describeTrack(selectedItem);
                            if (messageBody.length() == 0) {
                                messageBody = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only downloadable items that are not streams can be downloaded and played.
                    if (selectedItem != null  &&  selectedItem.isDownloadable()  &&  !selectedItem.sourceType.isStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same play
                            // PendingIntent to fire when the file is ready.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.url, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24395");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null  &&  selectedItem.isDownloadable()  &&  !selectedItem.sourceType.isStream()) {
                        // Plain download without auto-play, sent directly or through a started
                        // service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.url, false);
                        }
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD_GROUP_ID: {
                // Cancelling needs the bound cache service.
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }

            case STREAM_GROUP_ID:
            case PLAY_GROUP_ID: {
                // Streaming and playing both start the track through playTrack.
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24395");
                break;
            }

            case PAUSE_GROUP_ID: {
                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its active index.
                if (audioService != null  &&  playlist != null
                        &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isActiveIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case STOP_GROUP_ID: {
                if (audioService != null  &&  playlist != null
                        &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isActiveIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case SEEK_TO_BEGINNING_GROUP_ID: {
                if (audioService != null  &&  playlist != null) {
                    boolean changed = false;
                    // The active track is sought to 0 in the service and its saved position reset;
                    // any other track only has its saved cache position reset. Rows are redrawn
                    // only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isActiveIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case DELETE_GROUP_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletion goes to the bound cache service, or to a started one through a
                        // DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group consumes the selection.
        return true;
    }

    /**
     * Sets up the list, restores saved fields, reads any auto-play request and gets the playlist:
     * it waits for a load already in progress, asks the manager to load an expandable playlist, or
     * builds a fixed one from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24395_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppThemeId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A dialog that was open, or a fetch that was pending, counts as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is still loading, its broadcast brings the playlist; expandability is
        // worked out only on a fresh start, since a recreated activity restored it from the
        // bundle.
        if (Podcast24395_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this,
                        R.array.Podcast24395_track_types,
                        R.array.Podcast24395_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner shows while the manager expands the playlist.
            if (Podcast24395_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.hasResources(this,
                    R.array.Podcast24395_track_types,
                    R.array.Podcast24395_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a cached playlist up to 86,400,000 ms (one day) old is accepted;
                // restoring track info passes a maximum age of 0 instead.
                requestPlaylistLoad((showingTrackInfo  ||  restoringTrackInfo)  ?  0L  :  86400000L);
            } else {
                // A fixed playlist is built synchronously from titles, files, descriptions and
                // types, with repeat off and the shuffle mode from getPlayOrder.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast24395/podcast_playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                        .withResources(this,
                                R.array.Podcast24395_track_files,
                                R.array.Podcast24395_track_titles,
                                R.array.Podcast24395_track_descriptions,
                                R.array.Podcast24395_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24395_Episode";
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // The default display's rotation is recorded when it can be read.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation asked for before the menu existed starts now.
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto current track is shown only when the service plays this playlist and it has a
        // current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isCurrent = false;

            if (playlist != null  &&  audioService != null) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                isCurrent = match  &&  (trackIndex != -1);
            }

            // Show the "goto current track" menu item if we're playing the current playlist
            menuItem.setVisible(isCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; handled items return true, and anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save the current scroll index
                saveListPosition();

                // The list position is saved first so the reloaded list can scroll back to it.
                reloadPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24395");
                result = true;
                break;
            }

            // The menu's shuffle and repeat choices set the mode without a toast, and do nothing
            // without a playlist.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = order;
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = order;
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            // Stop is reported as handled even when the service is not bound.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                boolean isPlaying = false;

                if (playlist != null  &&  audioService != null) {
                    boolean match = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    isPlaying = match  &&  (trackIndex != -1);

                    if (isPlaying) {
                        // CLEAR_TOP reuses an episode screen already on the back stack; the
                        // playlist is handed over through the manager's static current playlist.
                        intent = new Intent(this, Podcast24395_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        // Hand the playlist to the episode screen
                        Podcast24395_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                }

                // A toast tells the user when no current track exists.
                if (!isPlaying) {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                result = true;
                break;
            }

            case R.id.share: {
                String messageBody = "";

                // While the service is active, the text is its now-playing line, unless that is
                // the no_track placeholder, followed by the URL of its current item.
                if (audioService != null  &&  audioService.isActive()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null  &&  trackText.length() > 0  &&
                            !trackText.equals(getString(R.string.no_track))) {
                        messageBody = getString(R.string.listening_to,
                                trackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (messageBody.length() > 0) {
                            messageBody += " ";
                        }
                        messageBody += currentItem.url;
                    }
                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    // Otherwise the playlist's current track is described, when there is one.
                    messageBody = describeTrack(playlist.getCurrentItem());
                }

                if (messageBody.length() == 0) {
                    // Falls back to the app name, so the shared text is never empty.
                    messageBody = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                startActivity(intent);

                result = true;
                break;
            }
        }

        return (result  ||  super.onOptionsItemSelected(item));
    }

    /**
     * Back from the write-settings screen, a pending ringtone request resumes if the permission
     * was given, which may next ask for the storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_SCREEN) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1  &&  pendingItemId != -1) {
                    setAudioTypeWithPermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the info dialog around an inflated track info view, and the cancellable spinner
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case STREAM_METADATA_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                Dialog createDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog clears the flag, so
                                        // onSaveInstanceState saves it as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = createDialog;
                break;
            }

            case GET_STREAM_METADATA_DIALOG: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running task, drops the pending item
                        // and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_STREAM_METADATA_DIALOG);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    // onPrepareDialog() is called each time a dialog is shown, and it gives you a chance to alter
    // dialog properties such as widgets.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, copies the fields into the views. For the spinner, starts the fetch
        // suited to the item: a remote stream info task, an asset metadata task, or a remote
        // metadata task.
        super.onPrepareDialog(id, dialog);

        if (id == STREAM_METADATA_DIALOG  &&  showingTrackInfo  &&  trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // An empty title shows the track_has_no_title string.
                if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together when its text is
            // non-empty, and all hidden otherwise; album, year, stream and description follow the
            // same pattern.
            if ((trackInfoArtist != null)  &&
                    (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null)  &&
                    (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null)  &&
                    (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null)
                    &&  (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null)  &&  (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description has been laid out;
                    // scrolling before that has no height to reach.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            return;
        } else if (id == GET_STREAM_METADATA_DIALOG) {
            // Captured in a final local, so the helpers below are handed the item even after
            // trackInfoItem has been cleared.
            final AudioItem pendingItem = trackInfoItem;
            if (pendingItem != null) {
                // Streams need the stream server's info, unless the URL equals lastBadHtml, in
                // which case the dialog opens with empty stream info.
                if (pendingItem.sourceType.isStream()) {
                    // Live streams get their info from the stream server
                    if (differsFromLastHtml(pendingItem.url)) {
                        trackInfoItem = pendingItem;
                        Podcast24395StreamInfoListener handler = new Podcast24395StreamInfoListener(this, pendingItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(handler);

                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    // Other items read tag metadata; the callback fills the dialog when the task
                    // ends.
                    trackInfoItem = pendingItem;
                    Podcast24395TrackInfoResultCallback handler = new Podcast24395TrackInfoResultCallback(this, pendingItem);

                    if (pendingItem.isLocalAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(handler);

                        trackInfoTask = task;

                        String assetFilename = pendingItem.url;
                        // Asset names are relative to the playlist's asset folder when it has one:
                        // folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3".
                        String assetFolder = playlist != null ? playlist.assetDir : null;
                        if (assetFolder != null  &&
                                !"".equals(assetFolder)) {
                            assetFilename = assetFolder + "/" + assetFilename;
                        }

                        try {
                            // If openFd throws, the fetch state is cleared and the dialog is shown
                            // through a posted runnable instead of failing silently.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Podcast24395ShowTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        // Non-asset files are read by a remote metadata task from the item URL.
                        RemoteMetadataTask task = new RemoteMetadataTask(handler);

                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // With no pending item, the spinner is removed and the error toast shown on a later
                // loop, after showDialog has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Podcast24395TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looked up
     * lazily.
     */
    private void setStatusText(String status) {
        this.statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers, each only once until onStop undoes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from preferences each time the screen starts.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound  &&  (!audioServiceStarted)) {
            audioServiceStarted = true;

            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

            // Bound with BIND_AUTO_CREATE, so the service is created if needed; the connection
            // object reports the result.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound  &&  (!cacheStarted)) {
            cacheStarted = true;

            // Start (or restart) the cache service.  If the service is already running, its current
            // instance of onStartCommand() will be called.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds it,
            // until it is stopped.
            startService(intent);

            // The two flags are distinct bits, so adding them combines them as OR would.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        } else if (cacheBound  &&  (audioCacheService != null)) {
            // Already bound: reload the same cache file pair as on connection.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24395_cache.dat");
        }

        // Register receivers so the controls follow state changes
        if (audioCacheReceiver == null) {
            // A null field means the receiver is not registered; onStop unregisters it and clears
            // the field, so each start registers once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }


        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status triggers a new expansion, and a SAVED one a
        // load accepting a copy up to one day old.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track whenever the screen leaves the foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the playlist, cancels the sync, unbinds both services, unregisters the receivers and
     * drops cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is neither saving nor expanding.
        if (playlistExpandable  &&
                !Podcast24395_PlaylistManager.isSaving(this)) {
            // Save the playlist so it can be restored
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // Asked before the field is cleared below, so the save still gets the service instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped views are looked up again lazily by setStatusText.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled, so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (audioService != null) {
            audioService = null;
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Finishes a ringtone request after the storage permission dialog: on a grant the sound is set
     * for pendingItemId; unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whether or not the permission was granted.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track in this
     * activity's private preferences; restoreListPosition reads the row back.
     */
    private void saveListPosition() {
        // Save the first visible index
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator, or records the request
     * until onCreateOptionsMenu supplies the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    // Ask the playlist manager to save the playlist
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.action.SAVE",
                null, this, Podcast24395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
                "Podcast24395_playlist.json");
        // The playlist is handed to the manager before the service starts, since the SAVE request
        // names only the file.
        Podcast24395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The shuffle mode comes from the playlist, then from the service, then defaults to
     * sequential.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (order);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static checker.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return (classNames);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same content ad layout that onCreate uses.
        super.onDelayedAdLoad();

        AdLoader.loadAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        Intent intent;

        intent = new Intent(this, Podcast24395_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // Hand the playlist to the episode screen
        Podcast24395_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is opened through AdLoader with an IntentLauncher rather than
        // startActivity directly.
        AdLoader.launch(this,
                new IntentLauncher(this, intent));
    }

    /**
     * Builds the context menu for one track. Cacheable tracks get download, cancel, stream, pause,
     * stop and rewind entries. Other tracks get play, pause, stop, rewind and delete entries.
     * The ringtone, notification and alarm entries and share follow when enabled, and track info
     * comes last. With no playlist or an invalid index the menu stays empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for a missing playlist or an invalid index.
        if (playlist == null  ||  !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service, only the ringtone, notification and alarm entries, share and
        // track info can be added.
        if (audioCacheService != null) {
            // Cacheable means downloadable, not a local file, and not already cached.
            boolean canCache = (item != null  &&  item.isDownloadable()  &&
                    !item.isLocalFile()  &&
                    !audioCacheService.hasCachedFile(item.url));
            if (canCache) {
                if (Podcast24395.allowCacheDownload) {
                    CacheItem.CacheStatus status;
                    boolean wantDownloadItem = false;

                    String sourceUri = item.url;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(sourceUri);
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also left out while it
                        // streams.
                        wantDownloadItem = (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (wantDownloadItem) {
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(DOWNLOAD_GROUP_ID, trackIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                String sourceUri = item.url;
                // Cancel appears only during a download.
                boolean wantCancelDownload = (audioCacheService != null
                        &&  audioCacheService.getStatus(sourceUri) == CacheItem.CacheStatus.DOWNLOADING);

                if (wantCancelDownload) {
                    menu.add(CANCEL_DOWNLOAD_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status;
                sourceUri = item.url;
                boolean wantStreamItem = false;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(sourceUri);
                    // Stream appears unless the item is streaming, downloading, downloaded or
                    // playing.
                    wantStreamItem = (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING);
                }

                if (wantStreamItem) {
                    menu.add(STREAM_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_stream);
                }

                // The current track is this playlist's active index while the service plays this
                // playlist.
                boolean isCurrentTrack = (audioService != null
                        &&  playlist.isSamePlaylist(audioService.getPlaylist())
                        &&  playlist.isActiveIndex(trackIndex));
                if (isCurrentTrack  &&  audioService.isPlaying()) {
                    menu.add(PAUSE_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop needs a playing or paused current track; rewind needs a position past 0 in
                // the service, or a saved cache position for any other track.
                if (isCurrentTrack  &&  (audioService.isPlaying()  ||  audioService.isPaused())) {
                    menu.add(STOP_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null  &&  audioService.getCurrentPosition() > 0) {
                        menu.add(SEEK_TO_BEGINNING_GROUP_ID, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                    // Tracks that are not current can still be rewound if the cache saved a
                    // position for them.
                    menu.add(SEEK_TO_BEGINNING_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = (audioService != null
                        &&  playlist.isSamePlaylist(audioService.getPlaylist())
                        &&  playlist.isActiveIndex(trackIndex));
                // Play, pause and stop here depend on the playlist's stored playback state, which
                // syncWithServicePlaylist copies from the service.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this track is current and playing.
                if (!isCurrentTrack  ||  state != AudioService.PlaybackState.Playing) {
                    menu.add(PLAY_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    // Pause needs the current track playing or preparing, and stop needs it in any
                    // state but stopped.
                    if (state == AudioService.PlaybackState.Playing  ||  state == AudioService.PlaybackState.Preparing) {
                        menu.add(PAUSE_GROUP_ID, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP_GROUP_ID, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null  &&  audioService.getCurrentPosition() > 0) {
                        menu.add(SEEK_TO_BEGINNING_GROUP_ID, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                    menu.add(SEEK_TO_BEGINNING_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete appears only when a cached file exists for the item.
                boolean wantToRemoveItem = (item != null  &&
                        audioCacheService.hasCachedFile(item.url));
                if (wantToRemoveItem) {
                    menu.add(DELETE_GROUP_ID, trackIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // These entries are added for every valid track, whether or not the cache service is
        // bound.
        if (ringtoneAllowed) {
            menu.add(RINGTONE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification);
        }
        if (alarmAllowed) {
            menu.add(ALARM_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
        menu.add(TRACK_INFO_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index is valid;
     * then refuses streams, refuses a ringtone when the device has no telephony, and otherwise
     * asks SetRingtoneService to set the sound.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream cannot become a sound; the toast names the kind of sound asked
                    // for.
                    if (item.sourceType.isStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The item, the asset folder and the type go to SetRingtoneService.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                        intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeString;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeString = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeString = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeString = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return (typeString);
    }

    /**
     * true when no TelephonyManager is available; otherwise false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (result);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only storage returns false.
        return ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int scrimmedColor) {
        // -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private static String getAnalyticsEventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards,
     * then starts the refresh animation; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void reloadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24395.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast24395_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast24395/podcast_playlist_5";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24395_Episode";
        // The base playlist has a name and modes but no tracks; the manager fills it from the
        // array ids passed below.
        Playlist basePlaylist = playlistBuilder.build();

        Podcast24395_PlaylistManager.setCurrentPlaylist(basePlaylist);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24395_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24395_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24395_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24395_track_types);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME",
                "Podcast24395_playlist.json");
        // Saving after expansion writes the expanded playlist to the same file that
        // requestPlaylistLoad reads.
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Kick off the playlist expansion
        startService(intent);

        // Show a progress indicator
        startRefreshAnimation();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, in the background, and redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistModified = false;
            // Read once, since onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast24395.this.audioCacheService;

            // Nothing is checked without a playlist and a bound cache service.
            if (playlist != null  &&
                    audioCacheService != null) {
                // Files are checked only on readable storage, and queued downloads start only on
                // writable storage.
                boolean checkExternal = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    boolean couldBePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current one, so no row counts as current.
                    AudioItem currentItem = couldBePlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    // The loop checks for cancellation before each item, so onStop can end it
                    // between items.
                    for (int i = 0;  i < numItems  &&  !isCancelled();  ++i) {
                        AudioItem scanItem = playlist.getItem(i);
                        if (scanItem == null) {
                            continue;
                        }

                        String sourceUri = scanItem.url;

                        boolean isCurrent = scanItem.isSameTrack(currentItem);
                        if (audioCacheService.isInCache(sourceUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(sourceUri);
                            // A flagged entry whose file is gone or unreadable loses its flag; an
                            // unflagged DOWNLOADED entry is flagged if its file exists and reset
                            // to NONE otherwise.
                            if (cacheItem.flagged) {
                                if (!(checkExternal  &&  isCachedFilePresent(cacheItem.fileName))) {
                                    audioCacheService.setFileFlag(sourceUri, false);
                                    playlistModified = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (checkExternal  &&  isCachedFilePresent(cacheItem.fileName)) {
                                    audioCacheService.setFileFlag(sourceUri, true);
                                } else {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                }
                                playlistModified = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items are downloaded here, but only if downloadable and not
                            // streams.
                            if (autoDownload  &&  status == CacheItem.CacheStatus.QUEUED) {
                                // Since we've been asked to download queued items, start
                                // downloading this one.
                                if (scanItem.isDownloadable()  &&  !scanItem.sourceType.isStream()) {
                                    audioCacheService.download(scanItem.url, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    ||  status == CacheItem.CacheStatus.STREAMING)
                                    &&  (!couldBePlaying  ||  !isCurrent)) {
                                // An item marked playing or streaming that the service is not
                                // handling is set to STOPPED.
                                audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.STOPPED);
                                playlistModified = true;
                            }
                        }
                        // The service's current item gets STREAMING when playing and prepared,
                        // PLAYING when playing but not prepared, PAUSED when paused, and is left
                        // unchanged otherwise.
                        if (couldBePlaying  &&  isCurrent) {
                            // This item is the one the service is handling
                            CacheItem.CacheStatus status;

                            if (audioService.isPlaying()) {
                                if (audioService.isPrepared()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                // The item is current, but it is not playing or paused.
                                continue;
                            }

                            audioCacheService.setStatus(sourceUri, status);
                            playlistModified = true;
                        }
                    }
                } else {
                    // With no audio service only the file flags are reconciled; statuses other
                    // than DOWNLOADED are skipped.
                    int numItems = playlist.size();
                    for (int i = 0;  i < numItems  &&  !isCancelled();  ++i) {
                        AudioItem scanItem = playlist.getItem(i);
                        if (scanItem == null) {
                            continue;
                        }

                        String sourceUri = scanItem.url;
                        if (audioCacheService.isInCache(sourceUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(sourceUri);
                            if (cacheItem.flagged) {
                                if (checkExternal  &&  isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setFileFlag(sourceUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (checkExternal  &&  isCachedFilePresent(cacheItem.fileName)) {
                                    audioCacheService.setFileFlag(sourceUri, true);
                                } else {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            playlistModified = true;
                        }
                    }
                }
            }

            // Reports whether any cache record changed, so onPostExecute knows to redraw.
            return (playlistModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistModified = (Boolean)result;

            // Redraws only for a task that was not cancelled, changed something and still has a
            // list.
            if (!isCancelled()  &&  playlistModified  &&  recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives it the current playlist and cache service,
     * restores the scroll position, then starts any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24395));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // Update the playlist
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    // Set the cache source for the adapter
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        if (playlist != null  &&  audioService != null) {
            // Playback starts only if the service is stopped, or paused on another playlist, so a
            // track paused on this playlist is not replaced; the auto-play index is cleared after
            // one try either way.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  !playlistMatch)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()  ||
                        (audioService.isPaused()  &&  !playlistMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending to play, so the flag is left as it is.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * With no saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selectedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, stores its name under REPEAT_MODE in shared
     * preferences, and shows the message in the reused toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) {
            if (message != null  &&  message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    // Change the text and show the toast in case it's still visible
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Just because the stream service and a playlist are both
        // non-null doesn't mean we're actually playing a stream.  The user
        // could be browsing some other activity.
        boolean result = ((audioService != null  &&  playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())));

        return (result);
    }

    /**
     * false for a null URL or one equal to lastBadHtml.
     */
    private boolean differsFromLastHtml(String url) {
        return (url != null  &&  (!url.equals(lastBadHtml)));
    }

    /**
     * Makes the track current, hands the playlist to the service with caching on, and sends a play
     * intent with the track index and any saved position.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The current index is set even if the service is not bound yet.
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without an item or a bound service nothing is sent.
        final AudioItem item = (adapter != null  ?  (AudioItem)adapter.getItem(trackIndex)  :  null);
        if (item == null  ||  audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_STREAM;
        audioService.setCacheEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);

        if (audioCacheService != null) {
            // A saved position of 0 or more is sent as the seek target, so a track resumes where
            // it was left.
            int downloadSize = audioCacheService.getSavedPosition(item.url);
            if (downloadSize >= 0) {
                intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", downloadSize);
            }
        }

        startService(intent);

        // Cleared so the next setStatusText looks the view up again.
        trackTitleView = null;

        // If the service was not bound, the play intent is also used to bind it.
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24395TrackInfoResultCallback, Podcast24395ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(STREAM_METADATA_DIALOG) runs
     * onPrepareDialog, which fills the dialog's views from the fields.
     */
    void refreshTrackInfoViews() {
    }
}
