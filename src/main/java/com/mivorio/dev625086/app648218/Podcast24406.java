/*
 * Shows the podcast's episodes in a RecyclerView, loads or builds their playlist through the
 * Podcast24406_PlaylistManager service, and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks downloads and saved positions. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist,
 * cancels the sync pass, unbinds the services and unregisters the receivers. Each service
 * connection hands the playlist to the audio service and starts a CacheSyncTask, which brings
 * cache entries in line with files on disk and with the service's current item. Context menu
 * entries carry an action as group id and a row as item id, and onContextItemSelected dispatches
 * on both. Ringtone actions pass through write-settings and storage permission steps that keep the
 * request in pendingRequestType and pendingTrackIndex, and track info runs a progress dialog whose
 * fetch ends in a dialog filled from the track* fields.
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
 * Lists, downloads and plays the podcast's episodes.
 */
public class Podcast24406 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist file the manager loads, saves and expands into; buildPlayIntent also puts it in the
     * nested load intent, so a service started without this activity can reload the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24406_playlist.json";
    /**
     * Per-screen cache file; every time the cache service connects or onStart finds it bound, this
     * file is merged into the shared file.
     */
    private static final String CACHE_FILENAME = "Podcast24406_cache.dat";
    /**
     * Shared cache file the cache service switches to before the merge; a LOADED broadcast naming
     * either this or CACHE_FILENAME starts a new sync pass.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Group ids for the ringtone, notification and alarm context entries.
     * requestStorageAndSetRingtone receives WRITE_PERMISSION_REQUEST_* values and switches on
     * these constants, so the two sets must keep the same values 1, 2 and 3.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Group id of the Share context entry; GET_INFO below is the Track info entry, and both are
     * offered whether or not the cache service is bound.
     */
    private static final int SHARE = 4;
    private static final int GET_INFO = 6;

    /**
     * Group ids 11 to 19 for cache and playback entries; they stay clear of 1 to 6 so
     * onContextItemSelected can tell every entry apart by group id alone.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int CONTEXTMENU_PLAY = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_REWIND = 18;
    private static final int CONTEXTMENU_DELETE = 19;
    /**
     * Request codes given to requestPermissions and read back in onRequestPermissionsResult to
     * choose the ringtone type to set.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Activity result code of the system write-settings screen; onActivityResult continues the
     * pending ringtone request only for this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; they share
     * values with menu group ids but are never compared with them.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int PROGRESS_INFO = 3;
    /**
     * Value written to audioService.playerType and to the PLAYER_TYPE extra each time this screen
     * hands a playlist to the service or starts it.
     */
    private static final int PODCAST_PLAYER_TYPE = 2;
    /**
     * Types passed to SetRingtoneService; alarm is 4, not 3, so the request codes are mapped to
     * these explicitly and ringtoneTypeName throws for 3.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * When false, the Download and Download-and-play entries are left out of the context menu.
     */
    private static boolean allowDownload = true;
    /**
     * Theme id looked up once in onCreate and passed to AppUtils.getAppName when a shared text
     * would otherwise say nothing.
     */
    int defaultNameId = -1;
    /**
     * Fields shown by the track info dialog: showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState saves them all.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the stream status and listener lines that showTrackInfo builds from a StreamInfo, or
     * an empty string for files.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog for PROGRESS_INFO starts the fetch from
     * it, and it is saved as a parcelable so a recreated screen starts it again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Restored from and saved to the "LastBad7Html" key; isNewBadHtml compares a stream url with
     * it to decide whether to fetch stream info.
     */
    volatile String lastBadHtml;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    /**
     * Set from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for shuffle and repeat messages, so quick taps change the text of the toast
     * already showing.
     */
    private Toast toast = null;
    private int pendingColor = -536870913;
    private int pendingSwatchColor = -536870913;
    /**
     * audioBound turns true once the connection arrives; audioBinding turns true when bindService
     * is called; onStart binds only when both are false, so it never binds twice.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;
    /**
     * Receivers are non-null exactly between their registration in onStart and their
     * unregistration in onStop, which keeps each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track type and file resource arrays exist; then the playlist comes from the
     * manager's load or expand and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Gates for the ringtone, notification, alarm and share context entries and their handlers;
     * the share icon gate decides whether the toolbar keeps its Share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    /**
     * progressUpdater and the POSITION_CHANGED handler both skip their updates while this is null;
     * onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Flipped by blinkTask on each tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run copies the service position into the seek bar and time label, then reposts itself
     * one second later while the service is playing, so it stops by itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService && null != seekBar) {
                int position = audioService.getCurrentPosition();
                if (-1 != position) {
                    seekBar.setProgress(position);
                    // The label is looked up on first use and kept, so later ticks skip
                    // findViewById.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    // A position of -1 means the service has none; the bar still receives -1 but
                    // the label is forced to "0:00".
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * When set, the next connection or refreshAdapter plays track 0 and clears it; onCreate starts
     * it false.
     */
    private boolean needsPlaylistSync;
    /**
     * Set while the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its children and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item whose action view is expanded while the manager expands the
     * playlist; null before the menu exists or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu honours it and onSaveInstanceState keeps it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Vertical scroll of the track info dialog: 0 for a new dialog, the saved value after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Ringtone request waiting for a permission step; -1 in both means none, and every ending of
     * the permission flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last toolbar swatch colour, kept unless the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text shown in the title view, saved so onCreate can show it again after recreation.
     */
    private String statusText;
    private CacheSource cacheSource;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * The binder is a ServiceBinder whose serviceReference yields the AudioService; each
     * connection hands over or adopts a playlist, starts a cache sync pass and refreshes the
     * options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (null != playlist && null != audioService) {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean hasExistingPlaylist = existingPlaylist != null && 0 != existingPlaylist.size();
                // Without a playlist in the service, hand ours over. With one, adopt it only
                // when it matches ours.
                if (!hasExistingPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                    // After adopting the service's playlist the adapter is pointed at that same
                    // object, so the list, this screen and the service all read one playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                // A sync pass is started on each connection, because the service's current item
                // and state decide the PLAYING, STREAMING or PAUSED statuses it writes.
                cacheSyncTask = new CacheSyncTask();
                if (null != cacheSyncTask) {
                    cacheSyncTask.execute();
                }
                // If we were asked to auto-play a track, do so now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrack(0);
                    needsPlaylistSync = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };
    /**
     * The shared cache file is made active before the per-screen file is merged into it; the
     * adapter then gets the cache source for row status, and a sync pass reconciles entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile(SHARED_CACHE_FILENAME);
            audioCacheService.mergeCacheFile(CACHE_FILENAME);

            // The service's cache use is turned on again only when it plays this screen's
            // playlist.
            if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (null != cacheSyncTask) {
                cacheSyncTask.execute();
            }
        }

        // On disconnect the adapter loses its cache source, so rows stop asking a service that is
        // gone.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of refreshAdapter
     * or the audio connection gets to it first uses it once.
     */
    private int autoPlayTrack = -1;
    /**
     * The BlinkTimer's runnable shows and hides the time label alternately, using blinkVisible to
     * track the next state.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Only the most recently started sync pass is kept here, and onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and it is saved
     * so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Looked up lazily; playTrack and onStop reset it so the next showTrackTitle finds the view
     * again.
     */
    private TextView titleView;

    /**
     * Extras are not part of PendingIntent identity. Without FLAG_UPDATE_CURRENT, a PendingIntent matching an
     * earlier one's request code and action returns the earlier one with its old extras. Callers
     * therefore pass a fresh code from RequestCodes.next() for each track.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
            int index, String title, int requestCode) {
        // FLAG_IMMUTABLE freezes the extras built by buildPlayIntent, so whoever fires the
        // PendingIntent cannot change which track plays.
        PendingIntent result = PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, index, title), PendingIntent.FLAG_IMMUTABLE);
        return result;
    }

    /**
     * Builds the PLAY action for AudioService carrying track index, player type, playlist id when
     * present, the manager prefix, an optional title and a PendingIntent that reloads the playlist
     * file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index,
            String title) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context,
                                   AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
        if (null != playlist) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast24406_PlaylistManager.getPrefix());
        // An empty or null title leaves the TITLE extra out altogether rather than sending an
        // empty string.
        if (title != null && false == title.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", title);
        }
        // Provide an Intent to load the playlist if it's not already loaded into memory
        Intent loadPlaylistIntent =
                Podcast24406_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested load intent gets its own code from RequestCodes.next(), so it does not match
        // and reuse an earlier load PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds "title (artist, album, date) url" and wraps it in the listening_to string. For
     * example a title "Ep 1" with artist "A" and no album or date gives "Ep 1 (A) " plus the url;
     * with no title the url alone is used.
     */
    private String describeTrack(AudioItem item) {
        String announcement = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.publishedDate;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of artist, album or date exists, and
                // a comma is placed only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown abbreviated, date
                            // only, in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                                             DateUtils.FORMAT_ABBREV_ALL |
                                                             DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " +
                                     DateUtils.formatDateTime(this, date.getTime(),
                                                              DateUtils.FORMAT_ABBREV_ALL |
                                                              DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                                              DateUtils.FORMAT_ABBREV_ALL |
                                                              DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                // The title is never empty here, so a space always separates it from the url.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
                announcement = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    announcement = item.url;
                }
            }
        }
        // With a null item, or an item lacking both title and url, the announcement is empty but
        // the listening_to wrapper is still returned.
        return getString(R.string.listening_to, announcement);
    }

    /**
     * The request is stored first, because the dialog callbacks and onRequestPermissionsResult
     * read it later. Granted storage sets the ringtone at once; otherwise a rationale dialog or a
     * direct request follows, and the outcome arrives in onRequestPermissionsResult.
     */
    private void requestStorageAndSetRingtone(int requestType, int currentTrackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = currentTrackIndex;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, writePermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user previously denied this permission then show a message explaining
            // why this permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingRequestType, one of the
                                    // WRITE_PERMISSION_REQUEST_* values, so
                                    // onRequestPermissionsResult can tell which ringtone type was
                                    // asked for.
                                    ActivityCompat
                                        .requestPermissions(Podcast24406.this,
                                                            new String[] {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                                     cancelListener);
                return; // Wait for the user to respond
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.
                            WRITE_EXTERNAL_STORAGE },
                    requestType);
            return; // Wait for the user to respond
        }

        // If we get here, all required permissions were previously granted.
        // Proceed to set the ringtone.
        switch (requestType) {
        case RINGTONE:
            setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            break;
        case NOTIFICATION:
            setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            break;
        case ALARM:
            setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared once the ringtone is set, so a later permission result cannot reuse this
        // request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The manager service reads the file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * which PlaylistManagerReceiver handles. Callers pass one day (86,400,000 ms), or 0 from
     * onCreate while track info is being shown or fetched.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist.
        Intent i = new Intent("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.LOAD", null, this,
                              Podcast24406_PlaylistManager.class);
        i.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS",
                   maxPlaylistAgeMillisecs);
        startService(i);
    }

    @Override
    public void onEpisodeClick(int episodeIndex) {
        // Negative indexes are ignored, so an adapter that reports no position opens nothing.
        if (episodeIndex < 0) {
            return;
        }
        Intent conversationIntent = new Intent(this, Podcast24406_Episode.class);
        conversationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        conversationIntent.putExtra("TRACK_INDEX", episodeIndex);
        // The playlist is published through the manager's static current playlist before the
        // episode screen is launched through AdLoader.
        Podcast24406_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new IntentLauncher(this, conversationIntent));
    }

    /**
     * May be called from a fetch callback: task and pending item are cleared at once, and the rest
     * runs on the main thread, where it removes the spinner, fills the track fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem theItem, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             public void run() {
                                 removeDialog(PROGRESS_INFO);
                                 String theTitle = "";
                                 String stream = "";
                                 // Only a non-null info that is not the very StreamInfo.empty()
                                 // instance counts as stream info; otherwise only the item's title
                                 // is shown.
                                 if (null != info && info != StreamInfo.empty()) {
                                     String lineSeparator = System.getProperty("line.separator");
                                     if (info.getNowPlaying().length() > 0) {
                                         // With now-playing text the title gets a blank line and
                                         // that text after it, e.g. "Ep 1", line break, line
                                         // break, "Song".
                                         theTitle = theItem.title + lineSeparator + lineSeparator + info.getNowPlaying();
                                     } else {
                                         theTitle = theItem.title;
                                     }
                                     int resId = (info.online != 0)?
                                                 R.string.metadata_status_online :
                                                 R.string.metadata_status_offline;
                                     // Stream lines in order: online or offline, current and
                                     // unique listeners, peak, maximum, and bitrate, each
                                     // separated by the platform line separator.
                                     stream = getString(resId) + lineSeparator +
                                              getString(R.string.metadata_current_listeners,
                                                        info.currentListeners,
                                                        info.uniqueListeners) +
                                              lineSeparator +
                                              getString(R.string.metadata_peak_listeners,
                                                        info.peakListeners) + lineSeparator +
                                              getString(R.string.metadata_max_listeners,
                                                        info.maxListeners) + lineSeparator +
                                              getString(R.string.metadata_bitrate,
                                                        info.bitrate);
                                 } else {
                                     theTitle = theItem.title;
                                 }
                                 trackTitle = theTitle;
                                 // Album, artist and year are blanked, so onPrepareDialog hides
                                 // those rows for anything shown through this method.
                                 trackAlbum = "";
                                 trackArtist = "";
                                 trackYear = "";
                                 trackShoutcast = stream;
                                 trackDescription = theItem.description;

                                 // A freshly shown dialog starts scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(SHOW_TRACK_INFO);
                                 isNewBadHtml(theItem.url);
                             }
                         });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                                     .setPositiveButton(android.R.string.ok, listener)
                                     .setNegativeButton(android.R.string.cancel, listener)
                                     .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; null always gives false, which sends
     * a stream straight to an empty info dialog.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean result = (badHtml != null) && (!badHtml.equals(lastBadHtml));
        return result;
    }

    /**
     * OK opens the system screen that lets this app write settings; its result comes back in
     * onActivityResult under WRITE_SETTINGS_REQUEST, which then moves to the storage step. Cancel
     * or back clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestType, int currentTrackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = currentTrackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings
                                               .ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the settings page of this app directly instead of the
                    // list of all apps.
                    intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                             cancelListener);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE"; a toast is shown only for a non-empty message, so menu choices that pass null
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity",
                                     Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can save it.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current
    // track and playback state when the service was playing a matching playlist.
    private void syncServiceWithPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the very playlist object this screen had, the
                // index mapping is skipped and only the playback state is copied.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing another playlist keeps it; the new playlist is not
                        // handed over.
                        return;
                    }
                    // The service's own index is kept when its item there is still the item
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item, then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so list rows show the right playing or paused
                // marks.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist at all, in which case the new one is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
        }
    }

    /**
     * Sets the current index, then, when the adapter has an item there and the service is bound,
     * hands over the playlist and sends the play action. Without an item or a service, only the
     * index changes.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", index);
            // A saved position of 0 or more is sent as SEEK_TO, e.g. 125000 resumes there; a
            // negative value sends no seek and playback starts at the beginning.
            if (null != audioCacheService) {
                // Start from the position the cache reports, if any
                int statusOrSize = audioCacheService.getSavedPosition(item.url);
                if (statusOrSize >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", statusOrSize);
                }
            }
            startService(intent);
            titleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet, so the
            // connection callback follows.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn mounted storage, a playlist, a valid index and a non-stream item, each with
     * its own toast, then starts SetRingtoneService with the item, the asset folder and the type.
     */
    private void setRingtone(int currentTrackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(currentTrackIndex)) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (item != null) {
                    if (item.sourceType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       ringtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        // Devices without telephony may still set notification and alarm sounds;
                        // only the phone ringtone is refused.
                        if (hasPhone || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra(
                                    "com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneService
                                    .putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER",
                                              playlist.assetDir);
                            setRingtoneService
                                    .putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE",
                                              ringtoneType);
                            startService(setRingtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to their names; any other value, such as 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
        case RINGTONE_TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RINGTONE_TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsCategory() {
        String result = "Podcast".toLowerCase() + "_event";
        return result;
    }

    /**
     * Publishes a fresh empty playlist with this screen's name and settings, then asks the manager
     * to fill it from the resource arrays and save it; the result comes as PLAYLIST_EXPANDED and
     * the refresh progress shows until then.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast24406_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Podcast24406/podcast_playlist_16";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        // Shuffle is taken from the current playlist or service, so a refresh keeps the user's
        // order.
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClass = "com.mivorio.dev625086.app648218.Podcast24406_Episode";
        // This local playlist shadows the field; the field changes only when the manager's
        // broadcast arrives.
        Playlist playlist = playlistBuilder.build();

        Podcast24406_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast24406_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast24406_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast24406_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast24406_track_types);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and updates it afterwards, restores the list scroll, and
     * then consumes a pending auto-play or sync request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                                                        R.layout.podcast_list_row_podcast24406));
        } else {
            // Refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (null != playlist && audioService != null) {
            // If we were asked to auto-play a track, do so now.
            // Otherwise, sync the existing playlist.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when no track was started, so it cannot fire later.
                autoPlayTrack = -1;
            } else if (needsPlaylistSync) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request there is nothing to clear, so the method ends here.
                return;
            }
            needsPlaylistSync = false;
        }
    }

    /**
     * Order of precedence: the playlist's shuffle mode, then the service's play order, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playbackOrder = audioService.getPlayOrder();
                } else {
                    playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playbackOrder;
    }

    /**
     * Reads the "listIndex" written by savePlaybackState, 0 when absent, and scrolls the list to
     * that row.
     */
    private void restoreScrollPosition() {
        // Restore the list scroll position
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's state name and
     * current index; a list with no fully visible row stores 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            currentIndex = (currentIndex == RecyclerView.NO_POSITION)? 0 : currentIndex;
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * True only when the service is set and its playlist matches this one by isSamePlaylist; the
     * service's playback state is not consulted.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = (audioService != null &&
                                         null != playlist &&
                                         playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingThisPlaylist;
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
    protected void onToolbarSwatchReady(int swatchColor, int swatchProfile) {
        // A swatch of -1 keeps the previous toolbar colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before Android M no permission is needed to write settings, so the check is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag makes
     * onCreateOptionsMenu do it once the menu is built.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't built yet; do it once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared in both cases, so a menu built later does not show progress that is no
     * longer wanted.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist and asks the manager to write it to PLAYLIST_FILENAME; the manager
     * answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.action.SAVE", null,
                                   this, Podcast24406_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected reads them back the same way. Without a bound cache service, only
     * the ringtone, notification and alarm entries, Share and Track info are offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Items that can be downloaded but are neither local nor cached get download entries;
            // all others get the play, pause, stop, rewind and delete entries.
            if (audioCacheService != null) {
                if (null != item && item.isDownloadable() && item.isLocalFile() == false &&
                    audioCacheService.hasCachedFile(item.url) == false) {
                    if (allowDownload) {
                        // Queueing is offered unless the item is already QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is also held back while it is
                        // STREAMING.
                        CacheItem.CacheStatus queueStatus = audioCacheService.getStatus(item.url);
                        boolean mayQueue = queueStatus != CacheItem.CacheStatus.QUEUED &&
                                           queueStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                           queueStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                           queueStatus != CacheItem.CacheStatus.PLAYING;
                        if (mayQueue) {
                            if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY, position, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the download is running.
                    boolean canCancel =
                            audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancel) {
                        menu.add(CANCEL_DOWNLOAD, position, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.url);
                    if (streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // True when this row is the active track of the playlist the service is
                    // playing.
                    boolean playingHere = (audioService != null &&
                                           playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           playlist.isActiveIndex(position));
                    if (playingHere && audioService.isPlaying()) {
                        menu.add(CONTEXTMENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playingHere && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXTMENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXTMENU_REWIND, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                        menu.add(CONTEXTMENU_REWIND, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingHere = (audioService != null &&
                                           playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           playlist.isActiveIndex(position));
                    // Here the playlist's own playbackState decides, not the service, so Play
                    // appears unless this row is the one playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (playingHere == false || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXTMENU_PLAY, position, 0,
                                 R.string.audio_context_menu_play);
                    }
                    if (playingHere) {
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXTMENU_PAUSE, position, 0,
                                     R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXTMENU_STOP, position, 0,
                                     R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXTMENU_REWIND, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getSavedPosition(item.url) > 0) {
                        menu.add(CONTEXTMENU_REWIND, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the item.
                    if (null != item && audioCacheService.hasCachedFile(item.url)) {
                        menu.add(CONTEXTMENU_DELETE, position, 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }
            // These entries are added whether or not the cache service is bound.
            if (ringtoneEnabled) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmEnabled) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm);
            }
            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(GET_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and plays its current index, or 0 without a
            // playlist; nothing happens while the service is not bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE",
                                    PODCAST_PLAYER_TYPE);
                    startService(intent);
                    analyticsCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24406");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, Previous and Next go to the service;
                // otherwise they only move the playlist cursor and redraw the list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playbackOrder;
                String message;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaybackOrder, so
                // with no playlist the first tap reports shuffle on.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (playlist != null) {
                    playlist.shuffleMode = playbackOrder;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id names the action and the item id the row, as onCreateItemContextMenu added
        // them; an item id of -1 or an unknown group goes to the base class.
        boolean result = true;
        int groupId = item.getGroupId();
        int index = item.getItemId();
        if (index != -1) {
            switch (groupId) {
            case RINGTONE:
                // This acts only when ringtoneEnabled is set. Without
                // permission to write settings, the system settings screen comes before the
                // storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(WRITE_PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(WRITE_PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case NOTIFICATION:
                if (notificationEnabled) {
                    // Same order as for the ringtone: write-settings permission first, then
                    // storage.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(WRITE_PERMISSION_REQUEST_NOTIFICATION,
                                                     index);
                    } else {
                        requestWriteSettingsAndSet(WRITE_PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(WRITE_PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsAndSet(WRITE_PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            case SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The wrapped description is never empty, so the app-name fallback
                            // only matters if the listening_to string itself is empty.
                            String detail = describeTrack(selectedItem);
                            if (detail.length() == 0) {
                                detail = getString(R.string.listening_to,
                                                   AppUtils.getAppName(this, defaultNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, detail);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GET_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The item is kept for onPrepareDialog, which starts the fetch once the
                        // progress dialog is shown.
                        pendingItem = selectedItem;
                        showDialog(PROGRESS_INFO);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() &&
                        item1.sourceType.isStream() == false) {
                        // A fresh request code per download keeps this track's play PendingIntent
                        // from being matched to another track's.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, index,
                                                                           item1.title, requestCode);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // intent starts the service with the url and the play PendingIntent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                                                     item1.url);
                                cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT",
                                                     pendingIntent);
                                startService(cacheIntent);
                            }
                            analyticsCategory();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24406");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() &&
                        item1.sourceType.isStream() == false) {
                        Intent cacheIntent = null;
                        // Without a bound cache service the download goes by intent with AUTOPLAY
                        // false; with one it is a direct call.
                        if (audioCacheService == null) {
                            cacheIntent = new Intent(
                                    "com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                                                 item1.url);
                            cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(item1.url, false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.url);
                    }
                }
                break;
            case STREAM:
                playTrack(index);
                analyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24406");
                break;
            case CONTEXTMENU_PLAY:
                playTrack(index);
                analyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24406");
                break;
            case CONTEXTMENU_PAUSE:
                // Pause and stop act only when the row is the active track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(index);
                    if (samePlaylist) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXTMENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(index);
                    if (samePlaylist) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXTMENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(index);
                    boolean changed = false;
                    // For the playing row both the player and the saved progress go to 0; for any
                    // other row only the saved progress is reset. The list redraws when either
                    // changed.
                    if (samePlaylist) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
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
            case CONTEXTMENU_DELETE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // Without a bound cache service the deletion goes by a DELETE intent; the
                        // service's DELETED broadcast later brings the toast.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI",
                                                 item1.url);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item1.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24406_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, since the field starts at -1.
        if (defaultNameId == -1) {
            defaultNameId = AppUtils.getAppThemeId(this);
        }

        boolean shouldGetInfo = false;
        // A saved pending item means a fetch was running when the screen was destroyed;
        // onPrepareDialog starts it again when the restored progress dialog is prepared.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldGetInfo = true;
            }
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track plays on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistSync = false;

        // Loading is started only when the manager is not already loading; a running load answers
        // by broadcast to the receiver that onStart registers.
        if (!Podcast24406_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.hasResources(this, R.array.Podcast24406_track_types,
                                              R.array.Podcast24406_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A load while track info is shown or being fetched passes 0 instead of one day,
                // 1000*60*60*24 = 86,400,000 ms.
                long maxPlaylistAgeMillisecs = 0;
                if (!showingTrackInfo && !shouldGetInfo) {
                    maxPlaylistAgeMillisecs = (1000 * 60 * 60 * 24);
                }
                loadPlaylist(maxPlaylistAgeMillisecs);
            } else {
                // Without the resource arrays the playlist is built here directly from the
                // resources and shown at once, with no manager involved.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast24406/podcast_playlist_16";
                playlistBuilder = playlistBuilder.withResources(this,
                                              R.array.Podcast24406_track_files,
                                              R.array.Podcast24406_track_titles,
                                              R.array.Podcast24406_track_descriptions,
                                              R.array.Podcast24406_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getPlaybackOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.itemClass = "com.mivorio.dev625086.app648218." +
                                                "Podcast24406_Episode";
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (icicle == null) {
                playlistExpandable = Playlist.hasResources(this,
                                                               R.array.Podcast24406_track_types,
                                                               R.array.Podcast24406_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager still expanding shows the refresh progress again.
            if (Podcast24406_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Record the current rotation.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
    }

    //
    // Build (but don't yet display) the dialog showing track info
    //
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SHOW_TRACK_INFO:
            // The view is inflated each time the dialog is created and kept in trackInfoView; OK
            // or cancel both clear showingTrackInfo so it is not shown again after recreation.
            trackInfoView = LayoutInflater.from(this)
                                          .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               public void onCancel(DialogInterface dialog) {
                                                   showingTrackInfo = false;
                                               }
                                           });
            dialog = builder.create();
            break;
        case PROGRESS_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels a running fetch and removes the dialog so the next
            // showDialog builds a new one; with no task running the dialog just closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                   public void onCancel(DialogInterface dialog) {
                                                       if (currentTask != null) {
                                                            currentTask.cancel(true);
                                                            currentTask = null;
                                                            pendingItem = null;
                                                            removeDialog(PROGRESS_INFO);
                                                       }
                                                   }
                                               });
            dialog = progressDialog;
            break;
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
        // The share item is forced into the toolbar with its icon, or removed when the icon is
        // hidden.
        if (shareIconVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh request made before the menu existed is acted on here, now that refreshItem is
        // set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service plays this
            // playlist and a track is current; otherwise a toast says there is none.
            boolean openedTrack = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast24406_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast24406_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        openedTrack = true;
                    }
                }
            }
            if (!openedTrack) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.refresh:
            // The scroll position and state are saved before the playlist is expanded again.
            savePlaybackState();
            expandPlaylist();
            analyticsCategory();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24406");
            break;
        case R.id.share:
            String text = "";
            // While the service is active, the shared text is its now-playing text, unless it
            // equals the no_track string, followed by the url of the item playing.
            if (audioService != null && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    nowPlayingText.equals(getString(R.string.no_track)) == false) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentPlayedItem = audioService.getCurrentItem();
                if (currentPlayedItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentPlayedItem.url;
                }
            } else {
                // Otherwise the current playlist item is described; with no current item the text
                // stays empty and the app name is used.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem1 = playlist.getCurrentItem();
                    text = describeTrack(currentItem1);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                                 AppUtils.getAppName(this, defaultNameId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        // Shuffle and repeat choices need a playlist; without one they return false and the base
        // class handles the item.
        case R.id.shuffle_mode_off:
            if (playlist != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } else {
                result = false;
            }
            break;
        case R.id.shuffle_mode_on:
            if (playlist != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                                  this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        default:
            result = false;
            break;
        }
        if (result == false) {
            // Defer to the base class
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are written on every pause, so the list returns to
        // the same row later.
        savePlaybackState();
        retainingConfig = false;
    }

    //
    // Display a dialog showing track info.
    // The dialog was previously created using onCreateDialog
    //
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        TextView descriptionView;
        switch (id) {
        case SHOW_TRACK_INFO:
            // Filled only while showingTrackInfo is true; the title falls back to
            // track_has_no_title, and each optional row with its heading and line shows for a
            // non-empty value and is GONE otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String combinedTitle = (trackTitle != null && trackTitle.length() > 0)?
                                trackTitle : getString(R.string.track_has_no_title);
                        titleView.setText(combinedTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                        if (line != null)
                        { line.setVisibility(View.VISIBLE); }
                        if (valueView != null) {
                            valueView.setText(trackArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                        { heading.setVisibility(View.GONE); }
                        if (line != null)
                        { line.setVisibility(View.GONE); }
                        if (valueView != null)
                        { valueView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                        if (line != null)
                        { line.setVisibility(View.VISIBLE); }
                        if (valueView != null) {
                            valueView.setText(trackAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                        { heading.setVisibility(View.GONE); }
                        if (line != null)
                        { line.setVisibility(View.GONE); }
                        if (valueView != null)
                        { valueView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                        if (line != null)
                        { line.setVisibility(View.VISIBLE); }
                        if (valueView != null) {
                            valueView.setText(trackYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                        { heading.setVisibility(View.GONE); }
                        if (line != null)
                        { line.setVisibility(View.GONE); }
                        if (valueView != null)
                        { valueView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                        if (line != null)
                        { line.setVisibility(View.VISIBLE); }
                        if (valueView != null) {
                            valueView.setText(trackShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                        { heading.setVisibility(View.GONE); }
                        if (line != null)
                        { line.setVisibility(View.GONE); }
                        if (valueView != null)
                        { valueView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null)
                        { heading.setVisibility(View.VISIBLE); }
                        if (line != null)
                        { line.setVisibility(View.VISIBLE); }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted because the dialog's layout has not run yet when
                            // it is prepared; 0 puts a new dialog at the top, a saved value puts a
                            // recreated one back where it was.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                        { heading.setVisibility(View.GONE); }
                        if (line != null)
                        { line.setVisibility(View.GONE); }
                        if (descriptionView != null)
                        { descriptionView.setVisibility(View.GONE); }
                    }
                }
            }
            break;
        case PROGRESS_INFO:
            // This starts the lookup for pendingItem. Live streams go through RemoteTrackInfoTask,
            // bundled assets through AssetMetadataTask, and everything else through
            // RemoteMetadataTask. A stream ends in showTrackInfo, a file in
            // Podcast24406TrackInfoResultCallback.
            if (pendingItem != null) {
                final AudioItem theItem = pendingItem;
                if (theItem.sourceType.isStream()) {
                    // A stream url unlike lastBadHtml is fetched; otherwise the dialog opens at
                    // once with empty stream info.
                    if (isNewBadHtml(theItem.url)) {
                        pendingItem = theItem;
                        RemoteTrackInfoTask.Listener listener = new Podcast24406StreamInfoListener(this, theItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] { theItem.url });
                    } else {
                        showTrackInfo(theItem, StreamInfo.empty());
                    }
                } else { // !isLive
                    pendingItem = theItem;
                    TrackInfoCallback listener = new Podcast24406TrackInfoResultCallback(this, theItem);
                    if (theItem.isLocalAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;
                        try {
                            String urlString = theItem.url;
                            // A non-empty asset folder is put in front, e.g. folder "audio" and
                            // url "ep1.mp3" open "audio/ep1.mp3".
                            String folder = playlist != null ? playlist.assetDir : null;
                            if (folder != null && !"".equals(folder)) {
                                urlString = folder + "/" + urlString;
                            }
                            // openFd throws IOException for an asset that does not exist, which
                            // takes the catch branch below.
                            AssetFileDescriptor afd = getAssets().openFd(urlString);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            // An asset that can't be opened still brings up the info dialog, with
                            // the item's title and description.
                            if (handler != null) {
                                handler.post(new Podcast24406ShowTrackInfoRunnable(this, theItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        currentTask = task;
                        task.execute(new String[] { theItem.url });
                    }
                } // !isLive
            } else { // pendingItem == null
                // With no pending item, a spinner restored after recreation is removed, with the
                // failure toast. The removal is posted because the dialog is still being prepared
                // at this point.
                if (handler != null) {
                    handler.post(new Podcast24406ErrorToastRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item is shown only when the service plays this playlist and a track is
        // current; the audio connection refreshes the menu to re-run this.
        boolean showGoto = false;
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrackIndex != -1) {
                        showGoto = true;
                    }
                }
            }
            gotoItem.setVisible(showGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // A granted result sets the ringtone for the stored track; an empty result array means the
        // request was interrupted and nothing is set.
        switch (requestCode) {
        case WRITE_PERMISSION_REQUEST_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
        }
        case WRITE_PERMISSION_REQUEST_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        }
        case WRITE_PERMISSION_REQUEST_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // The pending request is cleared in every case, the default branch included.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for an expandable playlist: a status of EXPANDED expands again, SAVED reloads with
        // a one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus playlistStatus = Podcast24406_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMillisecs = (1000 * 60 * 60 * 24);
                loadPlaylist(maxPlaylistAgeMillisecs);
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
        // Marks that the framework is retaining state across a configuration change; onPause
        // clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when non-null, so a restored screen finds null and starts
        // no fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no key
        // is written and the restore reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is re-read each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here; it is started by the play intents sent later.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null,
                                       this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so it keeps running after onStop unbinds; BIND_IMPORTANT
            // raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // When the cache service is still bound, the cache files are switched and merged
            // again, as the connection callback does.
            if (audioCacheService != null) {
                audioCacheService.switchToFile(SHARED_CACHE_FILENAME);
                audioCacheService.mergeCacheFile(CACHE_FILENAME);
            }
        }

        // Receivers go through LocalBroadcastManager, so they only hear broadcasts sent inside
        // this app's process.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not busy, so a load or expand in progress
        // is not overwritten.
        if (playlistExpandable) {
            if (!Podcast24406_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // The sync pass is cancelled before the services are unbound, while the fields it reads
        // still hold their services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter drops its cache source before the cache service is unbound, so rows do not
        // ask an unbound service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
            ((PlaylistAdapter) adapter).setCacheSource((CacheSource) null);
        }
        // The save request is made with the current cache service, before unbinding nulls that
        // field.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // View references are dropped so the next start looks them up again, and the refresh
        // progress is collapsed.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Podcast24406_activity_title);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, with "material" as its
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen with permission granted continues with the
        // storage step for the stored request; without permission the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache entries of the playlist's items in line with the files on disk and
    // with what the audio service is playing.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * This runs off the main thread and reads playlist and audioService directly; the cache
         * service is taken once at the start of the pass. onStop cancels it before unbinding.
         * It returns true when any cache entry
         * changed, so onPostExecute knows whether to redraw.
         */
        @Override
        protected Object doInBackground(Object[] arg0) {
            boolean fileEventsFound = false;
            // The cache service is read into a local once, so the whole pass uses one reference
            // even if onStop clears the field meanwhile.
            final AudioCacheService audioCacheService = Podcast24406.this.audioCacheService;
            if (null != playlist && audioCacheService != null) {
                // Readable storage decides whether files are checked at all; writable storage
                // decides whether queued items start downloading. With storage unreadable no file
                // is found, so flags are cleared and DOWNLOADED entries reset to NONE.
                boolean useExternal = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false and
                    // currentItem is AudioItem.empty(), so the status writes after the cache
                    // checks are skipped for every item.
                    AudioItem currentItem =
                            (samePlaylist)? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    int index;
                    for (index = 0; index < count; index++) {
                        // Cancellation is checked once per item, so a cancelled pass stops before
                        // its next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is no longer found loses its flag;
                                // one whose file exists is left alone.
                                if (cacheItem.flagged) {
                                    boolean fileFound = false;
                                    if (useExternal &&
                                        audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService
                                                    .getFilePath(fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound) {
                                        audioCacheService.setFileFlag(uri, false);
                                        fileEventsFound = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED entry gets the flag when its file
                                    // exists and is reset to NONE when not; either way the list
                                    // must redraw.
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileFound = false;
                                        if (useExternal &&
                                            audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String filePath =
                                                        audioCacheService.getFilePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileFound = true;
                                                }
                                            }
                                        }
                                        if (fileFound) {
                                            audioCacheService.setFileFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        fileEventsFound = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloadable files start downloading only with writable
                                // storage; streams are never downloaded.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && item.sourceType.isStream() == false) {
                                        audioCacheService.download(item.url, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        fileEventsFound = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING once prepared and PLAYING
                            // before that while playing, PAUSED while paused; this runs whether or
                            // not the item is in the cache.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isPrepared()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    fileEventsFound = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    fileEventsFound = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playing, paused or
                    // queued statuses are touched.
                    int count = playlist.size();
                    int index;
                    for (index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            String uri = item.url;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean fileFound = false;
                                    if (useExternal &&
                                        audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String filePath = audioCacheService
                                                    .getFilePath(fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound) {
                                        audioCacheService.setFileFlag(uri, false);
                                        fileEventsFound = true;
                                    }
                                } else {
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileFound = false;
                                        if (useExternal &&
                                            audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String filePath =
                                                        audioCacheService.getFilePath(fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileFound = true;
                                                }
                                            }
                                        }
                                        if (fileFound) {
                                            audioCacheService.setFileFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        fileEventsFound = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(fileEventsFound);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object arg0) {
            Boolean fileEventsFound = (Boolean)arg0;
            // The list redraws only when the pass was not cancelled and changed at least one
            // entry.
            if (isCancelled() == false && fileEventsFound && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status changes redraw the list; DELETED shows a toast only for a url in this
            // playlist, and ERROR shows a toast only for a non-empty message.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast24406.this,
                                                R.string.downloaded_file_deleted,
                                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null) {
                    // A cache file that is part of this screen being loaded starts a new sync pass
                    // and redraws the list.
                    if (filename.equals(SHARED_CACHE_FILENAME) ||
                        filename.equals(CACHE_FILENAME)) {
                        cacheSyncTask = new CacheSyncTask();
                        if (null != cacheSyncTask) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24406.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another screen's
            // playback never moves this screen's seek bar or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and label follow the broadcast position; the label is looked up on
                // first use as in progressUpdater.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title text.
                String description = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                if (description != null) {
                    showTrackTitle(description);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist compares the service with the old playlist before it is replaced; a
                // service with no playlist still counts as same, a missing service does not.
                boolean samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist other = audioService.getPlaylist();
                    if (other != null && samePlaylist && !other.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // The play order is read before the field is replaced, so the new playlist keeps
                // the old shuffle mode, while repeat is always reset to OFF.
                Playlist.ShuffleMode currentPlaybackOrder = getPlaybackOrder();
                Playlist readPlaylist = Podcast24406_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaybackOrder;
                    // After syncing and redrawing, the loaded playlist is saved again and handed
                    // to the service when it was playing the old one.
                    syncServiceWithPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources by expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist other = audioService.getPlaylist();
                    if (other != null && samePlaylist && !other.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaybackOrder = getPlaybackOrder();
                Playlist readPlaylist = Podcast24406_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaybackOrder;
                    // Same steps as a load, without the extra save, since the expand request
                    // already asked the manager to save; the refresh progress is hidden
                    // afterwards.
                    syncServiceWithPlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev625086.app648218.Podcast24406.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING hides the refresh progress.
                    status = PlaylistStatus.valueOf(value);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24406TrackInfoResultCallback, Podcast24406ShowTrackInfoRunnable) then fill every
     * field of the dialog, and onSaveInstanceState saves no fetch that has finished.
     */
    void clearLastItemId() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it. The screen shows no
     * playing graphics, so there is no timer of theirs to cancel.
     */
    void cancelPlayingGraphicsTimer() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(SHOW_TRACK_INFO) runs onPrepareDialog,
     * which fills the dialog's views from the fields.
     */
    void updateTrackInfo() {
    }

}
