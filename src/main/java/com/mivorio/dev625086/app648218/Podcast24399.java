/*
 * Shows a podcast episode list, built from four string-array resources or loaded from a saved JSON
 * file, and controls playback and downloads through two bound services, AudioService and
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers. The
 * connections, the receivers and PlaylistCacheSyncTask then keep list rows, cache statuses and the
 * service's playlist in step. onStop saves the playlist and cache, then unbinds and unregisters.
 * The playlist field may be the very object the service plays, so edits made here reach playback.
 * Podcast24399_PlaylistManager loads and expands playlists, exchanges them through its static
 * current playlist and answers by broadcast.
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
import java.util.Map;

/**
 * Serves as the click target for the transport buttons and the shuffle and repeat indicators. It
 * is also PlaylistAdapter's row-click and context-menu listener, since updateRecyclerView passes
 * this instance to the adapter in those roles.
 */
public class Podcast24399 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener,
    PlaylistAdapter.ContextMenuListener
{
    // Permission-granting request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Values 1 to 3 are stored in pendingRequestCode, passed as the runtime-permission request
     * code, and switched on in requestRingtoneSet and onRequestPermissionsResult to pick the
     * RingtoneManager type. They must not clash with REQUEST_WRITE_SETTINGS, whose answer comes
     * back through onActivityResult instead.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // "Activity results" request codes:
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle key for progressWhenActionReady. It is written in onSaveInstanceState and read in
     * onCreate, so a refresh that began before the options menu existed still expands the refresh
     * item once the recreated activity builds its menu.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    // Context menu group ids
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the row position as its item
     * id. onContextItemSelected switches on the group alone, so the values must stay distinct. An
     * unknown group falls through to the superclass.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DETAILS = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Static, so every instance of this activity shares it. It gates only the download and
     * download-and-play entries in onCreateItemContextMenu. Cancel, stream and the other entries
     * ignore it.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * -1 means not read yet. onCreate fills it from AppUtils.getAppThemeId, and both share paths
     * pass it to AppUtils.getAppName to build the fallback text when there is nothing to describe.
     */
    int appCode = -1;

    // String array resources describing the tracks
    private static final int ARRAY_ID_TRACK_FILES = R.array.Podcast24399_track_files;
    /**
     * The files and types arrays decide in onCreate, through Playlist.hasResources, whether the
     * playlist can be expanded. All four ids are either sent as extras in
     * refreshPlaylistFromResources or passed to withResources when the list is built in place.
     */
    private static final int ARRAY_ID_TRACK_TITLES = R.array.Podcast24399_track_titles;
    private static final int ARRAY_ID_TRACK_DESCRIPTIONS = R.array.Podcast24399_track_descriptions;
    private static final int ARRAY_ID_TRACK_TYPES = R.array.Podcast24399_track_types;

    // Contains audio activity title for analytics
    private static final int STRING_ID_ACTIVITY_TITLE = R.string.Podcast24399_activity_title;

    /**
     * Static and shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached, passing the key "material".
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Callers supply the request code. Each distinct code yields a separate PendingIntent, so two
     * queued download-and-play requests keep their own track index. The one flag, FLAG_IMMUTABLE,
     * is demanded by Android 12 and later.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        Intent playIntent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        // Builds the PLAY request that createPlayPendingIntent wraps. The track index, player type
        // and manager prefix always go in. The playlist id goes in only when a playlist is given,
        // and the title only when it is non-empty, so the receiver must cope with either extra
        // being absent.
        Intent playIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
        // Player type 2 is the same value this activity writes to audioService.playerType on every
        // path that hands the service a playlist; the two must stay in step.
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24399_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }
        // The load request names the same JSON file that loadPlaylistFile, savePlaylistFile and
        // refreshPlaylistFromResources use.
        Intent loadPlaylistIntent = Podcast24399_PlaylistManager.createLoadIntent(context, "Podcast24399_playlist.json");
        // A fresh request code keeps this PendingIntent distinct from others for the same service.
        // Intents that differ only in extras would otherwise match an existing PendingIntent, and
        // without FLAG_UPDATE_CURRENT it would keep the old extras.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
        playIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return playIntent;
    }

    /**
     * Builds one share line for an item. Example: title T, artist A, year Y and no album give "T
     * (A, <formatted Y>) <url>"; adding album B gives "T (B, A, <formatted Y>) <url>". An untitled
     * item yields just its url. A null item, or one with neither title nor url, yields an empty
     * argument. The result is wrapped in the listening_to string in every case.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.publishedDate;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists only the fields that are present, in the fixed
                // order album, artist, date, joined by ", ". With none of the three present, no
                // parentheses are added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date in the device locale. The same formatting is repeated in each
                            // of the three branches.
                            Date date = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackTitle += artist;
                            if (hasYear)
                            {
                                Date date = DateParser.parse(year);
                                trackTitle += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                Date date = DateParser.parse(year);
                                trackTitle += DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (trackTitle.length() > 0)
                {
                    trackTitle += " ";
                }
                // The url is appended after a space even for a titled item, so the shared text
                // always carries the link whenever a title exists.
                trackTitle += item.url;
                title = trackTitle;
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder hands the service over through a reference. The object is read once here
            // and checked for null below before any use.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. A service with no playlist, or an empty one, takes ours. A service
                // already holding the same playlist lends us its object. A service on a different
                // playlist is left untouched here, and the auto-play rule below decides whether to
                // take it over.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance means this activity and the service share
                    // one Playlist, so the current index, modes and playbackState read here are
                    // the ones the service uses. The adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A fresh sync reconciles cache statuses with the now-known playback state. The
                // field holds only the newest task, and that is the one onStop cancels. The cache
                // connection and the LOADED broadcast start tasks the same way.
                syncTask = new PlaylistCacheSyncTask();
                if (syncTask != null)
                {
                    syncTask.execute(new Void[0]);
                }

                // A track requested through the launching intent takes precedence over
                // playFirstOnConnect. Both are reset so the auto-play runs only once per
                // connection. As in the list refresh, it starts only when the service is stopped,
                // or paused on a different playlist.
                boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives mayStart false, so
                // reconnecting never restarts a paused episode. A service that is stopped, or
                // paused on another playlist, gives true.
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !serviceIsOurs;
                if (autoPlayTrack >= 0)
                {
                    if (mayStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    if (mayStart)
                    {
                        playTrack(0);
                    }
                    playFirstOnConnect = false;
                }
            }

            // Rebuilds the menu so that onPrepareOptionsMenu can show goto_current_track now that
            // audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so code
            // checking audioService != null can still reach that object.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            audioCacheBound = true;

            // The switch comes before the merge. onStart repeats the same pair, in the same order,
            // when the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24399_cache.dat");

            if (audioService != null && playlist != null)
            {
                // Caching is switched on for the playback service only when it holds this
                // playlist. A service on another playlist keeps its own setting.
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setCacheEnabled(true);
                }
            }

            // The adapter gets the cache source so rows can reflect download state. onStop and a
            // disconnect set it back to null.
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null)
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                playlistAdapter.setCacheSource(audioCacheService);
            }

            syncTask = new PlaylistCacheSyncTask();
            if (syncTask != null)
            {
                syncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            // Drops connectedItem and detaches the adapter from the cache. audioCacheService
            // itself is cleared only in onStop.
            connectedItem = null;

            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null)
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                playlistAdapter.setCacheSource((CacheSource)null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first run hides the label and the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 means none is available:
     * the bar is given -1 and the label reads 0:00. Once isPlaying turns false the runnable stops
     * rescheduling itself and needs a fresh post to resume.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && progressBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        // The label is found lazily and then cached. onStop resets trackTitleView
                        // and progressBar but not this view.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
                else
                {
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Posted on the bar's own message queue with a 1000 ms delay, so the loop
                    // stays on the UI thread.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Bound becomes true only in onServiceConnected. audioServiceStarted is set as soon as a bind
     * request goes out, so a second onStart before the connection arrives does not bind twice.
     * onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarted;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheSyncTask syncTask;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * True when a refresh began before refreshMenuItem existed. onCreateOptionsMenu then expands
     * the item, and showRefreshAction clears the flag.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the menu keeps the refresh item. onCreate sets it only for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. onSaveInstanceState keeps it, and a non-null value
     * restored in onCreate makes the playlist reload with a zero maximum age.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream url in onPrepareDialog. An equal value skips the network fetch and
     * shows an empty StreamInfo. Being volatile, a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track-info dialog. showTrackInfo and the track-info helpers fill them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resources hold track arrays. The playlist is then kept in a JSON file: it is
     * loaded in onCreate, re-synced in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once the service connects or the list is rebuilt.
     * onServiceConnected and updateRecyclerView clear it after one try, whether or not playback
     * started.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when the framework retains a non-configuration instance; cleared in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    private Playlist playlist;
    private CacheSource connectedItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It wins over
     * playFirstOnConnect and is reset to -1 after one attempt.
     */
    private int autoPlayTrack;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler mainHandler;
    /**
     * Together with pendingPosition, records which sound type and row a permission round trip is
     * for. -1 in either means nothing is pending. Cancels, denials and completions reset both.
     */
    private int pendingRequestCode;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType;
    private int pendingPosition;
    /**
     * One toast is reused for shuffle and repeat messages, so rapid taps replace its text instead
     * of queuing new toasts.
     */
    private Toast repeatModeToast;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The last toolbar colour reported by onToolbarSwatchReady; reports of -1 are ignored.
     */
    private int toolbarColor;
    /**
     * These flags gate the matching context-menu entries, and onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Sets sentinels before onCreate runs: -1 for rotation, the auto-play track, and the pending
     * request code and position. The play mode stays STREAM until onStart reads the preference.
     */
    public Podcast24399()
    {
        displayRotation = -1;
        autoPlayTrack = -1;
        blinkVisible = false;

        mainHandler = new Handler();
        pendingRequestCode = -1;
        pendingPosition = -1;
        streamType = PlayerType.STREAM;
        repeatModeToast = null;
    }

    /**
     * Stores the text in statusText, so onSaveInstanceState keeps it and onCreate shows it again.
     * The title view is looked up lazily and skipped if the layout lacks it.
     */
    private void setTitleText(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Moves the playlist cursor to index, then plays that row through the service. The row comes
     * from the adapter, so nothing plays without an adapter, an item at that index and a connected
     * service, but the cursor moves even then.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null)
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
            item = (AudioItem)playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            // The service receives our playlist before the PLAY intent, so the index refers to
            // this list rather than to whatever the service held before.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // A value of 0 or more from getSavedPosition becomes SEEK_TO, so playback resumes
                // where this url was left. A negative value sends no seek at all.
                int fileSize = audioCacheService.getSavedPosition(item.url);
                if (fileSize >= 0)
                {
                    playIntent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", fileSize);
                }
            }
            startService(playIntent);
            // Forces setTitleText to look the title view up again.
            trackTitleView = null;
            // When not bound, the same PLAY intent is used to bind, so onServiceConnected will
            // fire. Setting audioServiceStarted keeps onStart from binding a second time.
            if (!audioServiceBound)
            {
                audioServiceStarted = true;
                final int flags = Context.BIND_AUTO_CREATE;
                bindService(playIntent, audioServiceConnection, flags);
            }
        }
    }

    /**
     * Transport buttons. Play hands the service this playlist and starts its current index, while
     * pause and stop send the service's own actions. Prev and next go to the service only while it
     * holds this playlist; otherwise they just move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Defaults to 0 without a playlist. A playlist with no current track passes
                    // its -1 through unchanged.
                    int currentIndex = 0;
                    if (playlist != null)
                    {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playAction.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", currentIndex);
                    playAction.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(playAction);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24399");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAction);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAction);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    final Intent prevAction = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevAction);
                }
                else if (playlist != null)
                {
                    // With the service on another playlist only the cursor moves, and no audio
                    // starts.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast24399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    final Intent nextAction = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextAction);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast24399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // A toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL.
                // Unlike repeat, shuffle is only written to the playlist; it is not saved to
                // preferences or sent to the service as a separate call.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatModeToast == null)
                {
                    repeatModeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                repeatModeToast.setText(message);
                repeatModeToast.show();
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
                // starts from OFF, so the first tap still tells the service ONE_TRACK and saves
                // it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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

    /**
     * Checks only that the service holds a playlist matching this one by isSamePlaylist. No
     * playback state is checked, so it is true for a paused or stopped service too.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Options menu. Entries that need a playlist report false without one, so the superclass sees
     * them; items this activity handles set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        Intent intent;
        boolean handled = true;
        switch (id)
        {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    Intent gotoIntent;
                    // The shortcut needs the service to hold this playlist and a current index to
                    // be set. onPrepareOptionsMenu uses the same test to hide the item.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && currentIndex != -1)
                    {
                        gotoIntent = new Intent(this, Podcast24399_Episode.class);
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", currentIndex);
                        // The playlist is published through the manager's static current playlist
                        // before the episode screen starts. CLEAR_TOP removes any screens above an
                        // existing episode screen in the task.
                        Podcast24399_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(gotoIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
            {
                String shareText = "";
                // Share text prefers what the service is playing: its now-playing text, unless
                // empty or equal to the no_track string, followed by the current item's url.
                // Otherwise the playlist's current item is described. The app name is the last
                // resort.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first so that updateRecyclerView restores it when
                // the expanded playlist arrives.
                saveListScroll();
                refreshPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24399");
                break;

            // Menu paths pass a null message, so setRepeatMode changes the mode without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Only the playlist's field changes here; nothing is saved to preferences.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            default:
                handled = false;
        }
        // Items this switch does not consume, including the two shuffle entries while no
        // playlist is loaded, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Order of preference: the playlist's own mode, then the service's play order, then
     * SEQUENTIAL. Callers that rebuild the playlist call this before replacing the field, so the
     * previous mode carries over.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlayOrder();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and to this playlist, then saves its name under REPEAT_MODE
     * in a private preferences file. commit writes synchronously on the calling thread. A toast
     * follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev625086.app648218." +
            "SoundBoardActivity", 0);
        if (settings != null)
        {
            SharedPreferences.Editor sp = settings.edit();
            if (sp != null)
            {
                sp.putString("REPEAT_MODE", repeatMode.name());
                sp.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (repeatModeToast == null)
                {
                    repeatModeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (repeatModeToast != null)
                {
                    repeatModeToast.setText(message);
                    repeatModeToast.show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the JSON file, sending the argument as the maximum age in
     * milliseconds. onCreate sends 0 when track info is showing or a fetch was running, and
     * 86,400,000 (1000*60*60*24, one day) otherwise; onRestart sends the day. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long after)
    {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.action.LOAD", null, this, Podcast24399_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24399_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", after);
        startService(loadPlaylistIntent);
    }

    /**
     * The intent carries only the file name. The playlist itself travels through the manager's
     * static current playlist, which is set before the service starts.
     */
    private void savePlaylistFile()
    {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.action.SAVE", null, this, Podcast24399_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24399_playlist.json");
        Podcast24399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Starts a rebuild from the string arrays. A playlist shell holding name, source, modes and
     * item class becomes the manager's current playlist, and the EXPAND request adds the four
     * array ids and asks for a save afterwards. The local playlist shadows the field, which
     * changes only when PLAYLIST_EXPANDED arrives. The refresh item spins until EXPANDED or
     * ERROR_EXPANDING.
     */
    private void refreshPlaylistFromResources()
    {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24399_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast24399/podcast_playlist_9";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        // getShuffleMode still reads the existing playlist here, so the shuffle setting survives a
        // refresh, while repeat is reset to OFF.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24399_Episode";
        Playlist playlist = playlistBuilder.build();
        Podcast24399_PlaylistManager.setCurrentPlaylist(playlist);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", ARRAY_ID_TRACK_FILES);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", ARRAY_ID_TRACK_TITLES);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", ARRAY_ID_TRACK_DESCRIPTIONS);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", ARRAY_ID_TRACK_TYPES);
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24399_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshAction();
    }

    /**
     * Expands the refresh action now if the menu item exists; otherwise it flags the expansion for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if( refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        }
        else
        {
            progressWhenActionReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if( refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no item exists, so a later menu build does not restart the spinner.
        progressWhenActionReady = false;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here; every result still reaches the superclass
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch( requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // This is hit when the user returns from the system settings.
                // We have to retest in order to see if we now can continue.
                if( canWriteSettings())
                {
                    // Both values must be set; after a cancelled dialog they hold -1 and the sound
                    // request is dropped. requestRingtoneSet may go on to ask for the storage
                    // permission too.
                    if( pendingRequestCode != -1 && pendingPosition != -1)
                    {
                        requestRingtoneSet(pendingRequestCode, pendingPosition);
                    }
                }
                else
                {
                    // Settings access is still denied, so the parked sound request is forgotten.
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creation order matters. The recycler and its layout manager exist before any playlist can be
     * shown. Saved state is restored before deciding how to load the playlist. The launching
     * intent's auto-play track is read before a service connection can use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean refreshMetadata = false;

        // All four receivers registered in onStart go through this local manager, so their
        // broadcasts stay inside the app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(STRING_ID_ACTIVITY_TITLE);

        // The layout must contain the recycler, which is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appCode == -1)
        {
            appCode = AppUtils.getAppThemeId(this);
        }

        // Restores the dialog contents, any unfinished fetch and the refresh flags. The keys must
        // match onSaveInstanceState letter for letter.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a fetch was running; further down it forces a zero-age
            // load.
            refreshMetadata = (pendingTrack != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null)
            {
                setTitleText(statusText);
            }

            progressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if( intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is idle the playlist is set up here: an expandable one is loaded from
        // its file, and a fixed one is built from the arrays and shown at once. When the manager
        // is busy, its pending broadcast supplies the playlist instead.
        if( !Podcast24399_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Prepare the playlist status, expandable when we have an array of tracks
            playlistExpandable = Playlist.hasResources(this, ARRAY_ID_TRACK_TYPES, ARRAY_ID_TRACK_FILES);
            if( playlistExpandable)
            {
                needRefreshAction = true;

                // Check for an existing file:
                long maxAgeMilliseconds = 0;
                // Zero is sent instead of a day when the info dialog is showing or a fetch was
                // running.
                if( !showingTrackInfo && !refreshMetadata)
                {
                    maxAgeMilliseconds = 1000 * 60 * 60 * 24; // 24 hours
                }

                loadPlaylistFile(maxAgeMilliseconds);
            }
            else
            {
                // Playlists without track arrays are built synchronously and never go through the
                // manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast24399/podcast_playlist_9";
                playlistBuilder = playlistBuilder.withResources(this, ARRAY_ID_TRACK_FILES, ARRAY_ID_TRACK_TITLES, ARRAY_ID_TRACK_DESCRIPTIONS, ARRAY_ID_TRACK_TYPES);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24399_Episode";
                playlist = playlistBuilder.build();
                updateRecyclerView();
            }
        }
        else
        {
            // A fresh start while the manager is busy records whether the list is expandable; a
            // restored start keeps the saved values.
            if( savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasResources(this, ARRAY_ID_TRACK_TYPES, ARRAY_ID_TRACK_FILES);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner, so its end broadcast can hide it.
            if( Podcast24399_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // obtain screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener and the
     * cache service if bound; later calls swap in the current playlist and cache source. The saved
     * scroll position is then restored, and a pending auto-play runs under the same rule as
     * onServiceConnected, for the case where the service connected before the playlist arrived.
     */
    private void updateRecyclerView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24399));
        }
        else
        {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null)
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    playlistAdapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Restoring scroll after each adapter update keeps the list on the row saved by
        // saveListScroll, even when the playlist object was replaced.
        restoreListScroll();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !serviceIsOurs)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
                boolean serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !serviceIsOurs)
                {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Cancels a running track-info fetch, interrupting it if needed, and drops the fetch state.
     * The service binding is released in onStop; only the reference is cleared here.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(/*mayInterruptIfRunning*/ true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListScroll();
        // The list position and playback snapshot are saved each time the screen loses focus, so
        // restoreListScroll has something to read later.
        retainedForConfigChange = false;
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 is the indeterminate progress shown while a
     * fetch runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog xdialog = null;
        AlertDialog.Builder builder;
        switch (id)
        {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog either way clears showingTrackInfo, so the next
                            // save does not record it as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                xdialog = builder.create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                xdialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a fetch runs stops it and removes dialog 3. The next
                        // showDialog(3) then builds the dialog again, and onPrepareDialog starts a
                        // new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                xdialog = super.onCreateDialog(id);
                break;
        }
        return xdialog;
    }

    /**
     * Fills dialogs right before they show. For id 2, each of the five sections is shown with its
     * heading and divider when its string is non-empty; otherwise all three are hidden. For id 3
     * the fetch itself starts here, so each showDialog(3) launches one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A track with an empty title still gets a title line, using the
                    // track_has_no_title text.
                    String title = (trackTitle != null && trackTitle.length() > 0) ?
                        trackTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog lays out its text; before
                            // layout, the scroll view has no content height to move through.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks a fetcher by source: streams use RemoteTrackInfoTask, local assets read
            // metadata through an AssetFileDescriptor, and everything else fetches remote
            // metadata. Without a pending track, an error runnable is posted instead.
            final AudioItem audioTrack = pendingTrack;
            if (audioTrack != null)
            {
                if (audioTrack.sourceType.isStream())
                {
                    // When the url equals lastBadHtml, or is null, no request is made and the
                    // dialog shows with an empty StreamInfo.
                    if (differsFromLastHtml(audioTrack.url))
                    {
                        pendingTrack = audioTrack;
                        RemoteTrackInfoTask.Listener listener = new Podcast24399StreamInfoListener(this, audioTrack);
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { audioTrack.url });
                    }
                    else
                    {
                        showTrackInfo(audioTrack, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrack = audioTrack;
                    TrackInfoCallback listener = new Podcast24399TrackInfoResultCallback(this, audioTrack);

                    if (audioTrack.isLocalAsset())
                    {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String path = audioTrack.url;
                            String folder = playlist.assetDir;
                            // Example: assetDir "audio" and url "ep1.mp3" open "audio/ep1.mp3". A
                            // null or empty folder opens the url as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + '/' + path;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info runnable is still posted through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Podcast24399ShowTrackInfoRunnable(this, audioTrack));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] { audioTrack.url });
                    }
                }
            }
            else
            {
                // The error runnable is posted through the handler rather than run inside
                // onPrepareDialog.
                if (mainHandler != null)
                {
                    mainHandler.post(new Podcast24399TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the options menu. The share item is either removed or forced into the toolbar with
     * its icon. The refresh item is kept only when needRefreshAction is set, and a refresh that
     * began before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (!shareActionEnabled)
        {
            menu.removeItem(R.id.share);
        }
        else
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

        if( needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( progressWhenActionReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the same inflater and menu, with its last argument
        // passed as true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and a current index
     * is set. The supportInvalidateOptionsMenu calls elsewhere re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean showGotoCurrentTrack = false;
            if (playlist != null && audioService != null)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && currentIndex != -1)
                {
                    showGotoCurrentTrack = true;
                }
            }
            menuItem.setVisible(showGotoCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * When a stopped screen comes back, an expandable playlist is re-synced from the manager's
     * recorded status: EXPANDED rebuilds from resources, SAVED reloads a file up to a day old, and
     * any other status changes nothing. The ad reloads first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reload();

            PlaylistStatus playlistStatus = Podcast24399_PlaylistManager.readStatus(this);
            if( playlistStatus == PlaylistStatus.EXPANDED)
            {
                refreshPlaylistFromResources();
            }
            else if( playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Activity view is populated; save state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);

        // An unfinished fetch is saved so the recreated activity knows to reload the playlist with
        // zero age.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Connects to the services and starts listening. The audio service is only bound here, while
     * the cache service is both started and bound. Each receiver is created only when null, so it
     * stays registered once until onStop unregisters and clears it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses a START action and player type 2, and audioServiceStarted marks the
        // request as issued.
        if (!audioServiceBound && !audioServiceStarted)
        {
            audioServiceStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted)
        {
            audioCacheStarted = true;
            Intent accountServiceIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(accountServiceIntent);
            // BIND_IMPORTANT asks that the cache service be treated as important as this client,
            // and BIND_AUTO_CREATE creates the service if needed.
            int flags = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;
            bindService(accountServiceIntent, audioCacheConnection, flags);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound, so the file switch and merge are repeated as onServiceConnected does
            // them.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast24399_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Order: save the playlist unless the manager is already saving or expanding, cancel the sync
     * task, and unbind playback if bound. Then detach the adapter from the cache before asking the
     * cache to save and unbinding it. Finally, unregister all receivers and forget views tied to
     * this layout.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if( playlistExpandable)
        {
            boolean doSave = !Podcast24399_PlaylistManager.isSavingOrExpanding(this);
            if (doSave)
            {
                savePlaylistFile();
            }
        }

        if( syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if( listAdapter != null)
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
            playlistAdapter.setCacheSource((CacheSource)null);
        }
        // Called even when the cache service is not bound; the service reference is passed as it
        // stands.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        // Collapses the refresh item and clears progressWhenActionReady, so no spinner is restored
        // on return. onRestart may start a new refresh from the manager's status.
        hideRefreshAction();
    }

    /**
     * -1 leaves the previous toolbar colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    /**
     * Builds a row's menu, each entry carrying its action as group id and the row position as item
     * id. Without the cache service only the sound, share and details entries appear. With it, a
     * remote, downloadable, uncached item gets download, stream and transport entries chosen by
     * cache status. Any other item gets play, pause, stop, rewind and delete entries chosen by the
     * playlist's playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if( item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if( audioCacheService != null)
            {
                boolean isActiveItem;
                // Download choices apply only to a remote, downloadable item with no cached file.
                // All other items go to the else branch.
                if( item != null && item.isDownloadable()
                    && !item.isLocalFile() // no local file
                    && !audioCacheService.hasCachedFile(item.url))
                {
                    if( downloadMenuEnabled)
                    {
                        CacheItem.CacheStatus status;
                        // canDownload excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
                        // Example: a STREAMING item can still be downloaded, but download-and-play
                        // is left out for it.
                        boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                        if( canDownload)
                        {
                            if( audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(
                                    GROUP_DOWNLOAD_AND_PLAY,
                                    position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                GROUP_DOWNLOAD,
                                position,0, R.string.audio_context_menu_download);
                        }
                    }
                    // A running download can be cancelled whether or not the download entries are
                    // enabled.
                    if( audioCacheService != null
                        && audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        menu.add(GROUP_CANCEL_DOWNLOAD,
                            position,0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // canStream excludes STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so a
                    // QUEUED or NONE item can still be streamed.
                    boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if( canStream)
                    {
                        menu.add(
                            GROUP_STREAM,
                            position, 0, R.string.audio_context_menu_stream);
                    }
                    // Active means the service holds this playlist and this row is its active
                    // index.
                    isActiveItem = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isActiveIndex(position);
                    if( isActiveItem && audioService.isPlaying())
                    {
                        menu.add(
                            GROUP_PAUSE,
                            position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while the active row plays or is paused. Rewind appears only
                    // when the service reports a position past 0.
                    if( isActiveItem
                        && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(
                            GROUP_STOP,
                            position, 0, R.string.audio_context_menu_stop);
                        if( audioService != null)
                        {
                            if( audioService.getCurrentPosition() > 0)
                            {
                                menu.add(
                                    GROUP_REWIND,
                                    position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        // Give the option of rewinding only if track is at
                        // non-zero position even when not playing a playlist
                        int fileSize = audioCacheService.getSavedPosition(item.url);
                        // The value from getSavedPosition must be above 0 here; a saved 0 is
                        // already at the start.
                        if( fileSize > 0)
                        {
                            menu.add(
                                GROUP_REWIND,
                                position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    isActiveItem = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isActiveIndex(position);
                    // This branch uses the playlist's own playbackState, which syncServicePlaylist
                    // copies from the service, instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered unless this row is the active one and Playing. Example: the
                    // active row while Paused shows Play, Stop and, past 0, Rewind, but not Pause.
                    if (!isActiveItem || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(
                            GROUP_PLAY,
                            position, 0, R.string.audio_context_menu_play);
                    }

                    if( isActiveItem)
                    {
                        // Selected the active item on the active playlist
                        if( playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(
                                GROUP_PAUSE,
                                position, 0, R.string.audio_context_menu_pause);
                        }
                        if( playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(
                                GROUP_STOP,
                                position, 0, R.string.audio_context_menu_stop);
                        }
                        if( audioService != null)
                        {
                            if( audioService.getCurrentPosition() > 0)
                            {
                                menu.add(
                                    GROUP_REWIND,
                                    position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        // Give the option of rewinding only if track is at
                        // non-zero position even when not playing a playlist
                        int fileSize = audioCacheService.getSavedPosition(item.url);
                        if( fileSize > 0)
                        {
                            menu.add(
                                GROUP_REWIND,
                                position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when a cached file exists for the url.
                    if( item != null && audioCacheService.hasCachedFile(item.url))
                    {
                        menu.add(
                            GROUP_DELETE,
                            position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // These last entries do not depend on the cache service, so each appears for any valid
            // row while its flag is set.
            if (ringtoneAllowed)
            {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled)
            {
                menu.add(
                    GROUP_SHARE,
                    position, 0, R.string.audio_context_menu_share);
            }
            // Details is the last entry and has no flag.
            menu.add(GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Acts on a context-menu choice. The group picks the action and the item id is the row
     * position; -1 or an unknown group goes to the superclass. Play, stream and download-and-play
     * are logged as a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent grindioIntent;
        boolean handled = true;
        boolean logPlayEvent = false;
        // The item id is the row position set in onCreateItemContextMenu. -1 means no row, and the
        // item goes to the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Play and stream take the same path through playTrack.
                case GROUP_PLAY:
                case GROUP_STREAM:
                {
                    playTrack(position);
                    logPlayEvent = true;
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the row is its
                // active index. A menu opened on another row does nothing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            grindioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(grindioIntent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            grindioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(grindioIntent);
                        }
                    }
                    break;
                // On the active row the service seeks to 0 and the url's saved progress resets; on
                // other rows only the saved progress resets. Either way the list is redrawn.
                case GROUP_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        boolean changedPosition = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changedPosition = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changedPosition = true;
                        }
                        if (changedPosition)
                        {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DETAILS:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the fetch for pendingTrack.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String shareText = describeTrack(audioItem);
                                // The app-name fallback applies only if the description comes back
                                // empty.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Download-and-play is offered only for downloadable, non-stream items. A fresh
                // request code keeps this PendingIntent apart from earlier ones. A bound cache
                // service receives the PendingIntent directly; otherwise a DOWNLOAD intent carries
                // it as AUTOPLAY_INTENT with AUTOPLAY true.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream())
                        {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                            if (playIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.url, false, true, playIntent);
                                }
                                else
                                {
                                    grindioIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    grindioIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                    grindioIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                    grindioIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(grindioIntent);
                                }
                                logPlayEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download runs the same checks and sends AUTOPLAY false, or makes a
                // direct download call when the service is bound.
                case GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isStream())
                        {
                            if (audioCacheService == null)
                            {
                                grindioIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                grindioIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                grindioIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                startService(grindioIntent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.url, false);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound service; there is no intent path for it.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Delete goes directly to a bound service, or by a DELETE intent otherwise.
                case GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                grindioIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                grindioIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", audioItem.url);
                                startService(grindioIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                // Setting a sound first needs permission to write system settings. Without it, the
                // request is parked and the user is sent to the system settings screen.
                case GROUP_SET_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneSet(REQUEST_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneSet(REQUEST_SET_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneSet(REQUEST_SET_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            // The Play event is logged once per choice, after the switch.
            if (logPlayEvent)
            {
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24399");
            }
        }
        else
        {
            handled = false;
        }
        // Unhandled choices go to the superclass, and its result is returned.
        if (!handled)
        {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Parks the sound request and shows a dialog explaining the need. OK opens the system
     * write-settings screen for this package, and the answer returns to onActivityResult as
     * REQUEST_WRITE_SETTINGS. Cancel or back clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own entry,
                            // so it has to match the installed package name.
                            intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Parks the request, then takes one of three paths. With storage permission, or on Android 10
     * and later, the sound is set at once and the request cleared. If a rationale is due, a dialog
     * explains first and OK asks for the permission. Otherwise the permission is requested
     * directly. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer to a sound type.
     */
    private void requestRingtoneSet(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // From Android 10 the sound goes into the media store without the permission (and it is
        // no longer granted).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24399.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
        }
    }

    /**
     * The sound is set for pendingPosition, saved earlier. A denial or an empty result does
     * nothing, and every answer clears the parked request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Also cleared after a request code the superclass handles.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Below Android 6.0 (M) the write-settings permission is granted at install time, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Label used in the error toasts. Only the three RingtoneManager types map to text, and any
     * other value throws IllegalArgumentException; each caller in this class passes one of the
     * three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resourceId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * True when TelephonyManager is unavailable or reports a phone type other than NONE, so a
     * device without a reachable manager is treated as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row with an item, a non-stream source,
     * and a phone for the ringtone type. Notification and alarm sounds skip the phone check. Each
     * failure shows its own toast; on success SetRingtoneService receives the item, the asset
     * folder and the type.
     */
    private void setAsRingtone(final int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (!audioItem.sourceType.isStream())
                    {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                            ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Example: "Podcast" lowercased gives "podcast", so the result is "podcast_event".
     */
    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(STRING_ID_ACTIVITY_TITLE);
    }

    /**
     * The layout must hold the recycler, contentAdLayout, track_title and time_current views that
     * this class looks up by id. The recycler is used without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Loads the ad into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The framework calls this when it keeps this instance's data across a configuration change;
     * onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ends the fetch and shows its result. The fetch state clears at once on the calling thread.
     * The dialog work is posted to the main handler: dialog 3 is removed, the fields are filled,
     * and dialog 2 opens, with onPrepareDialog reading those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String title = "";
                    String line = System.getProperty("line.separator");
                    // Compared by reference with StreamInfo.empty(); only real stream info adds
                    // the listener statistics.
                    if (info != null && info != StreamInfo.empty())
                    {
                        // Example: title "Live" with now-playing "Song" becomes Live, a blank
                        // line, then Song. An empty now-playing leaves just the title.
                        String itemTitle = (info.getNowPlaying().length() > 0) ?
                            item.title + line + line + info.getNowPlaying() :
                            item.title;

                        // Shown as five lines: online or offline status (online when info.online
                        // is not 0), current and unique listeners, peak, max, then bitrate.
                        String status = getString((info.online != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                            info.bitrate);


                        trackTitle = itemTitle;
                        title = status + line +
                            currentListeners + line +
                            peakListeners + line +
                            maxListeners + line +
                            bitrate;
                    }
                    else
                    {
                        trackTitle = item.title;
                    }
                    trackShoutcast = title;
                    // Artist, album and year are emptied so their sections hide, and the
                    // statistics go in the shoutcast section.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // The description starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; a null lastBadHtml makes every
     * non-null url differ.
     */
    private boolean differsFromLastHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Resolves the name through the cache service and checks the file on disk. The field is read
     * once into a local, so the background sync keeps one reference even if onStop clears the
     * field. Returns false when unbound or for a null or empty name.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
            && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service holds a different
     * object for the same playlist, its current track is located in newPlaylist: by the old index
     * if that item still matches the service's current item, then by exact item, then by url. A
     * found index becomes newPlaylist's current index. A service on an unrelated playlist is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.ensureInitialized();
                // Callers have already stored newPlaylist in the field, so this tests whether the
                // service holds that very object; if it does, no index transfer is needed.
                if (!oldPlaylist.isSame(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Example: old index 3 holds a different item from the service's current one,
                    // and that item is found at 5 in newPlaylist, so 5 becomes the current index.
                    // If neither search finds it, newPlaylist keeps its own index.
                    int oldItemIndex = oldPlaylist.getCurrentIndex();
                    if (oldItemIndex == -1 ||
                        !AudioItem.isSameItem(oldPlaylist.getItem(oldItemIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null)
                        {
                            // Exact match first, then fall back on the uri alone
                            oldItemIndex = newPlaylist.indexOfItem(oldCurrentItem);
                            if (oldItemIndex == -1)
                            {
                                oldItemIndex = newPlaylist.indexOf(oldCurrentItem.url);
                            }
                        }
                        else
                        {
                            oldItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldItemIndex))
                    {
                        newPlaylist.setCurrentIndex(oldItemIndex);
                    }
                }
                // playbackState is copied whenever the service had a playlist, including the
                // same-object case.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode screen for a row, ignoring a negative position such as RecyclerView's
     * NO_POSITION (-1). The playlist is published through the manager first, and the start goes
     * through AdLoader.launch with an IntentLauncher.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        Intent gotoIntent = new Intent(this, Podcast24399_Episode.class);
        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        gotoIntent.putExtra("TRACK_INDEX", position);
        Podcast24399_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new IntentLauncher(this, gotoIntent));
    }

    /**
     * Scrolls to the row index that saveListScroll stored in this activity's private preferences,
     * or to 0 if none was stored.
     */
    private void restoreListScroll()
    {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if( layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). The playlist's
     * playback state name and current index are saved with it, and commit writes synchronously.
     */
    private void saveListScroll()
    {
        if( layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Playback broadcasts count only while the service holds this playlist. STATE_CHANGED redraws
     * the list, POSITION_CHANGED moves the bar and time label (position defaults to 0), and ERROR
     * shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if( listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
            {
                // Needs progressBar to be set; otherwise the position is dropped.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", /*defaultPosition*/ 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Cache broadcasts. STATUS_CHANGE redraws the list. DELETED shows a toast only when the url
     * belongs to this playlist. LOADED for either cache file starts a sync and redraws. ERROR
     * toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if( listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String item = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (item != null && item.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(item);
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
            {
                String item = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (item != null && item.length() > 0)
                {
                    if (playlist != null && playlist.indexOf(item) != -1)
                    {
                        Toast.makeText(Podcast24399.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this screen uses trigger a sync.
                String item = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (item != null &&
                    (item.equals("audio_cache.dat") ||
                        item.equals("Podcast24399_cache.dat")))
                {
                    syncTask = new PlaylistCacheSyncTask();
                    if (syncTask != null)
                    {
                        syncTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast24399.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service. Flagged entries lose the
     * flag when storage is unreadable or the file is gone. Unflagged DOWNLOADED entries gain the
     * flag when the file exists, or fall back to NONE. With a service, QUEUED entries resume on
     * writable storage, stale PLAYING or STREAMING entries become STOPPED, and the current track
     * takes its status from the service.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] arrayOfNothing)
        {
            // Read once, so the loop keeps one reference even if onStop clears the field.
            final AudioCacheService audioCacheService = Podcast24399.this.audioCacheService;
            boolean syncPerformed = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                // Holds whether external storage is writable; queued downloads resume only when it
                // is.
                boolean autodownloadSelected = StorageUtils.isExternalStorageWritable();
                if (audioService != null)
                {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead. isCurrent is only acted on together with playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.isInCache(id))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(id);
                                // A flagged entry whose file is missing or unreadable loses the
                                // flag.
                                if (cacheItem.flagged)
                                {
                                    if (!(storageReadable && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setFileFlag(id, false);
                                        syncPerformed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the flag gets it if the file
                                    // exists; otherwise its status resets to NONE.
                                    if (storageReadable && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setFileFlag(id, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                                    }
                                    syncPerformed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Example: a QUEUED, downloadable, non-stream item on writable
                                // storage restarts its download, while the same entry on read-only
                                // storage waits.
                                if (autodownloadSelected &&
                                    status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if( item.isDownloadable() && !item.sourceType.isStream())
                                    {
                                        audioCacheService.download(item.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING)
                                    && (!playlistIsCurrent || !isCurrent))
                                {
                                    // PLAYING or STREAMING is reset to STOPPED on any track the
                                    // service is not currently playing from this list.
                                    audioCacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
                                    syncPerformed = true;
                                }
                            }
                            if( playlistIsCurrent && isCurrent)
                            {
                                CacheItem.CacheStatus status;
                                // Status comes from the service: playing and prepared gives
                                // STREAMING, playing but not prepared gives PLAYING, and paused
                                // gives PAUSED. Any other state leaves the entry as it is.
                                if (audioService.isPlaying())
                                {
                                    status = audioService.isPrepared()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                audioCacheService.setStatus(id, status);
                                syncPerformed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file and flag checks run.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.url;
                            if (audioCacheService.isInCache(id))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(id);
                                if (cacheItem.flagged)
                                {
                                    if (storageReadable && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setFileFlag(id, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReadable && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setFileFlag(id, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                syncPerformed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return syncPerformed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when a change was made and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList &&
                recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if( listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        public PlaylistCacheSyncTask()
        {
        }
    }

    /**
     * Playlist manager results. LOADED and EXPANDED adopt the manager's current playlist, reset
     * repeat to OFF and keep the previous shuffle, align the service with syncServicePlaylist, and
     * rebuild the list and menu. LOADED also saves the file, and EXPANDED hides the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares against the old playlist.
                // It is true when a service exists and holds either no playlist or one matching
                // ours.
                boolean isPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new playlist inherits the old shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24399_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // The loaded list is written straight back to its file. EXPANDED skips this
                    // step because its request already asked the manager to save after expanding.
                    savePlaylistFile();

                    // When the service had no playlist, or ours, it now receives the new object
                    // directly.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable file, the list is rebuilt from the string arrays, and that
                // request also saves a fresh file.
                refreshPlaylistFromResources();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast24399_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerView();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24399.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The manager names the failed step by a PlaylistStatus name; only a failed
                // expansion changes this screen.
                String statusString = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                PlaylistStatus managerStatus = null;
                if (statusString != null)
                {
                    managerStatus = PlaylistStatus.valueOf(statusString);
                    switch (managerStatus)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24399TrackInfoResultCallback, Podcast24399ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    void refreshTrackInfoViews()
    {
    }
}
