/*
 * Runs a podcast episode list screen that plays tracks through a bound AudioService and downloads
 * or caches them through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from Podcast24404_PlaylistManager by start intents. In the second
 * case it comes back as a local broadcast, which PlaylistManagerReceiver installs into the list
 * adapter and hands to the player service. onStart binds both services and registers four local
 * receivers, and onStop saves the playlist, cancels cache syncing, unbinds and unregisters, so the
 * service fields are only live between those calls. Context menu entries carry their action in the
 * group id and the track index in the item id, and onContextItemSelected dispatches on the pair.
 * Setting a ringtone may pass through the system write-settings screen and a storage permission
 * request, with pendingPermissionType and pendingTrackIndex carrying the choice across both round
 * trips.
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
 * Acts as the click listener for the player buttons, and as the episode-click and context-menu
 * listener that PlaylistAdapter calls back; refreshList passes this activity to the adapter
 * constructor for all three roles.
 */
public class Podcast24404 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the label of every Analytics.trackEvent call here, always paired with
     * CATEGORY_PREFIX as the category.
     */
    private static final String EVENT_LABEL = "Podcast24404";

    /**
     * Set as builder.name both when onCreate builds the playlist from resources and when
     * reloadPlaylist sends the template for expansion, so both ways of building produce a playlist
     * with the same name.
     */
    private static final String PLAYLIST_NAME = "Podcast24404/podcast_playlist_14";
    /**
     * The one file the playlist manager is asked to load, expand into and save; buildPlayIntent
     * also embeds a load request for it in the play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24404_playlist.json";
    /**
     * Merged into the cache service's shared "audio_cache.dat" each time the cache service
     * connects or onStart finds it already bound; a LOADED broadcast naming either file starts a
     * cache sync.
     */
    private static String CACHE_FILENAME = "Podcast24404_cache.dat";

    /**
     * Serves as the analytics category and as the activity type for analytics; getEventCategory
     * lowercases it and appends "_event", giving "podcast_event".
     */
    private static final String CATEGORY_PREFIX = "Podcast";

    /**
     * Group ids of the context menu entries. The first three double as permission request codes in
     * checkStoragePermissionThenSetRingtone, so onRequestPermissionsResult switches on the same
     * constants. All fourteen values must stay distinct from each other, because
     * onContextItemSelected dispatches on the group id alone.
     */
    private final int GROUP_RINGTONE = 1;
    private final int GROUP_NOTIFICATION = 2;
    private final int GROUP_ALARM = 3;
    private final int GROUP_SHARE = 4;
    private final int GROUP_DOWNLOAD_AND_CACHE_AND_PLAY = 11;
    private final int GROUP_DOWNLOAD_AND_CACHE = 12;
    private final int GROUP_CANCEL_DOWNLOAD = 13;
    private final int GROUP_DOWNLOAD_AND_CACHE_AND_STREAM = 14;
    private final int GROUP_PLAY_OR_STREAM = 15;
    private final int GROUP_PAUSE = 16;
    private final int GROUP_STOP = 17;
    private final int GROUP_REWIND = 18;
    private final int GROUP_DELETE_CACHED_FILE = 19;
    /**
     * Kept at 6, outside the 11 to 19 block, so it cannot collide with the cache and playback
     * groups.
     */
    private final int GROUP_SHOW_TRACK_INFO = 6;

    /**
     * Static, so it applies to every instance; when false, the download and download-and-play
     * entries are left out of the context menu, while cancel and stream entries are unaffected.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Filled in playerConnection.onServiceConnected and cleared only in onDestroy, so it stays set
     * after an unbind; each use checks it for null because it is empty until the first bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheConnection once the service is connected, and reset by
     * onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    /**
     * Set in onStart before the bind completes, so a second onStart before the connection arrives
     * does not bind again; onStop resets it only inside its cacheBound branch.
     */
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each startCacheSync call stores a new task here; onStop cancels the one that is stored.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view. onSaveInstanceState stores it,
     * onPrepareDialog reapplies it by posting scrollTo, and showTrackInfo resets it to 0 for new
     * data.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo and restored in onCreate. onPrepareDialog
     * hides the heading, separator and text of any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is non-null from the context menu choice until
     * the fetch ends. It is saved as a parcelable, and in onCreate a non-null value makes the
     * playlist load ask for age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or stream-info task; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * isNewTrackInfoHtml treats a url equal to this value as already seen, and for a stream that
     * shows the empty info at once instead of querying it; the value is saved under
     * "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track type and file resource arrays exist. In that case the playlist comes
     * from the playlist manager's load, expand and save requests instead of being built in
     * onCreate, and onStop and onRestart act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the player service exist; whichever of
     * onServiceConnected or refreshList sees both first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls while the activity
     * is recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only while refreshNeeded holds; the refresh spinner is shown by
     * expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that came before the menu existed;
     * onCreateOptionsMenu replays it and the value is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set when the
     * playlist can be expanded from resources.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is up; its OK button and cancel listener clear it, and
     * onSaveInstanceState saves it so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheListener;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private int themeColor;
    private String statusText;
    /**
     * -1 means not yet read; onCreate fills it from AppUtils.getAppThemeId, and share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, carries the chosen GROUP_RINGTONE, GROUP_NOTIFICATION or
     * GROUP_ALARM action and its track across the settings screen and the permission dialog. -1
     * means nothing pending, and each way out of the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused for shuffle and repeat messages, so a new message
     * replaces the text of the same toast.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    private boolean audioBound = false;
    private boolean audioStarting = false;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Flipped by uiUpdater after each tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean showingBlink = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * the dialogs are touched on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, taken from the "AutoPlayTrack" intent extra; -1 means none. It
     * takes precedence over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service. When the playlist already exists it reconciles the two
     * playlists, starts a cache sync and runs any pending autoplay; otherwise
     * PlaylistManagerReceiver does the handover later.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is a ServiceBinder holding a reference to the service; the null check
            // below covers a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioBound = true;

            // With no playlist yet, as when an expandable playlist is still loading, only the menu
            // is refreshed here.
            if ((playlist != null) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist. A
                // service holding a different non-empty playlist is left as it is, although an
                // autoplay below replaces it through playTrack.
                if ((null != servicePlaylist) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Take over the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Player type 2 matches the PLAYER_TYPE extra sent in this class's start
                        // and play intents.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Copy local playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Runs after the playlist handover so the sync can see whether the service is
                // playing this playlist and write play, stream or pause statuses into the cache.
                startCacheSync();

                // Both autoplay requests are cleared after one use so refreshList cannot start the
                // track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the menu and action bar UI
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so a
            // non-null audioService alone does not mean the service is connected.
            audioBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file with this screen's records
     * merged in, gives it to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The same switch-then-merge pair runs in onStart when the service is already bound,
            // in this order.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILENAME);

            // Caching on the player is enabled here only when the service already holds this
            // screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter may not exist yet; in that case refreshList passes cacheService when it
            // creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource(cacheService);
            }

            // Clean up any inconsistencies between playlist and cache
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter's cache source is cleared as well, so rows stop reading from the service
            // that went away.
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick toggles the elapsed-time view; it does nothing while timeView has not been found.
     */
    private BlinkTimer uiUpdater = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeView) {
                timeView.setVisibility(showingBlink ? View.VISIBLE : View.INVISIBLE);
                showingBlink = !showingBlink;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service reports playing, so it stops by itself once playback pauses or
     * stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for later delivery, for example when a download finishes. Callers pass
     * a fresh requestId from IdGenerator, because PendingIntent.getService with an equal intent
     * and the same request code returns the existing PendingIntent and keeps its old extras. The
     * one flag, FLAG_IMMUTABLE, is demanded by Android 12 and later.
     */
    static PendingIntent playPendingIntent(Context context, Playlist playlist, int trackIndex, String description, int requestId) {
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, trackIndex, description), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the play intent: track index, player type 2, playlist id when a playlist is given,
     * the playlist manager's prefs name, a title when non-empty, and a PendingIntent that starts
     * the manager's load of PLAYLIST_FILENAME. The nested PendingIntent takes its own
     * RequestCodes.next() code, for the same reason the outer one takes a fresh requestId.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String description) {
        Intent intent;
        intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (null != playlist) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24404_PlaylistManager.getPrefsName());

        if ((null != description) && !description.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", description);
        }

        Intent loadIntent = Podcast24404_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * Produces the share text "title (artist, album, date) url", dropping each missing part and
     * its comma; without a title it is the url alone, and without either the listening_to string
     * gets an empty argument. Example: title "Ep 1", album "S2", no artist or date gives "Ep 1
     * (S2) " followed by the url.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if ((null != title) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.publishedDate;
                boolean hasArtist = (null != artist) && (artist.length() > 0);
                boolean hasAlbum = (null != album) && (album.length() > 0);
                boolean hasDate = (null != date) && (date.length() > 0);
                // The parentheses are added only when at least one of artist, album or date is
                // present; a bare title goes straight to the url.
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            Date dateObj = DateParser.parse(date);
                            // The date is formatted for the device locale with abbreviated names,
                            // as a date without time.
                            text += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            Date dateObj = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date dateObj = DateParser.parse(date);
                        text += DateUtils.formatDateTime(this, dateObj.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = text + ")";
                }
                // The title is non-empty on this path, so a single space always separates it from
                // the url.
                description = (title.length() > 0 ? title + " " : title) + audioItem.url;
            } else {
                String uri = audioItem.url;
                if ((null != uri) && (uri.length() > 0)) {
                    description = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores type and index first, because the rationale dialog and onRequestPermissionsResult
     * read them later rather than these parameters. The request code is the group id itself, 1 to
     * 3, which is how the permission result knows which sound type to set.
     */
    private void checkStoragePermissionThenSetRingtone(final int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // From Android 10 the sound goes into the media store without the permission (and it is
        // no longer granted).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system asks for one; OK then requests
            // the permission, while Cancel or back clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24404.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // Permission not granted yet
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
            );
            return;
        }
        // Permission is granted
        switch (type) {
            case GROUP_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given age limit in
     * milliseconds; onCreate passes 86400000 (24 hours) unless the info dialog was open or
     * fetching, and then 0. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver call reloadPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.LOAD", null,
                this, Podcast24404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the fetch callbacks. The fetch fields are cleared at once, and the dialog work is
     * posted to the main thread: the progress dialog is dropped, the fields are filled, the scroll
     * is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        infoLoadTask = null;
        pendingTrackItem = null;
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so it is not kept for a later showDialog(3).
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
     * with a synchronous commit. The options menu passes a null message and so shows no toast,
     * while the repeat indicator passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((null != message) && (message.length() > 0)) {
            if ((null != message) && (message.length() > 0)) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The title gets the now-playing text appended after a blank line when that text is non-empty.
     * The stream details become five lines (online status, current and unique listeners, peak,
     * maximum, bitrate) stored in trackInfoShoutcast. Artist, album and year are always blanked,
     * so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String detailHtml;
        // StreamInfo.empty() is compared by identity. Only the shared empty instance counts as
        // "no data", and any other result fills the listener block.
        if ((null != result) && (result != StreamInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getNowPlaying().length() > 0
                    ? item.title + newline + newline + result.getNowPlaying()
                    : item.title;
            StringBuilder sb = new StringBuilder();
            // Any non-zero online value selects the online text.
            sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newline);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(newline);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            detailHtml = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            detailHtml = "";
        }
        trackInfoShoutcast = detailHtml;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Reads cacheService once into a local because CacheSyncTask calls this off the main thread
     * while onStop may null the field; the check and the path lookup then use the same instance. A
     * null or empty name, or no service, gives false.
     */
    private boolean isCacheFileReady(String fileName) {
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * A null url is never new; any other url is new unless it equals lastTrackInfoHtml.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (null != html) && !html.equals(lastTrackInfoHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Stores the choice, then offers the system write-settings screen for this package under
     * request code 50; onActivityResult rechecks the grant there and continues with the storage
     * step.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }

        );

    }

    // Keeps the current track of the service's playlist when the loaded playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise the service keeps whatever it has.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds this screen's current playlist, index matching is skipped
                // and only the playback state is copied. When it holds an unrelated playlist, the
                // method returns without handing anything over.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item actually playing; otherwise the item is looked up in the new playlist
                    // first as an item, then by url. Example: the service says index 3, but after
                    // a reload the playing item sits at 5, so indexOfItem yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows and context menu, which read
                // playlist.playbackState, agree with the running player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case no state is copied
            // before the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can save it. The view is looked up
     * lazily and cached, and playTrack and onStop clear the cached view so the next call looks it
     * up again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first, so the playlist handed to the service already
     * points at the track. The item comes from the adapter, so nothing starts without an adapter
     * or a bound service. The play intent carries the track index and any saved position from the
     * cache service.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(track);
        }
        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", track);
            if (null != cacheService) {
                // A negative getSavedPosition result leaves SEEK_TO out of the intent. Zero and above
                // are passed on.
                int fileSize = cacheService.getSavedPosition(item.url);
                if (fileSize >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", fileSize);
                }
            }
            startService(intent);

            // Force track title to be reloaded
            trackTitleView = null;

            // audioService can still be set while unbound, after onServiceDisconnected or onStop,
            // so the play intent is also used to bind again.
            if (!audioBound) {
                audioStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a stream, and that a ringtone is requested only on a
     * phone. It then passes the item, the asset folder and the type to SetRingtoneService, whose
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        AudioItem audioItem = null;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (null == audioItem) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.sourceType.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // hasCellularTelephony is true when no TelephonyManager is returned, so only a device
            // reporting PHONE_TYPE_NONE is refused, and only for the ringtone type.
            if (!hasCellularTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
            intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsRingtone receives; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private static String getEventCategory() {
        return CATEGORY_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Sends a template playlist (name, MANUAL source, current shuffle mode, repeat OFF, episode
     * item class) to the manager as its current playlist, then starts EXPAND with the resource
     * array ids and save-after-expanding set. The answer is PLAYLIST_EXPANDED, or an ERROR
     * broadcast whose ERROR_EXPANDING status hides the spinner.
     */
    private void reloadPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24404_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        // Read before any new playlist replaces the old one, so the user's shuffle choice carries
        // over.
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24404_Episode";
        Podcast24404_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24404_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24404_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24404_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24404_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use; later calls hand it the current playlist and, when bound,
     * the cache service. The saved scroll position is then restored and any pending autoplay runs.
     * A null recyclerView ends the call at once.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24404));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != cacheService) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // A requested track starts only when the service is stopped, or paused on some other
            // playlist; while it plays or sits paused on this playlist the request is dropped.
            // autoPlayTrack is reset either way.
            if (autoPlayTrack >= 0) {
                boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;
        if (null == order) {
            if (null != playlist) {
                order = playlist.shuffleMode;
            }
            else if (null != audioService) {
                order = audioService.getPlayOrder();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's private preferences, or to row
     * 0 when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setTimeText(String text) {
        if (null == timeView) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeView) {
            timeView.setText(text);
        }
    }

    /**
     * Save scroll position and player state
     */
    private void saveListState() {
        // Stores the first fully visible row; NO_POSITION, when no row is wholly visible, is
        // stored as 0. The playlist's playback state and current index are also stored, and the
        // synchronous commit runs from onPause and before a refresh.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the bound service holds a playlist that isSamePlaylist matches with this
     * screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing settings, so the result there is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Clean up any inconsistencies between playlist and cache
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (null != cacheSyncTask) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so only an explicit PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasCellularTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing volume gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, the spinner starts now; without it, refreshInProgress records
     * the request until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Also drops any request recorded before the menu existed.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the current playlist to the manager before starting SAVE into PLAYLIST_FILENAME;
     * onStop calls this only when the manager is not already saving.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.action.SAVE", null,
                this, Podcast24404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int index) {
        // Negative indices come from rows without a track position and open nothing.
        if (index < 0) {
            // track index required
            return;
        }
        Intent intent;
        intent = new Intent(this, Podcast24404_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist is published to the manager before launch, which is where the episode
        // screen can find it together with TRACK_INDEX.
        Podcast24404_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry's item id is the track index and its group id is the action.
     * onContextItemSelected relies on both. Without a cache service only the ringtone,
     * notification, alarm, Share and track info entries can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // A null playlist or invalid index leaves the menu empty without a header.
        if ((null != playlist) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (null != audioItem) {
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (null != cacheService) {
                // This branch covers downloadable remote items that are not cached yet; cached,
                // local or non-downloadable items go to the else branch.
                boolean isDownloadItem = (null != audioItem) && audioItem.isDownloadable() && !audioItem.isLocalFile();
                if (isDownloadItem && !cacheService.hasCachedFile(audioItem.url)) {
                    String uri;
                    if (downloadEnabled) {
                        uri = audioItem.url;
                        boolean queueDownload = false;
                        if (null != cacheService) {
                            CacheItem.CacheStatus fileStatus = cacheService.getStatus(uri);
                            // A download is offered only when the status is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING, and download-and-play is also
                            // withheld while STREAMING. Example: a STREAMING item gets only the
                            // plain download entry here.
                            queueDownload = (fileStatus != CacheItem.CacheStatus.QUEUED) && (fileStatus != CacheItem.CacheStatus.DOWNLOADING)
                                    && (fileStatus != CacheItem.CacheStatus.DOWNLOADED) && (fileStatus != CacheItem.CacheStatus.PLAYING);
                        }
                        if (queueDownload) {
                            if (cacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(GROUP_DOWNLOAD_AND_CACHE_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(GROUP_DOWNLOAD_AND_CACHE, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    uri = audioItem.url;
                    // Cancel appears only while the status is DOWNLOADING.
                    boolean cancelDownload = (null != cacheService) && (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (cancelDownload) {
                        contextMenu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = audioItem.url;
                    boolean streamTrack = false;
                    if (null != cacheService) {
                        CacheItem.CacheStatus status = cacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamTrack = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (streamTrack) {
                        contextMenu.add(GROUP_DOWNLOAD_AND_CACHE_AND_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    boolean playingCurrentPlaylist = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    // An entry only counts as current when the service plays this playlist and the
                    // index is its active one.
                    boolean isCurrentIndex = playingCurrentPlaylist && playlist.isActiveIndex(trackIndex);
                    if (isCurrentIndex && audioService.isPlaying()) {
                        contextMenu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, Stop appears while playing or paused, and Rewind once
                    // the position is past 0; for other tracks Rewind appears when the cache holds
                    // a saved position above 0.
                    if (isCurrentIndex && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if ((null != audioService) && (audioService.getCurrentPosition() > 0)) {
                            contextMenu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(audioItem.url) > 0) {
                        contextMenu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean playingCurrentPlaylist = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentIndex = playingCurrentPlaylist && playlist.isActiveIndex(trackIndex);
                    // In this branch the decisions use playlist.playbackState, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this very track is playing; Pause appears while
                    // Playing or Preparing, and Stop in any state but Stopped.
                    if (!isCurrentIndex || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(GROUP_PLAY_OR_STREAM, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentIndex) {
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            contextMenu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if ((null != audioService) && (audioService.getCurrentPosition() > 0)) {
                            contextMenu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getSavedPosition(audioItem.url) > 0) {
                            contextMenu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the cache service holds a file for the url.
                    if ((null != audioItem) && cacheService.hasCachedFile(audioItem.url)) {
                        contextMenu.add(GROUP_DELETE_CACHED_FILE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // These four entries do not depend on the cache service and appear with the default
            // flag values.
            if (canSetRingtone) {
                contextMenu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                contextMenu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification);
            }
            if (canSetAlarm) {
                contextMenu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid track.
            contextMenu.add(GROUP_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24404_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY_PREFIX;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by
        // requestWriteSettingsThenSetRingtone. With the grant and a pending choice, the flow moves
        // on to the storage permission step; without the grant the choice is dropped. The parent
        // is called for every request code.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionThenSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the service this playlist and plays its current index, or 0 with no
                    // playlist. Unlike playTrack, this path needs no adapter and sends no saved
                    // seek position.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(CATEGORY_PREFIX, "Play", EVENT_LABEL);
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
                // While the service plays this playlist it handles rewind and skip; otherwise only
                // the playlist's current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder, so with no
                // playlist only the toast appears.
                Playlist.ShuffleMode newMode;
                String message;
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (null != playlist) {
                    playlist.shuffleMode = newMode;
                }
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }

            else if (id == R.id.indicator_repeat) {
                // Determine next repeat mode
                Playlist.RepeatMode mode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int menuId = menuItem.getItemId();
        // Items with id -1 go straight to the parent; every entry added here carries its track
        // index as the item id.
        if (menuId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case GROUP_RINGTONE: {
                if (canSetRingtone) {
                    // Writing settings is checked first, then the storage permission; either step
                    // can stop for user input, and the pending fields resume the flow afterwards.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetRingtone(GROUP_RINGTONE, menuId);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(GROUP_RINGTONE, menuId);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetRingtone(GROUP_NOTIFICATION, menuId);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(GROUP_NOTIFICATION, menuId);
                    }
                }
                break;
            }

            case GROUP_ALARM: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetRingtone(GROUP_ALARM, menuId);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(GROUP_ALARM, menuId);
                    }
                }
                break;
            }

            case GROUP_SHARE: {
                if (shareEnabled) {
                    intent = null;
                    if (null != playlist) {
                        // The item id is the track index, so a stale index gives a null item and
                        // the error toast.
                        AudioItem currentItem = playlist.getItem(menuId);
                        if (null != currentItem) {
                            String message = describeItem(currentItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_AND_CACHE_AND_PLAY: {
                if (null != playlist) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    if ((null != currentItem) && currentItem.isDownloadable() && !currentItem.sourceType.isStream()) {
                        // A fresh request code keeps this PendingIntent from reusing the extras of
                        // an earlier one. With the cache service bound the download starts
                        // directly; otherwise a DOWNLOAD intent carries the url, autoplay and the
                        // same PendingIntent.
                        int notifyId = RequestCodes.next();
                        PendingIntent pendingIntent = playPendingIntent(this, playlist, menuId, currentItem.title, notifyId);
                        if (null != pendingIntent) {
                            if (cacheService != null) {
                                cacheService.downloadFile(currentItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", currentItem.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventCategory();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(CATEGORY_PREFIX, "Play", EVENT_LABEL);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_AND_CACHE: {
                if (null != playlist) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    if ((null != currentItem) && currentItem.isDownloadable() && !currentItem.sourceType.isStream()) {
                        if (cacheService != null) {
                            // The same download without autoplay; with no bound service it goes
                            // through a DOWNLOAD start intent with AUTOPLAY false.
                            cacheService.download(currentItem.url, false);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", currentItem.url);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD: {
                if ((null != playlist) && (cacheService != null)) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    if (null != currentItem) {
                        // Cancelling needs the bound service; without it the selection does
                        // nothing.
                        cacheService.cancelDownload(currentItem.url);
                    }
                }
                break;
            }

            // Stream and Play both go through playTrack, which sends any saved position along.
            case GROUP_DOWNLOAD_AND_CACHE_AND_STREAM:
            case GROUP_PLAY_OR_STREAM: {
                playTrack(menuId);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(CATEGORY_PREFIX, "Play", EVENT_LABEL);
                break;
            }

            case GROUP_PAUSE: {
                // The check runs again here because the menu may be stale by the time an entry is
                // picked; if the track is no longer current, nothing is sent.
                boolean isCurrentIndex = (audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(menuId);
                if (isCurrentIndex) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case GROUP_STOP: {
                boolean isCurrentIndex = (audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(menuId);
                if (isCurrentIndex) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case GROUP_REWIND: {
                if ((audioService != null) && (null != playlist)) {
                    boolean invalidate = false;
                    // For the current track the player seeks to 0 and the saved progress is reset;
                    // for any other track only the saved progress is reset. The list is redrawn so
                    // its progress display updates.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(menuId);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUrl(menuId), 0);
                        }
                        invalidate = true;
                    } else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUrl(menuId), 0);
                        invalidate = true;
                    }

                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_DELETE_CACHED_FILE: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (null != audioItem) {
                        // With the service bound the file is deleted directly, otherwise through a
                        // DELETE start intent; a DELETED broadcast for a url in this playlist then
                        // shows a toast.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case GROUP_SHOW_TRACK_INFO: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (null != audioItem) {
                        // Stores the item before showDialog(3), because the fetch starts in
                        // onPrepareDialog for dialog 3 and reads pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24404_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is marked fixed-size, so changes to its items do not make it measure itself
        // again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppThemeId(this);
        }

        boolean startLoad = false;
        // These keys must match those written in onSaveInstanceState; startLoad becomes true when
        // the info dialog was open or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startLoad = showingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startLoad = true;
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
                setTrackTitle(statusText);
            }
            // A spinner that was running resumes once onCreateOptionsMenu finds the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent values
        Intent intent = getIntent();
        if (null != intent) {
            // A track passed in by the launching intent is played once both the playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested by loadPlaylist with the
        // refresh action enabled; otherwise the playlist is built from the resource arrays right
        // away and shown.
        if (!Podcast24404_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Podcast24404_track_types, R.array.Podcast24404_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age limit 86400000 ms (24 hours) normally, and 0 when the info dialog was up or
                // a fetch was pending.
                loadPlaylist(!showingTrackInfo && !startLoad ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Podcast24404_track_files,
                        R.array.Podcast24404_track_titles,
                        R.array.Podcast24404_track_descriptions,
                        R.array.Podcast24404_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24404_Episode";
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is still loading, the answer arrives later as a broadcast; on a
            // fresh start the expandable flags are computed here, and the spinner is shown.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.hasResources(this, R.array.Podcast24404_track_types,
                        R.array.Podcast24404_track_files);
            }
            if (Podcast24404_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 holds the track info, dialog 3 the indeterminate progress shown while it loads;
        // onPrepareDialog fills them on each showDialog.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so it is not restored
                                // as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and drops the dialog; with no
                                // task running, only the framework's dismissal happens.
                                if (null != infoLoadTask) {
                                    infoLoadTask.cancel(true);
                                    infoLoadTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon; otherwise it is removed.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded; a spinner request made earlier is
        // replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not post dialog work for a destroyed
        // activity.
        if (null != infoLoadTask) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that open a screen set intent, which is started after the switch; a false handled
        // value hands the item to the parent.
        Intent intent = null;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean playingCurrentPlaylist = false;
                int currentIndex = -1;
                if ((playlist != null) && (audioService != null)) {
                    playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index; otherwise a toast says there is no current track.
                if (playingCurrentPlaylist && (currentIndex != -1)) {
                    intent = new Intent(this, Podcast24404_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast24404_PlaylistManager.setCurrentPlaylist(playlist);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                // Display the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListState();
                reloadPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(CATEGORY_PREFIX, "Refresh", EVENT_LABEL);
                break;
            }

            // Menu repeat choices pass no message, so no toast appears; without a playlist they
            // count as unhandled.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String message = "";
                // With an active service, the text is "listening to" plus the now-playing text,
                // unless that text is empty or equals the no_track string, followed by the current
                // item's url. Otherwise the playlist's current item is described, and the app name
                // is the last fallback.
                if ((null != audioService) && (audioService.isActive())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null)
                            && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle menu choices change only the playlist; without one they count as
                // unhandled.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                handled = false;
            }
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so they survive the
        // activity being killed in the background.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while the dialog is meant to be shown. Title, artist, album, year,
                // stream details and description are set in turn; each empty section hides its
                // heading, separator and text, and an empty title shows the track_has_no_title
                // string.
                if (showingTrackInfo && (null != trackInfoView)) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        String title = (null == trackInfoTitle) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title)
                                : trackInfoTitle;
                        textView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean defined = (null != trackInfoArtist) && (trackInfoArtist.length() > 0);
                    if (defined) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    defined = (null != trackInfoAlbum) && (trackInfoAlbum.length() > 0);
                    if (defined) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    defined = (null != trackInfoYear) && (trackInfoYear.length() > 0);
                    if (defined) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    defined = (null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0);
                    if (defined) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    defined = (null != trackInfoDescription) && (trackInfoDescription.length() > 0);
                    if (defined) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out, when the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // With no pending item there is nothing to fetch: dialog 3 is closed with a toast.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    String uriString = item.url;
                    // Streams are queried with RemoteTrackInfoTask. Files use a metadata task, with
                    // assets read through a descriptor and other items by uri.
                    if (item.sourceType.isStream()) {
                        // A stream url seen before is shown at once with the shared empty
                        // StreamInfo, which setTrackInfo treats as having no listener data.
                        if (isNewTrackInfoHtml(uriString)) {
                            pendingTrackItem = item;
                            final RemoteTrackInfoTask downloadTask = new RemoteTrackInfoTask(new Podcast24404RemoteTrackInfoListener(this, item));
                            infoLoadTask = downloadTask;
                            downloadTask.execute(new String[]{uriString});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        final TrackInfoCallback listener = new Podcast24404TrackInfoLoadedCallback(this, item);

                        if (item.isLocalAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            infoLoadTask = assetMetadataTask;
                            try {
                                String filepath = item.url;
                                String folderPath = (null != playlist) ? playlist.assetDir : null;
                                // Asset paths are prefixed with the playlist's asset folder when
                                // it is non-empty. Example: "ep1.mp3" with folder "audio" opens
                                // "audio/ep1.mp3".
                                if ((null != folderPath) && !"".equals(folderPath)) {
                                    filepath = folderPath + "/" + filepath;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingTrackItem = null;
                                if (null != uiHandler) {
                                    uiHandler.post(new Podcast24404TrackInfoPlaceholderRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask fileInfoTask = new RemoteMetadataTask(listener);
                            infoLoadTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{uriString});
                        }
                    }
                }
                else {
                    // Posted so dialog 3 is not removed inside this onPrepareDialog call for it.
                    if (null != uiHandler) {
                        uiHandler.post(new Podcast24404TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // goto_current_track is visible only when the service plays this playlist and the playlist
        // has a current index.
        item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            boolean currentTrackAvailable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingCurrentPlaylist && (currentIndex != -1)) {
                    currentTrackAvailable = true;
                }
            }
            item.setVisible(currentTrackAvailable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the group ids passed by checkStoragePermissionThenSetRingtone, and the
        // track comes from pendingTrackIndex. Both pending fields are cleared afterwards for every
        // code, including those handed to the parent.
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to this screen, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED expands again, SAVED loads with the 24-hour limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24404_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so onCreate can see that track info was being loaded.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise the key is not
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode preference is read on each start, so a change made in the preferences
        // screen applies when returning.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // The player service is only bound here, with the START action and player type 2;
        // BIND_AUTO_CREATE creates it if needed.
        if (!audioBound && !audioStarting) {
            audioStarting = true;    // prevents duplicate bindService() calls
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. When it is still bound, only the cache file switch and merge are repeated.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (null != cacheService)) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILENAME);
        }

        // Each receiver is registered with the local broadcast manager only while its field is
        // null; onStop unregisters it and nulls the field, so the next onStart registers it again.
        if (null == cacheReceiver) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (null != cacheReceiver) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved first, while playlist and manager state are still current, unless
        // the manager is already saving.
        if (playlistExpandable && !Podcast24404_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync is cancelled before the services are released, because it reads cacheService
        // and audioService off the main thread.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioStarting = false;
        }

        // The adapter loses its cache source before the service is unbound, so rows stop reading
        // from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheSource(null);
        }

        // Asks for the cache to be saved while cacheService is still set; it is nulled only after
        // the unbind below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so setTrackTitle looks them up again, and the refresh spinner
        // stops with the screen.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // A back color of -1 is ignored and the previous theme color stays.
        if (backColor != -1) {
            themeColor = backColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both actions end without changing any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is updated only if it has
                // no playlist or holds the old one. Repeat is forced to OFF, and the shuffle mode
                // is carried over from the old playlist.
                boolean updatePlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast24404_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled first so the new playlist takes over its current
                    // track and playback state before the list is redrawn. After loading, the
                    // playlist is saved again.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast24404_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After expanding no save is requested here, because the expand request asked
                    // the manager to save after expanding; the spinner is hidden afterwards.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // throws for any other string; only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deletions of this
     * playlist's urls show a toast, cache file loads start a sync, and errors with a message show
     * it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((null != uriString) && (uriString.length() > 0) && (null != playlist)) {
                    playlist.indexOf(uriString);
                }
            }

            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only for urls found in this playlist.
                String uriString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if ((null != uriString) && (uriString.length() > 0) && (null != playlist)
                        && (playlist.indexOf(uriString) != -1)) {
                    Toast.makeText(Podcast24404.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                // Only the shared cache file or this screen's own cache file triggers a sync and
                // redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                            || filename.equals(CACHE_FILENAME))) {
                    // Clean up any inconsistencies between playlist and cache
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
            }

            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if ((null != errorString) && (errorString.length() > 0)) {
                    Toast.makeText(Podcast24404.this, errorString,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and title from player broadcasts, but only while the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts about other playlists
                return;
            }

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing position extra is shown as 0.
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // A player error replaces the track title text and is kept in statusText like
                    // any other title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and the player after binding, loading or
     * reloading. doInBackground runs off the main thread, reads the activity's playlist and
     * audioService fields directly, and takes cacheService once at the start. It returns true when any cache record was
     * changed, and only then does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;
            final AudioCacheService cacheService = Podcast24404.this.cacheService;
            if ((null == playlist) || (null == cacheService)) {
                return dirty;
            }

            // Both storage flags are read once per run and then used for every item.
            boolean wifiAvailable = StorageUtils.isExternalStorageReadable();
            boolean cellularAllowed = StorageUtils.isExternalStorageWritable();
            if (null != audioService) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is used for
                // comparison, so no item counts as the current track.
                AudioItem item = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String audioUri = audioItem.url;
                        boolean currentTrack = audioItem.isSameTrack(item);
                        // Handle cached status
                        if (cacheService.isInCache(audioUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                            // A flagged record whose file is missing loses its flag. An unflagged
                            // DOWNLOADED record gets the flag if its file exists, or falls back to
                            // NONE if not. Example: a DOWNLOADED record whose file was removed
                            // becomes NONE and marks the run dirty.
                            if (cacheItem.flagged) {
                                boolean cachedFileReady = wifiAvailable && isCacheFileReady(cacheItem.fileName);
                                if (!cachedFileReady) {
                                    cacheService.setFileFlag(audioUri, false);
                                    dirty = true;
                                }
                            }
                            else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedFileReady = wifiAvailable && isCacheFileReady(cacheItem.fileName);
                                    if (cachedFileReady) {
                                        cacheService.setFileFlag(audioUri, true);
                                    }
                                    else {
                                        cacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }

                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued downloads are restarted when cellularAllowed is true and the
                            // item is a downloadable non-stream.
                            if (cellularAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.sourceType.isStream()) {
                                    cacheService.download(audioItem.url, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                if (!playingCurrentPlaylist || !currentTrack) {
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }

                        }       // cache item exists

                        // Runs after the record checks above, so for the current track the service
                        // state wins: prepared and playing gives STREAMING, playing but not
                        // prepared gives PLAYING, and paused gives PAUSED.
                        if (playingCurrentPlaylist && currentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isPrepared()) {
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                }
                                dirty = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else {
                int count = playlist.size();
                for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String audioUri = audioItem.url;
                        // Handle cached status
                        if (cacheService.isInCache(audioUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                            if (cacheItem.flagged) {
                                boolean cachedFileReady = wifiAvailable && isCacheFileReady(cacheItem.fileName);
                                if (!cachedFileReady) {
                                    cacheService.setFileFlag(audioUri, false);
                                    dirty = true;
                                }
                            }
                            else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedFileReady = wifiAvailable && isCacheFileReady(cacheItem.fileName);
                                    if (cachedFileReady) {
                                        cacheService.setFileFlag(audioUri, true);
                                    }
                                    else {
                                        cacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }

                        }       // cache item exists

                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread and redraws the list only when the task was not cancelled
            // and some record changed.
            if (!isCancelled() && changed) {
                // Update display
                if (null != recyclerView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24404TrackInfoLoadedCallback, Podcast24404TrackInfoPlaceholderRunnable) then fill
     * every field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfo() {
        infoLoadTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    void refreshTrackInfoFields() {
    }
}
