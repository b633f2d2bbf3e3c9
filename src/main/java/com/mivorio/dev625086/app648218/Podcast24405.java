/*
 * Runs a podcast episode list: a RecyclerView shows a Playlist, a bound AudioService plays it, and
 * a bound AudioCacheService downloads, streams and keeps saved positions for each episode URL. The
 * playlist is built from resource arrays or obtained from Podcast24405_PlaylistManager. That
 * manager is sent load, expand or save intents, answers with local broadcasts, and passes the
 * playlist object through its static current-playlist slot. While the service plays this playlist,
 * the screen and the service can hold one Playlist instance, so mode changes made here reach
 * playback. onStart binds both services and registers four receivers, and onStop saves, unbinds
 * and unregisters.
 */
package com.mivorio.dev625086.app648218;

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

import com.mivorio.dev625086.app648218.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

public class Podcast24405 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it holds for every instance of the screen; when false, onCreateItemContextMenu
     * leaves out the download and download-and-play items but still offers cancel, stream and the
     * player controls.
     */
    private static boolean showDownloadOptions = true;
    private static ParentChecker parentPolicy = new ParentChecker();
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; runtime
     * permission requests use the ringtone type (1 to 3) as their code instead, and those are
     * handled in onRequestPermissionsResult.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * File name sent with every playlist manager request made here (LOAD, SAVE, EXPAND and the
     * load intent nested in play intents), so all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24405_playlist.json";
    /**
     * Name given to each playlist built here, both the one built from resources and the template
     * handed over for expansion.
     */
    private static final String PLAYLIST_NAME = "Podcast24405/podcast_playlist_15";
    private static final String ITEM_CLASS = "com.mivorio.dev625086.app648218.Podcast24405_Episode";
    /**
     * Maximum age in milliseconds sent with LOAD requests (86,400,000 ms is 24 hours); onCreate
     * sends 0 instead when the track info dialog was open or its fetch was under way.
     */
    private static final int OLD_AUDIO_THRESHOLD = 86400000;
    /**
     * The first three keys are written to the activity's own preferences by savePlaybackState; the
     * rest are saved-instance bundle keys used by onSaveInstanceState and onCreate.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7HTML = "LastBad7Html";
    private static final String TITLE_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOW_REFRESH_ITEM = "NeedRefreshAction";
    private static final String START_REFRESH = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSource cacheData;
    /**
     * True when Playlist.hasResources finds the track type and file arrays; it sends onCreate down
     * the manager LOAD path instead of a direct build, and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * Replaced whole by PlaylistManagerReceiver, and by the service's own instance in
     * onServiceConnected when both describe the same playlist.
     */
    Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioBound is true from onServiceConnected until onStop or a disconnect; audioBindStarted
     * marks a bind already requested, so onStart does not issue a second bindService while the
     * first is pending.
     */
    private boolean audioBound = false;
    private boolean audioBindStarted = false;
    private AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service: started marks the start-and-bind request from onStart,
     * bound marks a live connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Feature switches; each of the first four gates both its context-menu item and the handler in
     * onContextItemSelected, and shareMenuVisible keeps or removes the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTitleText, saved under TITLE_TEXT so a player error shown in the title
     * survives recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * refreshInProgress is true when a refresh animation was asked for before the toolbar refresh
     * item existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether that
     * item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is meant to be on screen; set by showTrackInfo, cleared by
     * the dialog's OK and cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for each section of the track info dialog; a null or empty value hides that section in
     * onPrepareDialog. All are saved in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared with a live stream's URL by isNewErrorHtml; when the two match, dialog 3 opens the
     * info dialog with empty stream info and starts no fetch.
     */
    volatile String lastErrorHtml;
    /**
     * The track whose info is being fetched and the task fetching it, both set while dialog 3
     * waits and cleared when the result is shown or the wait is cancelled. pendingTrack goes into
     * the bundle so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Latest reconciliation task started by cacheSyncTaskStart; this is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One toast object reused by the shuffle and repeat controls, so each tap sets new text on the
     * same toast.
     */
    private Toast toast = null;
    private int currentSeekMs = -536870913;
    private int pendingSeekMs = -536870913;
    /**
     * Views looked up lazily with findViewById; playTrack and onStop null some of them so the next
     * use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * Visibility the next blink tick applies to the current time text; flipped after each tick.
     */
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It plays once, in
     * whichever of onServiceConnected and refreshList first finds both a playlist and the service,
     * and is reset to -1 there.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private int rotation = -1;
    int fallbackIconRes = -1;
    /**
     * The ringtone request in flight, as a type (1 ringtone, 2 notification, 3 alarm) and a row
     * index, kept across the rationale dialog, the settings screen and the permission callback; -1
     * when none is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a serviceReference from which the service object itself is taken,
            // so its methods are called directly.
            Podcast24405.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast24405.this.audioBound = true;
            // Nothing is synced while no playlist exists yet; in that case refreshList does the
            // auto-play once the playlist arrives.
            if (Podcast24405.this.playlist != null && Podcast24405.this.audioService != null) {
                Playlist servicePlaylist = Podcast24405.this.audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces ours, so the list
                // and the player share one object with its current index and state; a non-matching
                // one is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast24405.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast24405.this.playlist = servicePlaylist;
                        Podcast24405.this.audioService.playerType = 2;
                        Podcast24405.this.audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast24405.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes ours.
                    Podcast24405.this.audioService.setPlaylist(Podcast24405.this.playlist);
                    Podcast24405.this.audioService.playerType = 2;
                    Podcast24405.this.audioService.setCacheEnabled(true);
                }

                // Cache status rows depend on the player state that is now known, so the
                // reconciliation runs again.
                Podcast24405.this.cacheSyncTaskStart();
                // Auto-play from the launch intent; the -1 and false resets make it happen once.
                if (Podcast24405.this.autoPlayTrack >= 0) {
                    Podcast24405.this.playTrack(Podcast24405.this.autoPlayTrack);
                    Podcast24405.this.autoPlayTrack = -1;
                    Podcast24405.this.pendingAutoPlay = false;
                } else if (Podcast24405.this.pendingAutoPlay) {
                    Podcast24405.this.playTrack(0);
                    Podcast24405.this.pendingAutoPlay = false;
                }

            }

            // goto_current_track's visibility in onPrepareOptionsMenu depends on the service, so
            // the menu is rebuilt now that it is bound.
            Podcast24405.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            Podcast24405.this.audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast24405.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast24405.this.cacheServiceBound = true;
            // Both cache file names used here are the ones AudioCacheServiceReceiver accepts in a
            // LOADED broadcast, which reruns the reconciliation and redraws the list; onStart
            // repeats these two calls when the service is still bound.
            Podcast24405.this.audioCacheService.switchToFile("audio_cache.dat");
            Podcast24405.this.audioCacheService.mergeCacheFile("Podcast24405_cache.dat");
            // Caching is switched on in the player only when it plays this playlist.
            if (Podcast24405.this.audioService != null && Podcast24405.this.playlist != null
                    && Podcast24405.this.playlist.isSamePlaylist(Podcast24405.this.audioService.getPlaylist())) {
                Podcast24405.this.audioService.setCacheEnabled(true);
            }

            // The adapter reads per-row cache status from the service as its CacheSource;
            // refreshList passes the same source when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24405.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast24405.this.audioCacheService);
            }

            Podcast24405.this.cacheSyncTaskStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the lost cache so its rows stop reading it.
            Podcast24405.this.cacheServiceBound = false;
            Podcast24405.this.cacheData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24405.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }

        }
    };
    /**
     * Each tick flips the current time text between visible and invisible; while the view has not
     * been found, a tick does nothing and blinkVisible keeps its value.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Podcast24405.this.currentTimeView != null) {
                if (Podcast24405.this.blinkVisible) {
                    Podcast24405.this.currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    Podcast24405.this.currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                Podcast24405.this.blinkVisible = !Podcast24405.this.blinkVisible;
            }

        }
    });
    /**
     * Created while the activity is constructed on the main thread, so work posted to it, such as
     * showTrackInfo's dialog updates, runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and the time text, then posts itself one
     * second later through the bar for as long as the service reports playing; a stopped or paused
     * player ends the loop. A position of -1 is written to the bar as is and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast24405.this.audioService != null && Podcast24405.this.progressBar != null) {
                int position = Podcast24405.this.audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    Podcast24405.this.progressBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                    if (Podcast24405.this.currentTimeView == null) {
                        Podcast24405.this.currentTimeView = (TextView) Podcast24405.this.findViewById(R.id.time_current);
                    }

                    if (Podcast24405.this.currentTimeView != null) {
                        Podcast24405.this.currentTimeView.setText(timeText);
                    }
                } else {
                    Podcast24405.this.progressBar.setProgress(position);
                    if (Podcast24405.this.currentTimeView == null) {
                        Podcast24405.this.currentTimeView = (TextView) Podcast24405.this.findViewById(R.id.time_current);
                    }

                    if (Podcast24405.this.currentTimeView != null) {
                        Podcast24405.this.currentTimeView.setText("0:00");
                    }
                }

                if (Podcast24405.this.audioService.isPlaying()) {
                    Podcast24405.this.progressBar.postDelayed(Podcast24405.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * With no flag but FLAG_IMMUTABLE (which Android 12 and later demand), an existing
     * PendingIntent with the same request code and an equal intent (extras are not compared)
     * would be reused. A fresh code from RequestCodes.next() keeps
     * each track's intent apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position,
                                                String itemTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, position, itemTitle);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Builds the PLAY command for AudioService: row index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix, the title when non-empty, and a
     * PendingIntent wrapping the manager's load intent for PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String itemTitle) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24405_PlaylistManager.getActionPrefix());

        if (itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", itemTitle);
        }
        Intent loadIntent = Podcast24405_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested load PendingIntent gets its own fresh request code, so each play intent
        // carries a separate one rather than one the system already holds.
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, loadRequestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds share text for one item inside the listening_to string: the title, then whichever of
     * artist, album and published date exist in parentheses, joined by a comma and space, then the
     * URL. Example: title T, artist X, no album, URL u gives "T (X) u"; adding album Y gives "T
     * (X, Y) u". With no title only the URL is used, and a null item fills the string with empty
     * text.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.publishedDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(year)
                                    .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasAlbum) {
                            text = text + album;
                            if (hasYear) {
                                text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(year)
                                        .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else if (hasYear) {
                            text = text + DateUtils.formatDateTime(this, DateParser.parse(year)
                                    .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }

                    text = text + ")";
                }

                // A title is non-empty on this path, so a space separates the text from the URL.
                if (text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.url;
            } else {
                // Without a title, only the URL is used; a null or empty URL leaves the text
                // empty.
                text = "";
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the ringtone chain, reached once write-settings access is known. The type
     * and row are stored first so the permission callback, which receives the type as its request
     * code, can find the row; on the direct path types 1, 2 and 3 map to RingtoneManager types 1,
     * 2 and 4.
     */
    private void requestStoragePermissionAndSetRingtone(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing. From Android 10 the sound goes into the media store without it (and it is no
        // longer granted).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, the dialog comes first: OK requests the
            // permission with the type as code, and Cancel, back or an outside tap drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24405.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Podcast24405.this.pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast24405.this.pendingPermissionType = -1;
                                Podcast24405.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast24405.this.pendingPermissionType = -1;
                        Podcast24405.this.pendingPermissionTrack = -1;
                    }
                };
                this.showPermissionRationale(message, clickListener, cancelListener);
            } else {
                // The request code is the type (1, 2 or 3), which onRequestPermissionsResult maps
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission present or not needed, so the ringtone is set at once. Example: type 3
            // for row 5 calls setRingtone(5, 4), the alarm type.
            switch (type) {
                case 1:
                    this.setRingtone(position, 1);
                    break;
                case 2:
                    this.setRingtone(position, 2);
                    break;
                case 3:
                    this.setRingtone(position, 4);
                    break;
                default:
                    break;
            }

            // The request is done, so the pending fields are cleared; a type outside 1 to 3
            // reaches this clear without setting anything.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and not-loaded leads
     * to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.action.LOAD", null,
                this, Podcast24405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Writes the list's scroll row, the playlist's playback state name and its current index into
     * the activity's own preferences. Of these, only LIST_INDEX is read back here, by
     * restoreListScroll after each refreshList; the state is saved on every pause and before a
     * refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first completely visible row, or 0 when no row is completely visible.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh continues.
                    editor.commit();
                }

            }
        }
    }

    /**
     * Finishes a track info fetch: clears the pending fields, then on the main thread removes
     * progress dialog 3, fills the trackInfo fields and shows dialog 2, whose onPrepareDialog
     * copies them into its views. Callers on other threads can use it because the UI work goes
     * through handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTrackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24405.this.removeDialog(3);
                    String title;
                    String shoutcast;
                    // Real stream info adds the stream's now-playing line under the title, two
                    // line breaks apart, and a status block with online or offline, current and
                    // unique listeners, peak listeners, maximum listeners and bitrate, one per
                    // line. Example: online with 12 current and 9 unique listeners gives the
                    // online line, then the current-listeners line with 12 and 9, and so on.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getNowPlaying()
                                .length() > 0) {
                            title = item.title;
                            title = title + lineBreak + lineBreak + info.getNowPlaying();
                        } else {
                            title = item.title;
                        }

                        shoutcast = "" + Podcast24405.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineBreak + Podcast24405.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        shoutcast = shoutcast + lineBreak + Podcast24405.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        shoutcast = shoutcast + lineBreak + Podcast24405.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        shoutcast = shoutcast + lineBreak + Podcast24405.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        // Without stream info, as with StreamInfo.empty(), only the title and the
                        // item's description are shown.
                        shoutcast = "";
                        title = item.title;
                    }

                    Podcast24405.this.trackInfoTitle = title;
                    Podcast24405.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    Podcast24405.this.trackInfoArtist = "";
                    Podcast24405.this.trackInfoAlbum = "";
                    Podcast24405.this.trackInfoYear = "";
                    Podcast24405.this.trackInfoDescription = item.description;
                    // Each new result opens at the top of the dialog.
                    Podcast24405.this.trackInfoScrollY = 0;
                    Podcast24405.this.showingTrackInfo = true;
                    Podcast24405.this.showDialog(2);
                    Podcast24405.this.isNewErrorHtml(item.url);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * the preferences file named after SoundBoardActivity, and shows message in the reused toast
     * when it is non-empty. Options-menu choices pass null and change the mode without a toast;
     * the repeat indicator passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message == null || message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }

        }
    }

    /**
     * Write-settings step of the ringtone chain, used when the app cannot write system settings:
     * the dialog explains why, and OK opens the system manage-write-settings screen for this
     * package with RC_WRITE_SETTINGS_PERMISSION. onActivityResult then checks access again and, if
     * granted, continues with the storage step for the remembered type and row.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        Podcast24405.this.startActivityForResult(settingsIntent, RC_WRITE_SETTINGS_PERMISSION);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast24405.this.pendingPermissionType = -1;
                        Podcast24405.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast24405.this.pendingPermissionType = -1;
                Podcast24405.this.pendingPermissionTrack = -1;
            }
        };
        this.showPermissionRationale(message, clickListener, cancelListener);
    }

    /**
     * Builds an empty playlist template (name, manual source, current shuffle mode, repeat off,
     * episode item class) and sends EXPAND with the four resource array ids, asking the manager to
     * save afterwards. The result comes back as PLAYLIST_EXPANDED, or ERROR with status
     * ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24405_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = ITEM_CLASS;
        // The template is placed in the manager's static slot before startService;
        // PlaylistManagerReceiver reads the same slot when the expanded result arrives.
        Podcast24405_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24405_track_files);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24405_track_titles);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24405_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24405_track_types);

        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as click and context-menu listener, then restores the saved scroll row. With both a
     * playlist and the service present, a pending auto-play starts if the service is stopped, or
     * paused on another playlist. Example: autoPlayTrack 2 with the service paused on this same
     * playlist plays nothing, yet autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService
                        , R.layout.podcast_list_row_podcast24405);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    // A null cache service leaves the adapter's previous cache source in place.
                    if (this.audioCacheService != null) {
                        adapter.setCacheSource(this.audioCacheService);
                    }
                }
            }
            this.restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // By operator precedence this reads isStopped() || (isPaused() &&
                    // !samePlaylist).
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // With no auto-play pending there is nothing more to do.
                    if (!this.pendingAutoPlay) {
                        return;
                    }
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Current shuffle mode: the playlist's own mode, else the service's play order, else
     * SEQUENTIAL. Callers that replace the playlist read it first, so the new playlist keeps the
     * mode in use.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getPlayOrder();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shows message in the track_title view and keeps it in statusText for the bundle; the view is
     * looked up again after playTrack or onStop clear the reference.
     */
    private void setTitleText(String message) {
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }

    }

    /**
     * True when the bound service's playlist is this one by isSamePlaylist; prev, next and
     * AudioServiceReceiver use it to choose between commanding the service and acting on the local
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastErrorHtml. Example: with lastErrorHtml null,
     * any non-null URL is new, while a null URL never is.
     */
    private boolean isNewErrorHtml(String html) {
        boolean newHtml = html != null && !html.equals(this.lastErrorHtml);
        return newHtml;
    }

    /**
     * Both buttons go to clickListener, which tells them apart by its which argument;
     * cancelListener covers back and outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }


    /**
     * Before API 23 there is no separate write-settings grant, so access counts as present.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // Hands the given playlist to the audio service, keeping the service's current track and playback state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; a service holding no playlist simply
        // takes the new one below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds this very object, no index needs mapping; otherwise
                // a service playing a different playlist is left alone.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise that current item is looked up in the new list,
                    // first as an item and then by URL. Example: service index -1 while playing
                    // URL u, found at position 5 in the new list, gives index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the item is no longer
                    // there, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows show what the
                // player is doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Plays one row: moves the playlist's current index, hands the playlist to the service, sends
     * a PLAY command for the row, and binds the service if no connection is live. The item comes
     * from the adapter; with no adapter, no item at that row or no service, only the current index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                // A non-negative value from getSavedPosition for this url is sent as the SEEK_TO start
                // position. A negative value sends no SEEK_TO.
                int fileSize = this.audioCacheService.getSavedPosition(audioItem.url);
                if (fileSize >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", fileSize);
                }
            }

            this.startService(intent);
            // Makes setTitleText look the view up again.
            this.trackTitleView = null;
            // The same intent both starts the service and, only when no connection is live, binds
            // it.
            if (!this.audioBound) {
                this.audioBindStarted = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Final step of the ringtone chain: checks external storage, the playlist, the row and its
     * item, then hands the item, the playlist's asset folder and the RingtoneManager type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream gives no file to set.
                    if (item.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG)
                                .show();
                    } else if (!this.isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetDir);
                        ringtoneIntent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Label for the toast messages; only types 1, 2 and 4 are valid, which are the values the
     * callers pass, and any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED; storage mounted read-only reports
     * another state and does not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isNotGsmPhone() {
        boolean isNotGsm = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isNotGsm = true;
        }
        return isNotGsm;
    }

    /**
     * Expands the refresh item's action view; refreshInProgress stays true only when the item does
     * not exist yet, so onCreateOptionsMenu can start the animation once the menu is built.
     * Example: onCreate during a running expansion calls this before any menu exists, leaving the
     * flag true.
     */
    private void startRefreshAnimation() {
        this.refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the deferred flag, so a later menu
     * build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Stores the current playlist through the manager: it goes into the static slot first, then
     * SAVE names PLAYLIST_FILENAME; the PLAYLIST_SAVED reply causes no update in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.action.SAVE", null,
                this, Podcast24405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24405_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a fresh reconciliation pass; it is called on each service connection and on a
     * matching cache LOADED broadcast. AsyncTask.execute queues on the serial executor, so passes
     * run one after another, and the field keeps only the latest for onStop to cancel.
     */
    private void cacheSyncTaskStart() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    private static String getEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write-settings screen: with access now granted and a request pending, the
     * chain moves on to the storage step; without access the pending request is dropped. Every
     * result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_WRITE_SETTINGS_PERMISSION) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermissionAndSetRingtone(this.pendingPermissionType,
                            this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators. Play, pause and stop send commands to the
     * service when it is bound. Prev and next command the service only while it plays this
     * playlist; otherwise they move the local current index and redraw the list, or show a toast
     * when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service first, so playback starts at this
                    // list's current index (0 without a playlist) even if the service was on
                    // another playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24405");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL. Only
                // the playlist object is changed; without a playlist the toast still shows but
                // nothing is stored.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
                // The playlist is the service's too while it plays this playlist.
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(message);
                this.toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step;
                // without a playlist the current mode counts as OFF.
                Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Opens the episode screen for a row, handing the playlist over through the manager's static
     * slot and the row as TRACK_INDEX; negative rows are ignored.
     */
    @Override
    public void onEpisodeClick(int item) {
        if (item < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24405_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", item);
        Podcast24405_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu; each item's group id names the action read back in
     * onContextItemSelected, and its item id is the row. Cache-related actions appear only while
     * the cache service is bound, split between remote downloadable tracks not yet cached and all
     * other tracks. Ringtone, notification, alarm, share and info follow in both cases.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // Remote, downloadable and not cached: items follow the cache status. Example:
                // status NONE gives download-and-play, download and stream; STREAMING gives
                // download only; DOWNLOADING gives cancel only; QUEUED gives stream only.
                if (track != null && track.isDownloadable() && !track.isLocalFile() && !this.audioCacheService.hasCachedFile(track.url)) {
                    if (showDownloadOptions) {
                        CacheStatus status;
                        boolean canDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(track.url)) != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(track.url) != CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = this.audioCacheService != null
                            && this.audioCacheService.getStatus(track.url) == CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheStatus streamStatus;
                    boolean canStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(track.url)) != CacheStatus.STREAMING
                            && streamStatus != CacheStatus.DOWNLOADING && streamStatus != CacheStatus.DOWNLOADED
                            && streamStatus != CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the row to be the service's active track while playing; stop
                    // needs playing or paused and adds rewind when the player is past 0 ms. For
                    // other rows rewind appears when the cache holds a saved position above 0.
                    boolean samePlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean currentTrack = samePlaylist && this.playlist.isActiveIndex(index);
                    if (currentTrack && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (currentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getSavedPosition(track.url) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, cached or non-downloadable tracks read the state from the playlist's
                    // own playbackState. Play is offered unless this row is the one playing, pause
                    // while Playing or Preparing, stop unless Stopped, and delete only for a file
                    // in the cache.
                    boolean isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(index);
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getSavedPosition(track.url) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if (track != null && this.audioCacheService.hasCachedFile(track.url)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.ringtoneEnabled) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }

    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the row. An
     * item id of -1 or an unknown group goes to the superclass; each handled group returns true
     * even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            Intent intent;
            boolean trackPlayEvent = false;
            switch (id) {
                // Ringtone, notification and alarm (groups 1, 2 and 3) start the permission chain:
                // the write-settings dialog when that access is missing, else straight to the
                // storage step.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermissionAndSetRingtone(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermissionAndSetRingtone(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStoragePermissionAndSetRingtone(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share sends the describeNowPlaying text as plain text; a missing playlist or
                // item shows a toast and sends nothing.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        String message;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if (track != null) {
                                message = this.describeNowPlaying(track);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.fallbackIconRes)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info remembers the track and shows progress dialog 3, whose
                // onPrepareDialog starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play, for downloadable non-live tracks: a PLAY PendingIntent for
                // this row goes with the download request, to the bound cache service directly or
                // in a DOWNLOAD intent with AUTOPLAY true when it is not bound.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.isLiveStream()) {
                            // A new request code per request keeps this PendingIntent from being
                            // matched to one built for another row.
                            int requestCode = RequestCodes.next();

                            PendingIntent pendingIntent =
                                    buildPlayPendingIntent(this, this.playlist, position, track.title, requestCode);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(track.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                trackPlayEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Download only: the same two routes without autoplay and without a play intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.url, false);
                            } else {
                                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Stream and play both play the row and count as a play event.
                case 14:
                case 15:
                    this.playTrack(position);
                    trackPlayEvent = true;
                    break;
                // Pause and stop act only when this row is the service's active track in this
                // playlist; otherwise the selection does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Rewind: on the active track the player seeks to 0 and the saved position is set
                // to 0; on any other row only the saved position is reset, and only while the
                // cache service is bound. Example: row 4, not playing, cache bound: setProgress
                // with row 4's URL and 0, then a list redraw.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean notifyChanged = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            }

                            notifyChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                            notifyChanged = true;
                        }

                        if (notifyChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.url);
                            } else {
                                intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", track.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups 11, 14 and 15 set trackPlayEvent, so they report a Play event to Analytics.
            if (trackPlayEvent) {
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24405");
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores the dialog and refresh state saved by onSaveInstanceState, and
     * reads the AutoPlayTrack extra. A playlist then comes from a manager LOAD when the resource
     * playlist is expandable, from a direct build of the resource arrays otherwise, or, while the
     * manager is already loading or expanding, from its later broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast24405_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (fallbackIconRes == -1) {
            fallbackIconRes = AppUtils.getAppThemeId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastErrorHtml = savedInstanceState.getString(LAST_BAD7HTML);
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending track means an info fetch was under way when the previous instance
            // went away.
            gettingTrackInfo = pendingTrack != null;
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(TITLE_TEXT);
            if (statusText != null) {
                this.setTitleText(statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean(START_REFRESH);
            this.needRefreshAction = savedInstanceState.getBoolean(SHOW_REFRESH_ITEM);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so nothing plays automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        if (!Podcast24405_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist
                    .hasResources(this, R.array.Podcast24405_track_types, R.array.Podcast24405_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: recreated with the track info dialog open gives a maximum age of 0; a
                // plain start gives OLD_AUDIO_THRESHOLD.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : OLD_AUDIO_THRESHOLD;
                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // Not expandable: the playlist is built directly from the four resource arrays and
                // shown at once; the service link follows in onServiceConnected.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Podcast24405_track_files,
                        R.array.Podcast24405_track_titles,
                        R.array.Podcast24405_track_descriptions,
                        R.array.Podcast24405_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = ITEM_CLASS;
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // The manager is busy; a fresh start still works out whether the refresh item is
            // needed, while a recreation took these flags from the bundle.
            if (savedInstanceState == null) {
                // fresh start
                this.playlistExpandable = Playlist.hasResources(this, R.array.Podcast24405_track_types,
                        R.array.Podcast24405_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation for an expansion already running is deferred until the menu exists.
            if (Podcast24405_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress dialog shown while
     * info is fetched. The framework creates each once and calls onPrepareDialog before every
     * show, so the content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                Podcast24405.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface di) {
                                Podcast24405.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes dialog 3, so the next
                // showDialog(3) creates a fresh one; with no task running the cancel changes no
                // fields.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Podcast24405.this.pendingTrackInfoTask != null) {
                            Podcast24405.this.pendingTrackInfoTask.cancel(true);
                            Podcast24405.this.pendingTrackInfoTask = null;
                            Podcast24405.this.pendingTrack = null;
                            Podcast24405.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list menu, keeps or removes share and refresh by their flags, and remembers the
     * refresh item so the animation can expand it; a refresh requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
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
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch that is still running and drops the track and service references.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTrackInfoTask != null) {
            this.pendingTrackInfoTask.cancel(true);
            this.pendingTrackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; each branch that acts sets success, otherwise the superclass gets
     * the item. The repeat and shuffle choices need a playlist to act.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            success = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                success = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                success = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                success = true;
            }
        } else if (itemId == R.id.share) {
            // Share text is the service's now-playing text plus its current item URL while the
            // service is active, unless that text is empty or the no_track string; otherwise the
            // playlist's current item through describeNowPlaying; and as a last choice
            // listening_to with the app name.
            String nowPlaying = "";
            if (this.audioService != null && this.audioService.isActive()) {
                String nowPlayingText = this.audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + currentItem.url;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlaying = this.describeNowPlaying(this.playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.fallbackIconRes)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
            this.startActivity(shareIntent);
            success = true;
        } else if (itemId == R.id.goto_current_track) {
            // Opens the episode screen on the track the service plays from this playlist; any
            // other case shows no_current_track. onPrepareOptionsMenu hides the item under the
            // same test.
            int currentTrack = -1;
            boolean isCurrentPlaylist = false;
            if (this.playlist != null && this.audioService != null) {
                isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                currentTrack = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != -1) {
                    intent = new Intent(this, Podcast24405_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast24405_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                }
            }

            if (!isCurrentPlaylist || currentTrack == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
            }
            success = true;
        } else if (itemId == R.id.refresh) {
            // The scroll row is saved first so refreshList, run when the expanded playlist
            // arrives, returns to it.
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24405");
            success = true;
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            success = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle choices set only the playlist's mode, and only when a playlist exists.
            Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                this.playlist.shuffleMode = shuffleModeOff;
                success = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
            if (this.playlist != null) {
                this.playlist.shuffleMode = shuffleModeOn;
                success = true;
            }
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filling happens only while a result is meant to be shown and the view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each section (heading, separator line, text) shows only for non-empty text and
                // is set to GONE otherwise, so a missing section takes no space.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied through a post, so scrollTo runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast24405.this.trackInfoScrollY);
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                        return;
                    }
                }
                break;
            case 3:
                // Dialog 3 starts a fetch each time it is shown, chosen by the kind of track; a
                // null pending track goes to the error path.
                final AudioItem track = this.pendingTrack;
                if (track == null) {
                    // With no track to fetch, removal of the progress dialog, with the failure
                    // toast, is posted so it runs after this prepare call returns.
                    if (this.handler != null) {
                        this.handler.post(new Podcast24405TrackInfoErrorRunnable(this));
                    }

                } else if (track.isLiveStream()) {
                    // Live stream: when its URL equals lastErrorHtml, the dialog opens with empty
                    // stream info without a fetch; otherwise RemoteTrackInfoTask fetches info for
                    // the URL and Podcast24405TrackDownloadListener receives the result.
                    if (!this.isNewErrorHtml(track.url)) {
                        this.showTrackInfo(track, StreamInfo.empty());
                    } else {
                        this.pendingTrack = track;
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Podcast24405TrackDownloadListener(this, track));
                        this.pendingTrackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.url});
                    }
                } else {
                    // Files: a local asset is read through an AssetFileDescriptor by
                    // AssetMetadataTask, anything else by RemoteMetadataTask from its URL; both
                    // report to Podcast24405TrackInfoLoadCallback.
                    this.pendingTrack = track;
                    TrackInfoCallback trackListener = new Podcast24405TrackInfoLoadCallback(this, track);
                    if (track.isLocalAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
                        this.pendingTrackInfoTask = assetTask;

                        try {
                            String assetName = track.url;
                            String audioFolder = this.playlist != null ? this.playlist.assetDir : null;
                            // Assets sit under the playlist's asset folder when it has one.
                            // Example: folder audio and URL ep.mp3 open audio/ep.mp3.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + '/' + assetName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTrackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Podcast24405ShowTrackInfoRunnable(this, track));
                            }

                        }
                    } else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(trackListener);
                        this.pendingTrackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.url});
                    }

                }
                break;
            default:
                break;
        }

    }

    /**
     * goto_current_track is visible only while the service plays this playlist and it has a
     * current index; onServiceConnected and the manager receiver invalidate the menu so this test
     * runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean enabled = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrack.setVisible(enabled);

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage request made with the ringtone type as code: on a grant, setRingtone
     * runs for the remembered row with the RingtoneManager type, where 3 maps to 4, the alarm
     * type. A denial or an empty result, as when the request is interrupted, sets nothing. The
     * pending fields are cleared after every code, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Returning from stopped, an expandable playlist is refreshed by the status the manager
     * recorded: EXPANDED expands again and SAVED reloads with the age limit, while any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24405_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(OLD_AUDIO_THRESHOLD);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch, lastErrorHtml, the dialog texts and scroll
     * row, the refresh flags, expandability and the status text. The scroll offset is read from
     * the live dialog only while it is showing; otherwise none is saved and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.pendingTrack);
        }

        bundle.putString(LAST_BAD7HTML, this.lastErrorHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(START_REFRESH, this.refreshInProgress);
        bundle.putBoolean(SHOW_REFRESH_ITEM, this.needRefreshAction);
        bundle.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);
        bundle.putString(TITLE_TEXT, this.statusText);
    }

    /**
     * Binds AudioService with a START intent unless bound or already binding, starts and binds
     * AudioCacheService or, when it is still bound, applies its cache files again, and registers
     * the four local receivers; onStop releases them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioBound && !this.audioBindStarted) {
            this.audioBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", (Uri) null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            // BIND_IMPORTANT asks for the cache service to be given this foreground client's
            // importance while bound.
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.switchToFile("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast24405_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // app; the null checks keep a second onStart from registering one twice.
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

    }

    /**
     * Releases what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the reconciliation, unbinds the player, detaches the adapter
     * from the cache, asks for the cache to be saved, unbinds the cache, unregisters the receivers
     * and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast24405_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            boolean mayInterruptIfRunning = true;
            this.cacheSyncTask.cancel(mayInterruptIfRunning);
            this.cacheSyncTask = null;
        }

        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindStarted = false;
        }

        // The adapter stops reading the cache before the service reference is nulled below.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // The save request runs before the unbind, while audioCacheService still holds the
        // service.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A color of -1 keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int mutedColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast24405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Background pass that brings each playlist track's cache entry in line with the file on disk
     * and with the player, then redraws the list if anything changed. It reads the activity's
     * fields from the worker thread and stops looping once cancelled.
     */
    class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        CacheSyncTask() {
        }

        // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean needsRefresh = false;
            final AudioCacheService cacheService = Podcast24405.this.audioCacheService;
            if (Podcast24405.this.playlist != null && cacheService != null) {

                // Without readable external storage, files count as absent, so flagged entries
                // lose their flag and DOWNLOADED entries fall back to NONE; queued downloads are
                // resumed only when storage is writable.
                boolean keepCachedMedia = StorageUtils.isExternalStorageReadable();
                boolean resumeQueuedDownloads = StorageUtils.isExternalStorageWritable();

                if (Podcast24405.this.audioService != null) {
                    boolean samePlaylist = Podcast24405.this.playlist.isSamePlaylist(Podcast24405.this.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty(), and samePlaylist being false keeps the player-state
                    // branch below off.
                    AudioItem currentTrack = samePlaylist ? Podcast24405.this.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = Podcast24405.this.playlist.size();

                    for (int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem trackItem = Podcast24405.this.playlist.getItem(i);
                        if (trackItem != null) {

                            String itemUrl = trackItem.url;
                            boolean currentTrackItem = trackItem.isSameTrack(currentTrack);

                            if (cacheService.isInCache(itemUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                                boolean fileExists;
                                // Example: a flagged entry whose file was removed gets its flag
                                // cleared; an unflagged DOWNLOADED entry is flagged when its file
                                // exists or reset to NONE when it does not, and both cases count
                                // as a change.
                                if (cacheItem.flagged) {
                                    fileExists = keepCachedMedia && Podcast24405.this.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setFileFlag(itemUrl, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    fileExists = keepCachedMedia && Podcast24405.this.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setFileFlag(itemUrl, true);
                                    } else {
                                        cacheService.setStatus(itemUrl, CacheStatus.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheStatus status = cacheItem.status;
                                // Queued downloads of downloadable, non-live tracks are started
                                // again; status here comes from the CacheItem read above.
                                if (resumeQueuedDownloads && status == CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.isLiveStream()) {
                                        cacheService.download(trackItem.url, false);
                                    }
                                } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !currentTrackItem)) {
                                    cacheService.setStatus(itemUrl, CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }


                            // The service's current track is marked from the player: playing and
                            // prepared gives STREAMING, playing but not prepared gives PLAYING,
                            // and paused gives PAUSED.
                            if (samePlaylist && currentTrackItem) {
                                if (Podcast24405.this.audioService.isPlaying()) {
                                    if (Podcast24405.this.audioService.isPrepared()) {
                                        cacheService.setStatus(itemUrl, CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(itemUrl, CacheStatus.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (Podcast24405.this.audioService.isPaused()) {
                                    cacheService.setStatus(itemUrl, CacheStatus.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound, so only the file checks run.
                    int numTracks = Podcast24405.this.playlist.size();

                    for (int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem trackItem = Podcast24405.this.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUrl = trackItem.url;
                            if (cacheService.isInCache(itemUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                                boolean fileExists;
                                if (cacheItem.flagged) {
                                    fileExists = keepCachedMedia && Podcast24405.this.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setFileFlag(itemUrl, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    fileExists = keepCachedMedia && Podcast24405.this.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setFileFlag(itemUrl, true);
                                    } else {
                                        cacheService.setStatus(itemUrl, CacheStatus.NONE);
                                    }

                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only after a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            if (!this.isCancelled() && playlistChanged && Podcast24405.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24405.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * True when the cache service is bound and the name, resolved by its getFilePath, is an
     * existing file; a null or empty name counts as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService service = this.audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Turns the manager's broadcasts into screen updates. LOADED and EXPANDED adopt the playlist
     * in the manager's static slot with repeat OFF and the previous shuffle mode, sync it with the
     * service and redraw, and LOADED also saves it. NOT_LOADED falls back to expanding from
     * resources, SAVED causes no update, and ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist configuredPlaylist;
            if ("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Parsed as no service ? false : (service playlist null || service playlist
                // isSamePlaylist the current one). It is worked out before the swap, so it
                // compares with the old playlist; when true, the new one goes to the service after
                // syncWithServicePlaylist.
                samePlaylist = Podcast24405.this.audioService == null ? false : Podcast24405.this.audioService
                        .getPlaylist() == null || Podcast24405.this.audioService.getPlaylist()
                        .isSamePlaylist(Podcast24405.this.playlist);
                repeatMode = Playlist.RepeatMode.OFF;

                // Read before the swap, so the new playlist keeps the shuffle mode in use.
                shuffleMode = Podcast24405.this.getShuffleMode();
                configuredPlaylist = Podcast24405_PlaylistManager.getCurrentPlaylist();
                if (configuredPlaylist != null) {
                    Podcast24405.this.playlist = configuredPlaylist;
                    Podcast24405.this.playlist.repeatMode = repeatMode;
                    Podcast24405.this.playlist.shuffleMode = shuffleMode;
                    Podcast24405.this.syncWithServicePlaylist(Podcast24405.this.playlist);
                    Podcast24405.this.refreshList();
                    Podcast24405.this.savePlaylist();
                    if (samePlaylist) {
                        Podcast24405.this.audioService.setPlaylist(Podcast24405.this.playlist);
                        Podcast24405.this.audioService.playerType = 2;
                    }

                    Podcast24405.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast24405.this.expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = Podcast24405.this.audioService == null ? false : Podcast24405.this.audioService
                        .getPlaylist() == null || Podcast24405.this.audioService.getPlaylist()
                        .isSamePlaylist(Podcast24405.this.playlist);
                repeatMode = Playlist.RepeatMode.OFF;

                shuffleMode = Podcast24405.this.getShuffleMode();
                configuredPlaylist = Podcast24405_PlaylistManager.getCurrentPlaylist();
                if (configuredPlaylist != null) {
                    Podcast24405.this.playlist = configuredPlaylist;
                    Podcast24405.this.playlist.repeatMode = repeatMode;
                    Podcast24405.this.playlist.shuffleMode = shuffleMode;
                    Podcast24405.this.syncWithServicePlaylist(Podcast24405.this.playlist);
                    Podcast24405.this.refreshList();
                    if (samePlaylist) {
                        Podcast24405.this.audioService.setPlaylist(Podcast24405.this.playlist);
                        Podcast24405.this.audioService.playerType = 2;
                    }

                    Podcast24405.this.supportInvalidateOptionsMenu();
                }

                // The expansion has ended whether or not a playlist came back, so the animation
                // stops either way.
                Podcast24405.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.mivorio.dev625086.app648218.Podcast24405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusInfo = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusInfo != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusInfo);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast24405.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }
            }

        }
    }

    /**
     * Reacts to cache broadcasts: STATUS_CHANGE redraws the list, DELETED shows a toast when the
     * URL belongs to this playlist, LOADED for either cache file this screen uses reruns the
     * reconciliation and redraws, ERROR shows a non-empty message, and CANCELLED causes no update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast24405.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (!"com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(action)) {
                    fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                    if (fileName != null && fileName.length() > 0 && Podcast24405.this.playlist != null) {
                        int indexOfDeletedFile = Podcast24405.this.playlist.indexOf(fileName);
                        if (indexOfDeletedFile != -1) {
                            Toast.makeText(Podcast24405.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(action)) {
                    fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24405_cache.dat"))) {
                        Podcast24405.this.cacheSyncTaskStart();
                        RecyclerView.Adapter adapter = Podcast24405.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                } else if (!"com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Toast.makeText(Podcast24405.this, error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                }
            } else {
                fileName = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && Podcast24405.this.playlist != null) {
                    Podcast24405.this.playlist.indexOf(fileName);
                }

            }
        }
    }

    /**
     * Acts only while isPlayingThisPlaylist holds. STATE_CHANGED redraws the list,
     * POSITION_CHANGED moves the seek bar and time text to SEEK_POSITION (0 when missing), and
     * ERROR puts its message in the title view; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED cause
     * no update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast24405.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast24405.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast24405.this.progressBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                    Podcast24405.this.progressBar.setProgress(seekPos);
                    String seekPosText = TimeFormatter.formatTime(seekPos);
                    if (Podcast24405.this.currentTimeView == null) {
                        Podcast24405.this.currentTimeView = (TextView) Podcast24405.this.findViewById(R.id.time_current);
                    }

                    if (Podcast24405.this.currentTimeView != null) {
                        Podcast24405.this.currentTimeView.setText(seekPosText);
                    }
                }

            } else if (!"com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!"com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Podcast24405.this.setTitleText(error);
                    }
                }

            }
        }
    }

    /**
     * Ends the fetch once its result is in, as showTrackInfo does: the track-info helpers
     * (Podcast24405TrackInfoLoadCallback, Podcast24405ShowTrackInfoRunnable) then fill every field
     * of the dialog, and onSaveInstanceState saves no fetch that has finished. The screen has no
     * title scrolling to stop.
     */
    void stopTitleScrolling() {
        this.pendingTrackInfoTask = null;
        this.pendingTrack = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it. The screen has no title
     * scrolling to start.
     */
    void startTitleScrolling() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before the dialog is shown: showDialog(2) runs onPrepareDialog, which fills
     * the dialog's views from the fields.
     */
    void showNewTrackInfoDetails() {
    }
}
