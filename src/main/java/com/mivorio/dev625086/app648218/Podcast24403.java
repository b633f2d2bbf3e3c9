/*
 * Shows a podcast episode list and drives its playback and downloads through two bound services:
 * AudioService plays tracks and AudioCacheService downloads and tracks cached files. onCreate
 * either asks Podcast24403_PlaylistManager to load a saved playlist or builds one straight from
 * resource arrays. The manager's results, cache events and player events come back as local
 * broadcasts, handled by receivers that onStart registers and onStop unregisters along with
 * unbinding the services. Each service connection hands the playlist to the player and starts a
 * CacheSyncTask, which matches cache flags and statuses to the files on disk and to the player's
 * state. Row context menus and toolbar buttons send play, pause, stop, rewind, skip, download,
 * delete, share, track-info and ringtone actions. The ringtone and track-info flows keep their
 * pending request in fields that survive permission screens, dialogs and recreation.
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
 * Passes itself to each PlaylistAdapter it creates in refreshList, as the click listener for rows
 * and as the builder of row context menus; View.OnClickListener covers the transport and mode
 * buttons handled in onClick.
 */
public class Podcast24403 extends MivorioActivity
        implements View.OnClickListener
        , PlaylistAdapter.OnEpisodeClickListener
        , PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last error text from the player, shown in the track title view; saved under "StatusText" and
     * restored in onCreate so it outlives recreation.
     */
    private String statusText;
    /**
     * Gates both the Share row menu entry and the handler for that entry, so turning it off hides
     * the entry and ignores stray selections.
     */
    private boolean shareEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    /**
     * The toolbar refresh item, or null when the menu has not been built or needRefresh removed
     * the item; startRefreshAnimation and stopRefreshAnimation act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu replays it. It is saved as "StartProgressWhenActionReady" so an
     * expansion still running across recreation keeps its indicator.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; set in onCreate when the playlist can be expanded
     * from resources, and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True when the track type and file resource arrays exist, so the playlist comes from
     * Podcast24403_PlaylistManager; it enables saving in onStop and reloading in onRestart, and is
     * saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private boolean shareMenuVisible = true;
    /**
     * When set, the first track is played once both a playlist and the audio service are present;
     * the service connection and refreshList clear it after use. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Request codes for the three sound types. They are stored in pendingPermissionType, passed as
     * the runtime permission request code, and switched on again in onRequestPermissionsResult and
     * setRingtoneWithPermission.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed dialogs: showDialog creates them through onCreateDialog and fills
     * or starts them in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 marks "no index": a playlist with no current track, a seek position when nothing plays,
     * an empty pending permission request, and a context menu item id that onContextItemSelected
     * passes to the base class.
     */
    private static final int NOT_PLAYING = -1;
    /**
     * Key, in the activity's private preferences, for the first fully visible row;
     * saveListPosition writes it and restoreScrollPosition reads it.
     */
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * Context menu items carry the action as their group id and the row position as their item id,
     * so onContextItemSelected switches on the group and reads the position from getItemId.
     */
    private static final int MENU_GROUP_SET_TRACK_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_TRACK_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_TRACK_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_AUDIO = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_AUDIO = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY_AUDIO = 15;
    private static final int MENU_GROUP_PAUSE_AUDIO = 16;
    private static final int MENU_GROUP_STOP_AUDIO = 17;
    private static final int MENU_GROUP_REWIND_AUDIO = 18;
    private static final int MENU_GROUP_DELETE_AUDIO = 19;

    /**
     * -1 until onCreate resolves the theme through AppUtils.getAppThemeId; the value is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * Static, so it is shared by every instance of the activity; it gates the download entries in
     * the row context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Hold a ringtone request while a permission dialog, the system permission prompt or the
     * write-settings screen is open. They are reset to NOT_PLAYING when the user declines or the
     * request is handled, and the pair must both be set before onActivityResult resumes the
     * request.
     */
    private int pendingPermissionType = NOT_PLAYING;
    private int pendingTrackIndex = NOT_PLAYING;

    /**
     * Set from the binder in the connection callbacks. cacheService is cleared when the cache
     * service is unbound in onStop, and audioService is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean audioBound = false;
    private boolean cacheBound = false;
    /**
     * The list shown in the RecyclerView. When the player already holds the same playlist, the
     * audio connection swaps in the player's instance so track and state changes made there show
     * in the rows.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart; the intents built here send PLAYER_TYPE 2 and do
     * not read this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Most recently started sync; each new start replaces the reference, and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when a bind is requested and cleared on unbind in onStop, so onStart does not bind a
     * second time while a connection callback is still pending.
     */
    private boolean audioStarted = false;
    private boolean cacheStarted = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each flag gates both its context menu entry and the matching handler in
     * onContextItemSelected.
     */
    private boolean ringtonePermitted = true;
    private boolean notificationPermitted = true;
    private boolean alarmPermitted = true;
    /**
     * Row to play from the launching intent's "AutoPlayTrack" extra, or -1 for none; the audio
     * connection or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility to apply on the next blink tick; flipped after each one.
     */
    private boolean blinkVisible = false;
    /**
     * Made while the activity is constructed on the main thread, so runnables posted from the
     * track-info helpers run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text and scroll position of the track info dialog. Each is saved under its own
     * "TrackInfo..." key and restored in onCreate, so an open dialog is rebuilt with the same
     * content after recreation.
     */
    int trackScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched; while set a fetch is wanted. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate treat the dialog as active.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Url for which stream info is not fetched again: isNewHtml compares against it. The field is
     * volatile so a write made on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Looked up lazily from R.id.time_current by the progress updater and the position broadcast
     * handler.
     */
    private TextView currentTimeView;
    private int toolbarColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * One reusable toast, so repeated mode toggles replace its text instead of queuing a new toast
     * each time.
     */
    private Toast toast = null;
    private CacheSource cacheState;

    /**
     * On connect, stores the player and reconciles its playlist with ours. A player with no or an
     * empty playlist adopts ours; one already on the same playlist lends us its instance. A player
     * on another playlist is left alone. It then resyncs cache statuses and runs any pending
     * auto-play.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            // Nothing is handed over before a playlist has loaded; the PlaylistManagerReceiver
            // handles the service's playlist when it arrives later.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A sync runs on every bind because the player's current item and state are only
                // known from now on.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // An explicit auto-play row wins over autoPlayPending; both are cleared so the
                // auto-play runs only once. Example: "AutoPlayTrack"=3 plays row 3 and then leaves
                // autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // goto_current_track visibility in onPrepareOptionsMenu depends on audioService, so
            // the menu is rebuilt now that it is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy,
            // and the null checks elsewhere do not see the disconnect.
            audioBound = false;
        }
    };

    /**
     * On connect, points the cache service at its shared cache file and merges in this activity's
     * own file. It then re-enables caching on the player, gives the adapter its cache source and
     * starts a sync. On disconnect the adapter loses its cache source.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // switchToFile runs first so that the merge adds this activity's entries into the
            // shared file and not into whichever file was active before.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24403_cache.dat");
            // Caching is turned back on only while the player is on this same playlist, so another
            // screen's playback is not affected.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }

            // The adapter reads download status and saved progress for each row from this source;
            // refreshList also passes it when the adapter is first created.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheState = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time
     * blink; a missing view skips the tick without flipping the state.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and the elapsed-time label, then reposts
     * itself every 1000 ms while the player is playing. Once playback stops, the next run does not
     * repost, so the loop ends by itself. A position of NOT_PLAYING shows "0:00". Example:
     * position 65000 while playing shows the formatted time and schedules the next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != NOT_PLAYING)
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static so every instance shares one lookup; isParentReachable queries it with "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Reloads the banner into the list screen's ad container after the base class's delayed-load
     * step.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Wraps a PLAY intent for the cache service to fire when a download completes. Each call needs
     * its own requestCode. PendingIntents that differ only in extras count as equal, and with no
     * flag but FLAG_IMMUTABLE (which Android 12 and later demand) an existing one is returned with
     * its old extras, so a reused code would play the wrong track.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent launchIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, launchIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist exists, the playlist manager's action prefix and a non-empty
     * title. It also embeds a PendingIntent that asks Podcast24403_PlaylistManager to load
     * Podcast24403_playlist.json, so whoever receives the intent holds a way to load this
     * playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent launchIntent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        launchIntent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        launchIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            launchIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        launchIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24403_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty())
        {
            launchIntent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24403_PlaylistManager.createLoadIntent(context, "Podcast24403_playlist.json");
        // The load PendingIntent takes its own code from RequestCodes.next(), so it is kept apart
        // from any earlier one built for the same load intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        launchIntent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return launchIntent;
    }

    /**
     * Builds share text: the title, then in parentheses the artist, album and formatted published
     * date that are present, then the url, all inside R.string.listening_to. Example: title
     * "Intro", artist "Host", album "Season", no date, url "u" gives listening_to("Intro (Host,
     * Season) u"). With no title only the url is used; with neither, an empty string goes into the
     * template.
     */
    private String describeTrack(AudioItem track)
    {
        String statusTitle = "";
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.publishedDate;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of artist, album or date
                // exists; the commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    Date releaseDate;
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            // The stored date text is parsed and shown as an abbreviated date in
                            // the user's locale, not as the raw stored string.
                            releaseDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            releaseDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            releaseDate = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0)
                {
                    title += " ";
                }
                title += track.url;
                statusTitle = title;
            }
            else
            {
                String url = track.url;
                if ((url != null) && (url.length() > 0))
                {
                    statusTitle = track.url;
                }
            }
        }

        return getString(R.string.listening_to, statusTitle);
    }

    /**
     * Stores the request first, because the rationale dialog and the permission result read it
     * later. From Android 10 storage is counted as granted. Otherwise the user may first see a
     * rationale dialog and is then asked through the system prompt, with the sound type as request
     * code. With permission in hand, setRingtone runs at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // From Android 10 the sound goes into the media store without the permission (and it is
        // no longer granted).
        boolean hasStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasStoragePermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first; the permission is requested again if the user agrees.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the type kept in pendingPermissionType, so
                                // onRequestPermissionsResult dispatches on the same code the menu
                                // chose.
                                ActivityCompat.requestPermissions(Podcast24403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A declined rationale drops the request so a later settings
                                // result cannot replay it.
                                pendingPermissionType = NOT_PLAYING;
                                pendingTrackIndex = NOT_PLAYING;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = NOT_PLAYING;
                        pendingTrackIndex = NOT_PLAYING;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), handler, cancel);
            }
            else
            {
                // No rationale is needed; the system prompt is shown right away and its result
                // comes to onRequestPermissionsResult under this type's code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A type other than the three request codes sets nothing, but the pending pair below
            // is still cleared.
            switch (type)
            {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = NOT_PLAYING;
            pendingTrackIndex = NOT_PLAYING;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast24403_playlist.json, passing on the maximum
     * accepted age in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.action.LOAD", null,
                this, Podcast24403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24403_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Ends a track-info fetch. The loader and pending item are cleared on the calling thread, and
     * the dialog fields are filled in a posted runnable. Null or empty stream info shows only the
     * item title. Otherwise the now-playing text is added under the title and a block of stream
     * statistics fills trackShoutcast. Artist, album and year are reset to empty.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty case is found by reference against the StreamInfo.empty()
                    // instance, not by comparing content.
                    if ((info == null) || (info == StreamInfo.empty()))
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // With now-playing text, the title and that text are separated by a blank
                        // line: item title "Show" and now playing "Song" give "Show", two line
                        // separators, then "Song".
                        trackTitle = info.getNowPlaying().length() > 0 ? item.title + newLine + newLine + info.getNowPlaying() : item.title;
                        trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the player, the playlist and the stored "REPEAT_MODE" preference,
     * in that order. A non-empty message is shown in the shared toast; the options-menu callers
     * pass null, so they change the mode without a toast.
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
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously, so the mode is stored before the
                // toast appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, which in
     * onPrepareDialog shows the stream's info as empty without fetching.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text so it can be saved in onSaveInstanceState, and shows it in the title view
     * found lazily. playTrack and onStop clear trackTitleView so that the next call looks it up
     * again.
     */
    private void setStatusText(String status)
    {
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Explains the write-settings permission, then opens the system screen for this package. The
     * request stays pending until onActivityResult sees MANAGE_WRITE_SETTINGS and, if the
     * permission is now granted, resumes with setRingtoneWithPermission.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI sends the settings screen straight to this app's entry
                        // instead of the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = NOT_PLAYING;
                        pendingTrackIndex = NOT_PLAYING;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = NOT_PLAYING;
                pendingTrackIndex = NOT_PLAYING;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), handler, cancel);
    }

    // Points the audio service at the given playlist, carrying over the current track if it is the same list.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // With no player or no new playlist nothing happens; the PlaylistManagerReceiver calls
        // this right after assigning the field, so newPlaylist and playlist are the same object
        // here.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the player already holds this very object, the index needs no carrying over
                // and only the playback state below is copied.
                if (!servicePlaylist.isSame(playlist))
                {
                    // The player is on another playlist, so it keeps that list and this method
                    // returns without touching the player.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The player's own index is trusted only when it points at the item the player
                    // is playing; otherwise that item is looked up in the new list, first as an
                    // object and then by url. Example: the player plays the url at row 4 of the
                    // new list, so trackIndex becomes 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == NOT_PLAYING) || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            trackIndex = newPlaylist.indexOfItem(trackItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(trackItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index not found, -1, fails this check and leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player's state lets row indicators and the row context menu read the
                // playback state from the playlist itself.
                newPlaylist.playbackState = audioService.getState();
            }

            // This is also reached when the player had no playlist, which then adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays a row through the audio service. The row is marked current, the track is read through
     * the adapter, and the playlist is handed to the player with caching on. A PLAY intent is then
     * sent with the index and, when the cache has a saved position of 0 or more, a SEEK_TO to
     * resume there. Nothing is sent unless the adapter returns a track and the service is set.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
                if (cacheService != null)
                {
                    // Example: a saved position of 120000 ms for this url adds SEEK_TO 120000, so
                    // playback resumes there; a negative result adds no seek.
                    int seekTo = cacheService.getSavedPosition(track.url);
                    if (seekTo >= 0)
                    {
                        intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);

                // The title view is looked up again on the next setStatusText.
                trackTitleView = null;

                if (!audioBound)
                {
                    audioStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony. Each failure shows a toast naming the sound type. If all pass, SetRingtoneService
     * gets the item, the playlist's asset folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        boolean mountedOnOpen = isStorageMounted();
        if (mountedOnOpen)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null)
                {
                    if (track.sourceType.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                    intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast24403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * The class names used by the base activity for parent lookup come from the
     * R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "podcast_event": the type name in lower case with an "_event" suffix.
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist shell with this list's name, manual source, current playback
     * order, repeat off and episode item class. It then asks the manager to fill the shell from
     * the track file, title, description and type arrays and to save the result to
     * Podcast24403_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24403_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24403/podcast_playlist_13";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24403_Episode";
        // The shell is published through setCurrentPlaylist before the service is started; the
        // receiver later reads the filled list back through getCurrentPlaylist.
        Podcast24403_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24403_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24403_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24403_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24403_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24403_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist and cache
     * source, then restores the saved scroll row. Once both playlist and player exist it runs any
     * pending auto-play. That happens only when the player is stopped, or paused on a different
     * playlist, so playback of this list is not restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created even when cacheService is still null; the cache connection
            // supplies the source later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24403));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist == null) || (audioService == null))
            return;

        boolean matches;
        // autoPlayTrack is cleared whether or not it played. Example: with the player playing this
        // same list, the request is dropped and nothing restarts.
        if (autoPlayTrack >= 0)
        {
            matches = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !matches))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            matches = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !matches))
            {
                playTrack(0);
            }
        }
        else
        {
            // With no auto-play request, autoPlayPending is left untouched.
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Uses the playlist's shuffle mode, then the player's order, then SEQUENTIAL. The receivers
     * call this before replacing the playlist, so a loaded or expanded list keeps the order of the
     * one it replaces.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode order = null;

        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getPlayOrder();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved; without a
     * layout manager nothing happens.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager == null)
            {
                return;
            }

            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible
     * (RecyclerView.NO_POSITION). The playlist's playback state name and current index are saved
     * with it. onPause and the refresh action call this, so the row is restored after the list is
     * rebuilt.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION)
        {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX_PREF, firstVisiblePosition);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the player holds this same playlist, whatever its play state; the transport
     * buttons and player broadcasts use this to decide whether they concern this screen.
     */
    private boolean isPlaylistPlaying()
    {
        boolean matches = (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return matches;
    }

    /**
     * Write-settings is a special permission only from Android 6.0; earlier releases grant it with
     * the manifest, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing service also counts as
     * having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and removed states fail the check.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh item's action view while an expansion runs. Before the menu is built the
     * request is only remembered, and onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // Remember to start the animation once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a later menu build does not restart the
     * animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Publishes the current playlist to the manager and asks it to write
     * Podcast24403_playlist.json; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.action.SAVE", null,
                this, Podcast24403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24403_playlist.json");
        Podcast24403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen gets
     * the index and reads the playlist published just before; CLEAR_TOP reuses an existing episode
     * screen instead of stacking another, and AdLoader.launch starts it.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast24403_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24403_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-row menu. Each entry uses the row position as its item id and the action as
     * its group. Remote, downloadable items not yet cached get download, stream and transport
     * entries based on their cache status. Everything else gets play, pause, stop, rewind and
     * delete based on the playlist's playback state. Without a bound cache service only the
     * ringtone, notification, alarm, Share and track info entries can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The download and transport entries depend on cache status, so without a bound cache
            // service this whole block is skipped.
            if (cacheService != null)
            {
                boolean isCurrent = true;
                // Remote, downloadable tracks not yet cached take this branch. Example: status
                // DOWNLOADING gives Cancel download and no Download or Stream entries; status NONE
                // gives Download and play, Download and Stream.
                if ((track != null) && track.isDownloadable() && !track.isLocalFile() && !cacheService.hasCachedFile(track.url))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheStatus status;
                        // Download entries appear unless the item is queued, downloading,
                        // downloaded or playing; Download and play is hidden as well while the
                        // item is streaming.
                        boolean showDownload = (cacheService != null)
                                && ((status = cacheService.getStatus(track.url)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (showDownload)
                        {
                            if (cacheService.getStatus(track.url) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_AUDIO, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD_AUDIO, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean showCancelDownload = (cacheService != null) && (cacheService.getStatus(track.url) == CacheItem.CacheStatus.DOWNLOADING);
                    if (showCancelDownload)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is hidden while streaming, downloading, downloaded or playing, so a
                    // QUEUED item can still be streamed at once.
                    boolean showStream = (cacheService != null)
                            && ((streamStatus = cacheService.getStatus(track.url)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (showStream)
                    {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only if the player holds this playlist and the row is its
                    // active index; every other row is treated as idle.
                    boolean matches = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (!matches || !playlist.isActiveIndex(position))
                    {
                        isCurrent = false;
                    }

                    // isCurrent is only true when audioService was non-null above, so these calls
                    // have a player to ask.
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE_AUDIO, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_STOP_AUDIO, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        {
                            menu.add(MENU_GROUP_REWIND_AUDIO, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(track.url) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND_AUDIO, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean matches = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (!matches || !playlist.isActiveIndex(position))
                    {
                        isCurrent = false;
                    }

                    // For cached or local tracks, the state comes from the playlist's copy of the
                    // player state rather than from the player itself.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered on every row except the current one while it is Playing, so
                    // a paused or stopped current row can be resumed from here.
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(MENU_GROUP_PLAY_AUDIO, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent)
                    {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(MENU_GROUP_PAUSE_AUDIO, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_GROUP_STOP_AUDIO, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        {
                            menu.add(MENU_GROUP_REWIND_AUDIO, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getSavedPosition(track.url) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND_AUDIO, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a cached file exists for this url.
                    if ((track != null) && cacheService.hasCachedFile(track.url))
                    {
                        menu.add(MENU_GROUP_DELETE_AUDIO, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // These entries need no cache service and are added for every valid row, subject to
            // their flags.
            if (ringtonePermitted)
            {
                menu.add(MENU_GROUP_SET_TRACK_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationPermitted)
            {
                menu.add(MENU_GROUP_SET_TRACK_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmPermitted)
            {
                menu.add(MENU_GROUP_SET_TRACK_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Any cache status change redraws all rows, since the broadcast is not mapped to a single row
     * here.
     */
    private void onCacheStateChanged(Intent intent)
    {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the downloaded item's url from FROM_URI; a missing or empty url, or no playlist, does
     * nothing.
     */
    private void onItemDownloaded(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if ((fileName != null) && (fileName.length() > 0) && (playlist != null))
        {
            playlist.indexOf(fileName);
        }
    }

    /**
     * The toast is shown only when the deleted url belongs to this playlist, so deletions made for
     * other lists stay silent.
     */
    private void onItemDeleted(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        if ((fileName != null) && (fileName.length() > 0) && (playlist != null))
        {
            int index = playlist.indexOf(fileName);
            if (index != -1)
            {
                Toast.makeText(Podcast24403.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the two cache files this activity uses, the ones passed to switchToFile and
     * mergeCacheFile, trigger a fresh sync and redraw; loads of other files are ignored.
     */
    private void onLoaded(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
        if ((fileName != null)
                && (fileName.equals("audio_cache.dat")
                || fileName.equals("Podcast24403_cache.dat")))
        {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the cache service's error text; an empty or missing message shows nothing.
     */
    private void onError(Intent intent)
    {
        String message = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
        if ((message != null) && (message.length() > 0))
        {
            Toast.makeText(Podcast24403.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes cache-service broadcasts by action to the handlers above. It is registered in onStart
     * and unregistered in onStop, so events sent while the activity is stopped are not received;
     * the next bind's sync makes up for them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                onCacheStateChanged(intent);
            }
            else if (("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                onItemDownloaded(intent);
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action))
            {
                onItemDeleted(intent);
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action))
            {
                onLoaded(intent);
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action))
            {
                onError(intent);
            }
        }
    }

    /**
     * Handles player broadcasts only while the player holds this playlist, so another list's
     * playback does not move this screen's seek bar or status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean myPlaylistPlaying = isPlaylistPlaying();

            if (!myPlaylistPlaying)
            {
                return;
            }

            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);

                // A state change redraws all rows so their play, pause and stop indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position broadcast updates the seek bar and elapsed time at once, without
                // waiting for the progress updater's next run.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(newPosition));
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
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (status != null)
                {
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces the field and is
     * synced with the player, then shown; a loaded one is also saved. A failed load starts an
     * expansion from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, against the previous list: true when the
                // player has no playlist or the same one, in which case the new object is handed
                // to the player after the sync.
                boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Each load resets repeat to OFF and keeps the previous list's shuffle order, read
                // through getPlaybackOrder before the field changes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24403_PlaylistManager.getCurrentPlaylist();
                // A broadcast with no published playlist is dropped, leaving the current list in
                // place.
                if (loadedPlaylist == null)
                {
                    return;
                }
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncPlaylistWithService(playlist);

                refreshList();
                savePlaylist();

                if (matches)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the list is rebuilt from the resource arrays and
                // saved after expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean matches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast24403_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager published no playlist, so a failed
                // expansion does not leave the indicator running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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
     * Matches the cache service's records for every track to the files on disk and, when the
     * player is bound, to the current playback state. It runs on a background thread and returns
     * whether any record changed; onPostExecute then redraws the list. It reads the activity's
     * fields directly and stops at the next item once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            boolean changed = false;
            int size;
            // A local copy, so onStop setting the field to null while this runs does not affect
            // the loop.
            final AudioCacheService cacheService = Podcast24403.this.cacheService;

            if ((playlist != null) && (cacheService != null))
            {
                // Without readable storage no file counts as present: flagged items are unflagged
                // and DOWNLOADED items are reset to NONE. Without writable storage, queued
                // downloads are not restarted.
                boolean useFiles = StorageUtils.isExternalStorageReadable();
                boolean initializeDownloads = StorageUtils.isExternalStorageWritable();
                if (audioService != null)
                {
                    boolean myPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the player is on another playlist, tracks are compared with
                    // AudioItem.empty() instead of null, so isSameTrack always gets an object.
                    AudioItem currentTrack = myPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    size = playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked once per item, so cancel(true) from onStop ends the scan at the
                        // next track.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String key = track.url;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (cacheService.isInCache(key))
                            {
                                CacheItem item = cacheService.getCacheItem(key);
                                // Cache item status does not reflect whether item
                                // exists on disk.
                                if (item.flagged)
                                {
                                    // A flagged item keeps its flag only if its file name is
                                    // non-empty and the file exists under the service's file path.
                                    boolean existsOnDisk = useFiles
                                            && (cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0)
                                            && (new File(cacheService.getFilePath(item.fileName)).exists());
                                    if (!existsOnDisk)
                                    {
                                        changed = true;
                                        cacheService.setFileFlag(key, false);
                                    }
                                }
                                else
                                {
                                    // An unflagged DOWNLOADED item becomes flagged when its file
                                    // exists; otherwise its status drops to NONE so it can be
                                    // downloaded again.
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean existsOnDisk = useFiles
                                                && (cacheService != null)
                                                && (item.fileName != null)
                                                && (item.fileName.length() > 0)
                                                && (new File(cacheService.getFilePath(item.fileName)).exists());

                                        // Only flag the item as a file if the file
                                        // still exists
                                        if (existsOnDisk)
                                        {
                                            changed = true;
                                            cacheService.setFileFlag(key, true);
                                        }
                                        else
                                        {
                                            changed = true;
                                            cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                        }
                                    }
                                }

                                CacheItem.CacheStatus status = item.status;
                                // Queued downloads are restarted only for downloadable, non-stream
                                // tracks and only when storage is writable.
                                if (initializeDownloads && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (track.isDownloadable()
                                            && !track.sourceType.isStream())
                                    {
                                        cacheService.download(track.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING))
                                {
                                    // A PLAYING or STREAMING record is stopped when this track is
                                    // not the player's current one, or when the player is on
                                    // another playlist.
                                    if (!myPlaylistPlaying || !isCurrentTrack)
                                    {
                                        changed = true;
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    }
                                }
                            }

                            // The current track's status is set from the player even when it has
                            // no cache record. Example: the player is playing and prepared, so the
                            // track is marked STREAMING; playing but not prepared marks it
                            // PLAYING; paused marks it PAUSED.
                            if (myPlaylistPlaying && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    changed = true;
                                    if (audioService.isPrepared())
                                    {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the file flags and DOWNLOADED statuses are
                    // checked; playback statuses and queued downloads are left as they are.
                    size = playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String key = track.url;
                            if (cacheService.isInCache(key))
                            {
                                CacheItem item = cacheService.getCacheItem(key);
                                // Cache item status does not reflect whether item
                                // exists on disk.
                                if (item.flagged)
                                {
                                    boolean existsOnDisk = useFiles
                                            && (cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0)
                                            && (new File(cacheService.getFilePath(item.fileName)).exists());
                                    if (!existsOnDisk)
                                    {
                                        changed = true;
                                        cacheService.setFileFlag(key, false);
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean existsOnDisk = useFiles
                                            && (cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0)
                                            && (new File(cacheService.getFilePath(item.fileName)).exists());

                                    // Only flag the item as a file if the file
                                    // still exists
                                    if (existsOnDisk)
                                    {
                                        changed = true;
                                        cacheService.setFileFlag(key, true);
                                    }
                                    else
                                    {
                                        changed = true;
                                        cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled task or one that changed nothing does not redraw.
            if (!isCancelled() && result)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the shared parentLookup whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * A backgroundColor of -1 is ignored, keeping the earlier toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the player whenever it is
     * bound. Prev and next go to the player only while it holds this playlist; otherwise they move
     * the list's own current index and redraw. Shuffle flips the list order, and repeat steps
     * through the three repeat modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24403");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode;
            String message;
            // The toggle reads the effective order, so with no playlist it follows the player's
            // order; only the toast changes then, since there is no playlist to update.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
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
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode counts
            // as OFF, so the first press sets ONE_TRACK on the player and in the stored
            // preference.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    /**
     * Reads the row from the item id and the action from the group id set in
     * onCreateItemContextMenu. An item id of NOT_PLAYING and unknown groups go to the base class;
     * handled groups return true even when their checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == NOT_PLAYING)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group)
        {
            case MENU_GROUP_DOWNLOAD_AND_PLAY_AUDIO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if ((track != null) && track.isDownloadable() && !track.sourceType.isStream())
                    {
                        // Each download-and-play takes a new request code, for the reason given on
                        // buildPlayPendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position, track.title, requestCode);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the url, AUTOPLAY and the
                            // play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(track.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24403");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_DOWNLOAD_AUDIO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    // Live streams and non-downloadable tracks are ignored even if the menu entry
                    // was shown.
                    if ((track != null) && track.isDownloadable() && !track.sourceType.isStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.url, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        cacheService.cancelDownload(track.url);
                    }
                }
            }
            break;

            // Stream and Play both go through playTrack; the player decides whether to read from
            // the network or the cache.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY_AUDIO:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24403");
            }
            break;

            case MENU_GROUP_PAUSE_AUDIO:
            {
                // Pause and stop reach the player only for the row it is playing in this playlist,
                // so a stale menu cannot pause another list.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case MENU_GROUP_STOP_AUDIO:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            // The row the player is on is sought to 0 and its saved progress is cleared. Any other
            // row only has its saved progress cleared, which needs a bound cache service. The list
            // is redrawn when either happened.
            case MENU_GROUP_REWIND_AUDIO:
            {
                boolean changed = false;

                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isActiveIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_DELETE_AUDIO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // Without a bound cache service, deletion goes through a DELETE intent
                        // that starts the service.
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(track.url);
                        }
                    }
                }
            }
            break;

            // Shares the describeTrack text as plain text through the system chooser; a missing
            // track or playlist shows a toast and shares nothing.
            case MENU_GROUP_SHARE_AUDIO:
            {
                Intent shareIntent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String extra = describeTrack(track);
                            if (extra.length() == 0)
                            {
                                extra = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // The write-settings permission is checked first; if it is missing, the settings
            // screen is shown and the storage step follows in onActivityResult. Otherwise the
            // storage permission flow starts at once. The notification and alarm entries follow
            // the same path.
            case MENU_GROUP_SET_TRACK_AS_RINGTONE:
            {
                if (ringtonePermitted)
                {
                    boolean hasWriteSettings = canWriteSettings();
                    if (hasWriteSettings)
                    {
                        setRingtoneWithPermission(REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSetRingtone(REQUEST_RINGTONE, position);
                    }
                }
            }
            break;

            case MENU_GROUP_SET_TRACK_AS_NOTIFICATION_SOUND:
            {
                if (notificationPermitted)
                {
                    boolean hasWriteSettings = canWriteSettings();
                    if (hasWriteSettings)
                    {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSetRingtone(REQUEST_NOTIFICATION, position);
                    }
                }
            }
            break;

            case MENU_GROUP_SET_TRACK_AS_ALARM_SOUND:
            {
                if (alarmPermitted)
                {
                    boolean hasWriteSettings = canWriteSettings();
                    if (hasWriteSettings)
                    {
                        setRingtoneWithPermission(REQUEST_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSetRingtone(REQUEST_ALARM, position);
                    }
                }
            }
            break;

            // Only marks the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the fetch.
            case MENU_GROUP_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Binds the player, and both starts and binds the cache service, so the cache service keeps
     * running after onStop unbinds it. An already-bound cache service is pointed at its files
     * again. The four receivers are registered, each only if not already registered, so that
     * onStop can unregister them in pairs.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioStarted)
        {
            audioStarted = true;
            // The player is only bound here, not started; playTrack starts it with startService
            // when a track is played.
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (cacheService != null))
        {
            // The cache service may have switched files for another screen while this one was
            // stopped, so the shared and per-activity files are applied again.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast24403_cache.dat");
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
     * and unbinds the player. The adapter's cache source is detached and the cache save requested
     * before the cache service is unbound and its reference cleared. Receivers are unregistered,
     * cached views dropped, and the refresh animation stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast24403_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }
        // Must run before cacheService is set to null below, since it is passed the bound service.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a track-info fetch still running, so its result is not delivered into a destroyed
     * activity.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets up the list, restores the track-info and menu state, and reads any auto-play request.
     * If the manager is idle, an expandable list is loaded from its saved file and a fixed one is
     * built from the resource arrays. If the manager is already loading or expanding, for example
     * after recreation, only the flags are set and its result is awaited through the receiver.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24403_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
        {
            themeId = AppUtils.getAppThemeId(this);
        }

        boolean haveTrackInfo;
        if (state != null)
        {
            haveTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            // Keys here must match those written in onSaveInstanceState; "LastBad7Html" is used as
            // it stands on both sides.
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A fetch still pending counts as track info being present, which makes the load
                // below ask for any playlist age.
                haveTrackInfo = true;
            }

            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");

            trackScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            haveTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast24403_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasResources(this,
                    R.array.Podcast24403_track_types,
                    R.array.Podcast24403_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh launch accepts a saved playlist up to 86400000 ms, one day,
                // old; a recreation with the track info dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24403/podcast_playlist_13";
                // With no expansion resources, the playlist is built in place from the resource
                // arrays, with no service round trip.
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Podcast24403_track_files,
                        R.array.Podcast24403_track_titles,
                        R.array.Podcast24403_track_descriptions,
                        R.array.Podcast24403_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24403_Episode";
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On recreation the restored flags are kept; a fresh start recomputes them so the
            // refresh item is shown when the list can expand.
            if (state == null)
            {
                playlistExpandable = Playlist.hasResources(this,
                        R.array.Podcast24403_track_types,
                        R.array.Podcast24403_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast24403_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Writes the track-info state that onCreate reads back. The dialog's scroll position is taken
     * only while it is showing and its scroll view exists; otherwise no scroll entry is written
     * and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The visible row is saved on every pause, so returning from another screen restores the
     * scroll.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Resumes a ringtone request after the write-settings screen, only if the permission is now
     * granted and both pending fields are set; a refused permission drops the request. Other
     * request codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS)
        {
            boolean hasWriteSettingsPermission = canWriteSettings();
            if (hasWriteSettingsPermission)
            {
                if ((pendingPermissionType != NOT_PLAYING) && (pendingTrackIndex != NOT_PLAYING))
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = NOT_PLAYING;
                pendingTrackIndex = NOT_PLAYING;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Keeps the share item pinned with its icon when shareMenuVisible, and keeps the refresh item
     * only when needRefresh, replaying any animation asked for before it existed. The base class's
     * three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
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
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the player holds this playlist and the playlist has
     * a current index, the same test its handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null)
        {
            boolean isEnabled = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matches && (currentIndex != NOT_PLAYING))
                {
                    isEnabled = true;
                }
            }
            currentTrackItem.setVisible(isEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; a result of false falls through to the base class. The shuffle
     * items change only the playlist's mode, while the repeat items go through setRepeatMode
     * without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24403");
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                else
                {
                    result = false;
                }
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                else
                {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.share:
                String extra = "";
                // While the player is active the text comes from its now-playing text plus the
                // current url. Example: now playing "Song" and url "u" give listening_to("Song")
                // followed by " u". Otherwise the list's current item is described, and with
                // nothing the app name is used.
                if ((audioService != null) && audioService.isActive())
                {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null)
                            && (trackText.length() > 0)
                            && !trackText.equals(getString(R.string.no_track)))
                    {
                        extra = getString(R.string.listening_to, trackText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null)
                    {
                        if (extra.length() > 0)
                        {
                            extra += " ";
                        }
                        extra += track.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != NOT_PLAYING)
                    {
                        extra = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (extra.length() == 0)
                {
                    extra = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matches && (currentIndex != NOT_PLAYING))
                    {
                        intent = new Intent(this, Podcast24403_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24403_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        // The break sits inside the check, so any failed condition falls through
                        // to the "no current track" toast.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }
        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Creates the two managed dialogs. The track info dialog's OK and cancel handlers clear
     * showingTrackInfo, so it is not reopened after recreation. Cancelling the progress dialog
     * cancels a running loader, clears the pending item and removes the dialog so it is created
     * anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, each section shows only when its text is non-empty and is hidden with
     * GONE otherwise; an empty title shows the "no title" string. For the progress dialog, it
     * starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title)));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0))
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0))
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling at once would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Stream items whose url differs from lastBadHtml get a RemoteTrackInfoTask; others
            // show empty stream info at once. Local assets are read by AssetMetadataTask from an
            // asset descriptor, and any other item by RemoteMetadataTask. The listener or callback
            // gets the item and ends the fetch.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null)
                {
                    if (pendingItem.sourceType.isStream())
                    {
                        if (isNewHtml(pendingItem.url))
                        {
                            pendingTrackItem = pendingItem;
                            RemoteTrackInfoTask.Listener trackInfoListener = new Podcast24403StreamInfoListener(this, pendingItem);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                            trackInfoLoader = task;
                            task.execute(new String[]{pendingItem.url});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = pendingItem;
                        TrackInfoCallback callback = new Podcast24403TrackInfoResultCallback(this, pendingItem);
                        if (pendingItem.isLocalAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoLoader = task;

                            try
                            {
                                String assetUrl = pendingItem.url;
                                String assetFolder = (playlist != null) ? playlist.assetDir : null;
                                if ((assetFolder != null) && !"".equals(assetFolder))
                                {
                                    // Example: asset folder "audio" and url "ep1.mp3" open
                                    // "audio/ep1.mp3"; a null or empty folder opens the url as it
                                    // is.
                                    assetUrl = assetFolder + "/" + assetUrl;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetUrl);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Podcast24403ShowTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{pendingItem.url});
                        }
                    }
                }
                else
                {
                    // With no pending item the dialog is removed, and the failure toast shown, in
                    // a posted task rather than inside this callback.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Podcast24403TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The request code is the sound type chosen in setRingtoneWithPermission; a granted result
     * sets that sound for the pending row. The pending pair is cleared for every code, including
     * denied and unknown ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = NOT_PLAYING;
        pendingTrackIndex = NOT_PLAYING;
    }

    /**
     * Only an expandable playlist is refreshed here, after the ad reload. A manager status of
     * EXPANDED expands the list again, and SAVED reloads the saved file accepting an age of up to
     * one day; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reload();
            PlaylistStatus playlistStatus = Podcast24403_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24403TrackInfoResultCallback, Podcast24403ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    static void clearTrackInfo(Podcast24403 podcast)
    {
        podcast.trackInfoLoader = null;
        podcast.pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it. There is no progress
     * view to hide: the progress dialog is removed by the helpers themselves.
     */
    static void hideTrackProgress(Podcast24403 podcast)
    {
        podcast.trackScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(DIALOG_TRACK_INFO) runs
     * onPrepareDialog, which fills the dialog's views from the fields.
     */
    static void refreshTrackView(Podcast24403 podcast)
    {
    }
}
