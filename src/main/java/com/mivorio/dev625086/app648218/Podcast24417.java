/*
 * Shows a podcast's episode list and drives playback, downloads, ringtone setting and track-info
 * dialogs for it. When the list's resource arrays exist, the list is loaded or expanded by
 * Podcast24417_PlaylistManager and comes back in a broadcast. Otherwise onCreate builds it
 * straight from those arrays. onStart binds AudioService and AudioCacheService and registers four
 * local receivers, and onStop saves, unbinds and unregisters them again. The playlist field is the
 * state the screen shares with the service, whose instance it adopts while both hold the same
 * list. CacheSyncTask brings cache entries into line with the files on disk and with the service's
 * current track.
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
import android.content.res.AssetFileDescriptor;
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
 * Row taps and long-press menus arrive from PlaylistAdapter through the two listener interfaces.
 * Player buttons arrive through onClick, which dispatches on the view id.
 */
public class Podcast24417 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static and only read in onCreateItemContextMenu, where it lets the Download and
     * Download-and-play entries appear at all.
     */
    private static boolean allowDownloads = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound follows the cache connection's callbacks. cacheStarted is set as soon as onStart
     * starts and binds the cache service, so a second onStart before the callback arrives does not
     * bind twice. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recently started sync task, so that onStop can cancel it.
     */
    private Podcast24417.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The text of the track info dialog (dialog 2), filled by showTrackInfo or by the lookup
     * callbacks and read by onPrepareDialog. Each value goes into the instance bundle under its
     * own key and is read back in onCreate, so an open dialog survives recreation with its text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending. It is saved as "GettingTrackInfo", and in
     * onCreate a restored value makes the playlist load with a maximum age of 0 instead of one
     * day.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URL by isNewHtml. For a live stream whose URL equals this value,
     * onPrepareDialog skips the remote lookup and shows empty stream info. It is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and track file arrays exist. The list then goes through the manager
     * service: it is loaded in onCreate, saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a request to expand the refresh action made before the
     * options menu existed. onCreateOptionsMenu replays it. needRefreshAction decides whether the
     * menu keeps the refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Passed to AppUtils.getAppName to build the share text when nothing else is available.
     * onCreate fills it from AppUtils.getAppThemeId while it still holds -1.
     */
    int fallbackTitleId = -1;
    /**
     * Carry the requested sound kind (1 ringtone, 2 notification, 3 alarm) and the row through the
     * permission dialogs and the system settings screen. -1 means nothing is pending, and each
     * path that ends a request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int seekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread's looper. The lookup results and the track-info
     * switch are posted through it, so dialogs are touched only on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, either when the audio service connects or in refreshListAdapter.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object. Its get() result is checked
            // for null below before any use.
            Podcast24417.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast24417.this.serviceBound = true;
            // Three cases follow. If the service has no list or an empty one, it takes this
            // screen's list. If it holds the same playlist, the screen adopts the service's
            // instance, so both share one object and later changes to shuffle or the current index
            // reach the service. If it holds a different list, it is left alone.
            if (Podcast24417.this.playlist != null && Podcast24417.this.audioService != null) {
                Playlist playlist_tmp = Podcast24417.this.audioService.getPlaylist();
                if (playlist_tmp == null || playlist_tmp.size() == 0) {
                    Podcast24417.this.audioService.setPlaylist(Podcast24417.this.playlist);
                    Podcast24417.this.audioService.playerType = 2;
                    Podcast24417.this.audioService.setCacheEnabled(true);
                }
                else if (Podcast24417.this.playlist.isSamePlaylist(playlist_tmp)) {
                    // After this swap the adapter must be pointed at the same instance, or its
                    // rows would show the old object's state.
                    Podcast24417.this.playlist = playlist_tmp;
                    Podcast24417.this.audioService.playerType = 2;
                    Podcast24417.this.audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast24417.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist_tmp);
                    }
                }
                // Started after binding so the sync can compare cache entries with the service's
                // current item and state.
                Podcast24417.this.startCacheSync();
                // The AutoPlayTrack index from the launch intent wins over autoPlayFirst. Both are
                // cleared afterwards, so auto-play fires once per launch. As in refreshListAdapter,
                // it starts only when the service is stopped, or paused on another list.
                AudioService service = Podcast24417.this.audioService;
                boolean isPlaylistPlaying = Podcast24417.this.playlist.isSamePlaylist(service.getPlaylist());
                boolean mayStart = service.isStopped() || (service.isPaused() && !isPlaylistPlaying);
                if (Podcast24417.this.autoPlayTrack >= 0) {
                    if (mayStart) {
                        Podcast24417.this.playTrack(Podcast24417.this.autoPlayTrack);
                    }
                    Podcast24417.this.autoPlayTrack = -1;
                    Podcast24417.this.autoPlayFirst = false;
                } else if (Podcast24417.this.autoPlayFirst) {
                    if (mayStart) {
                        Podcast24417.this.playTrack(0);
                    }
                    Podcast24417.this.autoPlayFirst = false;
                }
            }
            // onPrepareOptionsMenu runs again and shows "go to current track" only now that the
            // service is known to play this list.
            Podcast24417.this.supportInvalidateOptionsMenu();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
            // the next onStart rebinds because serviceBound is false.
            Podcast24417.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The callback first switches the service to the shared cache file and then merges the
            // per-screen file into it. onStart repeats the same pair when the service is already
            // bound.
            Podcast24417.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast24417.this.cacheBound = true;
            String sharedCacheFilename = "audio_cache.dat";
            Podcast24417.this.cacheService.switchToFile(sharedCacheFilename);
            String cacheFilename = "Podcast24417_cache.dat";
            Podcast24417.this.cacheService.mergeCacheFile(cacheFilename);
            // Caching is enabled on the player only while it plays this playlist. A player busy
            // with another list keeps its own setting.
            if (Podcast24417.this.audioService != null && Podcast24417.this.playlist != null && Podcast24417.this.playlist.isSamePlaylist(Podcast24417.this.audioService.getPlaylist())) {
                Podcast24417.this.audioService.setCacheEnabled(true);
            }
            // The adapter may not exist yet while the list is still loading. In that case
            // refreshListAdapter hands the cache service over when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24417.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast24417.this.cacheService);
            }
            Podcast24417.this.startCacheSync();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            // Rows stop reading cache state at once, because the adapter's source is set to null
            // with the service gone.
            Podcast24417.this.cacheBound = false;
            Podcast24417.this.cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24417.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };
    /**
     * Each run flips the current-time view. Trace: with blinkVisible false the view is hidden (4
     * is View.INVISIBLE) and the flag becomes true, and the next run shows it (0) and sets the
     * flag false. The flag therefore means "hidden now, shown on the next run".
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Podcast24417.this.currentTimeView != null) {
                int i = 0;
                TextView textView = Podcast24417.this.currentTimeView;
                if (!Podcast24417.this.blinkVisible) {
                    i = 4;
                }
                textView.setVisibility(i);
                Podcast24417.this.blinkVisible = !Podcast24417.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and the time text. A position of -1 puts -1
     * into the bar and shows "0:00". The runnable re-posts itself on the seek bar every 1000 ms
     * only while the service reports playing, so the loop ends on its own when playback stops or
     * the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Podcast24417.this.audioService != null) {
                if (Podcast24417.this.seekBar != null) {
                    int pos = Podcast24417.this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        Podcast24417.this.seekBar.setProgress(pos);
                        String oHMS = TimeFormatter.formatTime(pos);
                        if (Podcast24417.this.currentTimeView == null) {
                            // The time view is looked up once and cached. onStop leaves this field
                            // alone, but it is re-read whenever it is null.
                            Podcast24417.this.currentTimeView = (TextView) Podcast24417.this.findViewById(R.id.time_current);
                        }
                        if (Podcast24417.this.currentTimeView != null) {
                            Podcast24417.this.currentTimeView.setText(oHMS);
                        }
                    } else {
                        Podcast24417.this.seekBar.setProgress(pos);
                        String zeroTime = "0:00";
                        if (Podcast24417.this.currentTimeView == null) {
                            Podcast24417.this.currentTimeView = (TextView) Podcast24417.this.findViewById(R.id.time_current);
                        }
                        if (Podcast24417.this.currentTimeView != null) {
                            Podcast24417.this.currentTimeView.setText(zeroTime);
                        }
                    }
                    if (Podcast24417.this.audioService.isPlaying()) {
                        Podcast24417.this.seekBar.postDelayed(Podcast24417.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24417_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wraps the play intent in an immutable service PendingIntent. Android treats PendingIntents
     * with the same request code and an equivalent intent as one, and extras are not part of that
     * comparison, so the context-menu caller passes a fresh RequestCodes.next() code and each
     * deferred play keeps its own track extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int request_code) {
        return PendingIntent.getService(context, request_code, buildPlayIntent(context, playlist, trackIndex, trackTitle), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the explicit PLAY action for AudioService with the track index, player type 2, the
     * playlist id when there is a list, the manager prefix and a non-empty title. A nested
     * PendingIntent that asks the manager to load Podcast24417_playlist.json goes along with it,
     * so whoever fires this intent later can have the saved list loaded without this screen.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_MANAGER_PREFIX", Podcast24417_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TITLE", trackTitle);
        }
        String playlistFilename = "Podcast24417_playlist.json";
        Intent load_intent = Podcast24417_PlaylistManager.createLoadIntent(context, playlistFilename);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load_intent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /**
     * Builds "title (album, artist, date) url" inside the listening_to string. Trace: title "Ep
     * 1", artist "Ann", no album, no date gives "Ep 1 (Ann) " followed by the URL. With only a
     * date it gives "Ep 1 (" + formatted date + ")". With an empty title only the URL is used, and
     * a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String item_title = item.title;
            if (item_title != null && item_title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.publishedDate;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    item_title += " (";
                    if (haveAlbum) {
                        item_title += album;
                        if (haveArtist) {
                            item_title += ", " + artist;
                        }
                        if (haveYear) {
                            // publishedDate is parsed by DateParser and formatted for the device
                            // locale with DateUtils.
                            Date yearDate = DateParser.parse(year);
                            item_title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
                        }
                    } else if (!haveArtist) {
                        if (haveYear) {
                            Date yearDate2 = DateParser.parse(year);
                            item_title += DateUtils.formatDateTime(this, yearDate2.getTime(), 524304);
                        }
                    } else {
                        item_title += artist;
                        if (haveYear) {
                            Date yearDate3 = DateParser.parse(year);
                            item_title += ", " + DateUtils.formatDateTime(this, yearDate3.getTime(), 524304);
                        }
                    }
                    item_title += ")";
                }
                if (item_title.length() > 0) {
                    item_title += " ";
                }
                playingText = item_title + item.url;
            } else {
                String item_url = item.url;
                if (item_url != null && item_url.length() > 0) {
                    playingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Second permission step for setting a sound; the first, WRITE_SETTINGS, is handled before
     * this is called. Without storage permission it asks for it and returns, and
     * onRequestPermissionsResult continues. With permission it sets the sound at once and clears
     * the pending values.
     */
    private void setRingtoneAfterPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android reports that a rationale should be shown, the explanation dialog comes
            // first and only its OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String dialogText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener: -1 is the positive button and starts
                        // the request, and -2 or any other value drops the pending request.
                        switch (which) {
                            case -2:
                                Podcast24417.this.pendingPermissionType = -1;
                                Podcast24417.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The request code is the pending sound kind, 1 to 3, which
                                // onRequestPermissionsResult maps back to the ringtone type.
                                ActivityCompat.requestPermissions(Podcast24417.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast24417.this.pendingPermissionType);
                                return;
                            default:
                                Podcast24417.this.pendingPermissionType = -1;
                                Podcast24417.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancels = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast24417.this.pendingPermissionType = -1;
                        Podcast24417.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(dialogText, listener, cancels);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        } else {
            // Menu kinds map onto the ringtone type numbering used by setTrackAsRingtone and
            // getRingtoneTypeName: 1 stays 1, 2 stays 2 and alarm 3 becomes 4. An unknown type
            // sets nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setTrackAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, 4);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with the given age limit. onCreate
     * passes 0 or 86400000 ms (one day), and onRestart passes one day. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver expands the
     * list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.LOAD", null, this, Podcast24417_PlaylistManager.class);
        String playlistFilename = "Podcast24417_playlist.json";
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the long-press menu for one row. Each entry's group id is the action that
     * onContextItemSelected handles, and its item id is the row position. An invalid position
     * gives an empty menu, and without a cache service only the sound, Share and track info
     * entries can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // These numbers are the cases of the switch in onContextItemSelected, which also handles
        // the literal groups 1 to 3 (sounds) and 6 (track info). Renumbering one side alone would
        // send taps to the wrong action.
        int MENU_GROUP_DELETE = 19;
        int MENU_GROUP_REWIND = 18;
        int MENU_GROUP_STOP = 17;
        int MENU_GROUP_PAUSE = 16;
        int MENU_GROUP_PLAY = 15;
        int MENU_GROUP_STREAM = 14;
        int MENU_GROUP_CANCEL_DOWNLOAD = 13;
        int MENU_GROUP_DOWNLOAD = 12;
        int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
        int MENU_GROUP_SHARE = 4;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The first branch covers a downloadable remote item whose file is not cached yet, and
            // it offers download and stream actions. The else branch covers cached, local or
            // non-downloadable items and offers plain playback controls.
            if (this.cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.cacheService.hasCachedFile(item.url)) {
                    boolean downloadCanStart = false;
                    // A download may start unless the entry is already queued, downloading,
                    // downloaded or playing. Any other status, including no entry at all, allows
                    // it.
                    if (allowDownloads) {
                        String streamUrl_ = item.url;
                        if (this.cacheService != null) {
                            CacheItem.CacheStatus status = this.cacheService.getStatus(streamUrl_);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
                                downloadCanStart = false;
                            } else {
                                downloadCanStart = true;
                            }
                        }
                        if (downloadCanStart) {
                            // While the item is streaming, only plain Download is offered, not
                            // Download and play.
                            if (this.cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String cancelUrl_ = item.url;
                    boolean isDownloading = false;
                    if (this.cacheService != null && this.cacheService.getStatus(cancelUrl_) == CacheItem.CacheStatus.DOWNLOADING) {
                        isDownloading = true;
                    }
                    if (isDownloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl_2 = item.url;
                    // Stream is offered unless the entry is streaming, downloading, downloaded or
                    // playing. A queued download can therefore still be streamed.
                    boolean streamCanStart = false;
                    if (this.cacheService != null) {
                        CacheItem.CacheStatus status_2 = this.cacheService.getStatus(streamUrl_2);
                        if (status_2 == CacheItem.CacheStatus.STREAMING || status_2 == CacheItem.CacheStatus.DOWNLOADING || status_2 == CacheItem.CacheStatus.DOWNLOADED || status_2 == CacheItem.CacheStatus.PLAYING) {
                            streamCanStart = false;
                        } else {
                            streamCanStart = true;
                        }
                    }
                    if (streamCanStart) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as this track only when the service holds this playlist and the
                    // row is the list's active index. Pause needs that plus playing, and Stop
                    // needs playing or paused.
                    boolean isPlayingThisPlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isThisTrack = false;
                    if (isPlayingThisPlaylist && this.playlist.isActiveIndex(position)) {
                        isThisTrack = true;
                    }
                    if (isThisTrack && this.audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isThisTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getSavedPosition(item.url) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isThisTrack2 = false;
                    boolean isPlayingThisPlaylist2 = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isPlayingThisPlaylist2 && this.playlist.isActiveIndex(position)) {
                        isThisTrack2 = true;
                    }
                    // This branch reads the playlist's own playbackState, which
                    // setCurrentPlaylistFromReceiver copies from the service, instead of asking
                    // the service. Play is hidden only when this row is the active one and
                    // Playing.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isThisTrack2 || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isThisTrack2) {
                        // Pause is offered while Preparing as well, and Stop for any state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getSavedPosition(item.url) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete needs a file actually present in the cache for this URL.
                    if (item != null && this.cacheService.hasCachedFile(item.url)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // The sound, Share and track info entries do not depend on the cache service, so they
            // are added in both branches and also when no cache service is bound.
            if (ringtoneAllowed) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm);
            }
            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24417_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24417_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.launch(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Group ids: 6 is track info, 1 to 3 are ringtone, notification and alarm, 4 is share, and 11
     * to 19 are the entries built in onCreateItemContextMenu. The item id is the playlist position. An
     * id of -1, or an unknown group, goes to the superclass. Every handled group returns true,
     * even when its checks stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            // Track info stores the item first, because onPrepareDialog for dialog 3 reads
            // trackInfoItem to choose and start the lookup. A null playlist or item shows nothing.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    // Setting a sound first needs WRITE_SETTINGS, granted through the system
                    // screen, and then WRITE_EXTERNAL_STORAGE. Each kind is gated by its own
                    // allowed flag.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                        break;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                        break;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                        break;
                    }
                    break;
                case 4:
                    // Share sends the same "listening to" text as the options menu. The app-name
                    // fallback is used only if that text comes back empty.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String playingText = buildNowPlayingText(item);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                        break;
                    }
                    break;
                case 11:
                    // Download and play applies only to downloadable, non-stream items. The
                    // deferred play intent is handed over with the download, either through the
                    // bound cache service or, when none is bound, as AUTOPLAY extras on a DOWNLOAD
                    // intent that starts the cache service.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.sourceType.isStream()) {
                            int deferredRequestCode = RequestCodes.next();
                            final PendingIntent pending_intent = buildPlayPendingIntent(this, this.playlist, position, item.title, deferredRequestCode);
                            if (pending_intent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.url, false, true, pending_intent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY_INTENT", pending_intent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast24417");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                    break;
                case 12:
                    // Same two routes as above, but without an autoplay intent and with AUTOPLAY
                    // false.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.sourceType.isStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.url, false);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item.url);
                                intent2.putExtra("com.mivorio.dev625086.app648218.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel needs the bound cache service, because there is no intent route for
                    // it.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                // Stream and Play both go through playTrack, which adds the cache's saved position
                // as the seek target.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24417");
                    break;
                case 16:
                    // Pause and Stop act only on the track the service is playing from this list.
                    // The player type and cache flag are set before the intent, as playTrack does.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        Intent intent3 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent3);
                        break;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        Intent intent4 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent4);
                        break;
                    }
                    break;
                case 18:
                    // For the active track the player seeks to 0 and the saved progress is reset.
                    // For any other row only the saved progress is reset, which needs the cache
                    // service. The rows are redrawn so the change shows.
                    if (this.audioService != null && this.playlist != null) {
                        boolean doRefresh = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActiveIndex(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                            }
                            doRefresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                            if (adapter3 != null) {
                                adapter3.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.url);
                                break;
                            } else {
                                Intent intent5 = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", item.url);
                                startService(intent5);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Uses the ringtone numbering: 1 ringtone, 2 notification, 4 alarm. 3 and any other value
     * throw, so the menu kinds must be mapped before calling this.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int i;
        switch (ringtoneType) {
            case 1:
                i = R.string.ringtone;
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case 4:
                i = R.string.alarm_sound;
                break;
        }
        return getString(i);
    }

    /**
     * WRITE_SETTINGS is granted per app from API 23 on. Earlier versions have no such check, so it
     * counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, not the intent,
     * before the SAVE request is sent. The answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.SAVE", null, this, Podcast24417_PlaylistManager.class);
        String playlistFilename_tmp = "Podcast24417_playlist.json";
        intent.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", playlistFilename_tmp);
        Podcast24417_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each call starts a new task and keeps only the latest in cacheSyncTask for onStop. It is
     * called after each service connects and when a cache file finishes loading.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new Podcast24417.CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a phone type of 0,
        // PHONE_TYPE_NONE, means none. This decides whether a ringtone (type 1) may be set.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before the menu exists there is no item to expand, so the request is parked in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void collapseRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playback state name and the current index. It uses activity-private preferences with a
     * synchronous commit. restoreListPosition reads back only "listIndex".
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The mode comes from the playlist when there is one, else from the service's play order, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlayOrder();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Publishes an empty list shell with the same name as the one onCreate builds, then asks the
     * manager to fill it from the four resource arrays and save it afterwards. The refresh action
     * shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent_tmp = new Intent("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24417_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24417/podcast_playlist_27";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24417_Episode";
        Podcast24417_PlaylistManager.setCurrentPlaylist(builder.build());
        intent_tmp.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24417_track_files);
        intent_tmp.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24417_track_titles);
        intent_tmp.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24417_track_descriptions);
        intent_tmp.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24417_track_types);
        intent_tmp.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.FILENAME", "Podcast24417_playlist.json");
        intent_tmp.putExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent_tmp);
        expandRefreshAction();
    }

    /**
     * The text is kept in statusText so it is saved and restored, and the title view lookup is
     * cached. playTrack and onStop reset that cache.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * for ringtones (type 1) a phone radio. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the asset folder and the type, which here uses the
     * ringtone numbering 1, 2 or 4.
     */
    private void setTrackAsRingtone(final int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.sourceType.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetDir);
                intent.putExtra("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * The current index is set on the playlist before the adapter item is read. Nothing is sent
     * unless both the row's item and a service reference exist. The PLAY intent carries the index,
     * and any saved position of 0 or more as SEEK_TO.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        if ((adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                int seekTo = this.cacheService.getSavedPosition(item.url);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The title view is dropped from the cache so setStatusText looks it up again.
            this.trackTitleView = null;
            // This covers a service reference that outlived a disconnect: the PLAY intent is
            // reused to bind again.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * First permission step. OK opens the system MANAGE_WRITE_SETTINGS screen for this package
     * with request code 50, and onActivityResult continues from there with the pending values.
     * Cancel, back or any other button clears them.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        String dialogText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast24417.this.pendingPermissionType = -1;
                        Podcast24417.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev625086.app648218"));
                        Podcast24417.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast24417.this.pendingPermissionType = -1;
                        Podcast24417.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancels = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast24417.this.pendingPermissionType = -1;
                Podcast24417.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(dialogText, clicks, cancels);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. A
     * null or empty message shows no toast, which is how the options-menu items call it. One Toast
     * object is reused, so quick taps replace the text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev625086.app648218.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * The adapter is created on the first call with the current list and cache service, which may
     * be null, and is updated on later calls. The scroll position saved by saveListPosition is
     * then restored.
     */
    private void refreshListAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast24417));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setCacheSource(this.cacheService);
                    }
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // Auto-play as in the audio connection: AutoPlayTrack wins over autoPlayFirst, and
                // it starts only when the service is stopped, or paused on another list. Without a
                // service the flags stay set for onServiceConnected.
                if (this.autoPlayTrack >= 0) {
                    boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayFirst) {
                    return;
                } else {
                    boolean isPlaylistPlaying2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying2)) {
                        playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Hands a newly loaded list to the service without losing its place. A service with no list
     * simply takes it. A service playing an unrelated list keeps it, because of the early return.
     * Otherwise the service's playback state is copied into the new list.
     */
    private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceCurrentPlaylist = this.audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!serviceCurrentPlaylist.isSame(this.playlist)) {
                    if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int currentIndex = serviceCurrentPlaylist.getCurrentIndex();
                    // The service's own index is kept while its item still matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URL. Trace: index -1 and current URL "b.mp3" at row 4
                    // of the new list gives index 4. A result that is not a valid index is not
                    // applied.
                    if (currentIndex == -1 || !AudioItem.isSameItem(serviceCurrentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The pending lookup is cleared at once, so onSaveInstanceState no longer saves it. The dialog
     * switch is posted to the main-thread handler because lookup callbacks may arrive from
     * elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // removeDialog drops the progress dialog, so a later showDialog(3) creates a
                    // fresh one.
                    Podcast24417.this.removeDialog(3);
                    String txt_metadata_general = "";
                    String newline = System.getProperty("line.separator");
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Podcast24417.this.trackInfoTitle = item.title;
                    } else {
                        Podcast24417.this.trackInfoTitle = streamInfo.getNowPlaying().length() > 0 ? item.title + newline + newline + streamInfo.getNowPlaying() : item.title;
                        // Any non-zero online field counts as online.
                        String status = Podcast24417.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream lines are joined with the system line separator: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        txt_metadata_general = status + newline + Podcast24417.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + newline + Podcast24417.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + newline + Podcast24417.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + newline + Podcast24417.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    Podcast24417.this.trackInfoShoutcast = txt_metadata_general;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this path.
                    Podcast24417.this.trackInfoArtist = "";
                    Podcast24417.this.trackInfoAlbum = "";
                    Podcast24417.this.trackInfoYear = "";
                    Podcast24417.this.trackInfoDescription = item.description;
                    Podcast24417.this.trackInfoScrollY = 0;
                    Podcast24417.this.showingTrackInfo = true;
                    Podcast24417.this.showDialog(2);
                    Podcast24417.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the lookup once its result is in, as showTrackInfo does: onSaveInstanceState then saves
     * no lookup, and the track-info helpers fill every field of the dialog.
     */
    void removeAllStreamInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top, as showTrackInfo leaves it.
     */
    void dismissOldStreamInfo() {
        this.trackInfoScrollY = 0;
    }

    /** Nothing to do: the screen has no dynamic buttons, and onPrepareDialog fills the dialog. */
    void setInfoForDynamicButtons() {
    }

    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancels) {
        // OK and Cancel share one click listener, which tells them apart by the button value. Back
        // or touching outside goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(dialogText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancels).create().show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 comes back from the system WRITE_SETTINGS screen. The result code is not
            // used: the permission is checked again, and only with both pending values set does
            // the flow go on to the storage step. Every result still reaches the superclass.
            case 50:
                if (!canWriteSettings()) {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                else if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(this.pendingPermissionType, this.pendingTrackIndex);
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();
            if (vid == R.id.play) {
                // Play hands the whole list to the service and starts at its current index, or at
                // 0 without a list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24417");
                }
            } else if (vid == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent2);
                }
            } else if (vid == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent3);
                }
            } else if (vid == R.id.prev) {
                // While the service plays this list, Previous and Next go to the service.
                // Otherwise they only move the list's own cursor and redraw the rows, and without
                // a list they show a toast.
                if (isPlayingThisPlaylist()) {
                    Intent intent4 = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    startService(intent4);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent5 = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    startService(intent5);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (vid == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode;
                    String message;
                    // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL. With no
                    // playlist only the toast appears.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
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
                    return;
                } else if (vid == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist the mode reads as OFF, so a tap sets ONE_TRACK on the service and
                    // in preferences only.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24417_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingTrackInfo_tmp = false;
        boolean gettingTrackInfo_tmp = false;
        if (this.fallbackTitleId == -1) {
            this.fallbackTitleId = AppUtils.getAppThemeId(this);
        }
        // Restores the track-info text, the pending lookup, the status text and the refresh action
        // flags saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo_tmp = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo_tmp;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo_tmp = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst is always false here, so only an AutoPlayTrack index can start playback on
        // launch.
        this.autoPlayFirst = false;
        // If the manager is already loading, no second load starts. On a fresh start the
        // expandable flags are worked out again, and the progress action is shown if an expansion
        // is running. The answer still arrives through PlaylistManagerReceiver.
        if (Podcast24417_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.hasResources(this, R.array.Podcast24417_track_types, R.array.Podcast24417_track_files);
                this.needRefreshAction = isExpandable;
                this.playlistExpandable = isExpandable;
            }
            if (Podcast24417_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else {
            long maxAge;
            this.playlistExpandable = Playlist.hasResources(this, R.array.Podcast24417_track_types, R.array.Podcast24417_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // An open or pending track-info dialog makes the load ask for a maximum age of 0.
                // Otherwise it asks for 86400000 ms, one day.
                if (showingTrackInfo_tmp || gettingTrackInfo_tmp) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // Without the resource arrays there is no manager round trip: the list is built at
                // once with repeat off and the current shuffle mode, and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24417/podcast_playlist_27";
                builder = builder.withResources(this, R.array.Podcast24417_track_files, R.array.Podcast24417_track_titles, R.array.Podcast24417_track_descriptions, R.array.Podcast24417_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClass = "com.mivorio.dev625086.app648218.Podcast24417_Episode";
                this.playlist = builder.build();
                refreshListAdapter();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int type) {
        switch (type) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int i) {
                        Podcast24417.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Podcast24417.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and drops the dialog. If
                // no task is running, cancelling only closes it.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (Podcast24417.this.trackInfoTask != null) {
                            Podcast24417.this.trackInfoTask.cancel(true);
                            Podcast24417.this.trackInfoTask = null;
                            Podcast24417.this.trackInfoItem = null;
                            Podcast24417.this.removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(type);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is on, the Share item is set to show as an action with an icon. When it is
        // off, the item is removed.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshItem only when the list can be expanded, so that
        // expandRefreshAction and collapseRefreshAction can reach it. A request parked before the
        // menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled, and its item and the service reference are dropped, so late
        // results find no pending lookup.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Same test as onPrepareOptionsMenu: the service must play this list and it must
                // have a current index. Otherwise a toast reports that there is no current track.
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isPlaylistPlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast24417_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24417_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The position is saved before expanding, so refreshListAdapter restores the same
                // row when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24417");
                return true;
            case R.id.repeat_mode_all:
                // With no playlist, the repeat and shuffle items fall through to the superclass
                // instead of returning true.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // While the service is active, the share text is its now-playing text unless that
                // is empty or equals the no_track string, followed by a space and the URL when
                // there is a current item. Otherwise the text is built from the list's current
                // item.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String sendText = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The playlist is the service's too while it plays this playlist.
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                    return true;
                }
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                // Stop is reported as handled even when no service is bound.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so that a recreated screen, or a list reloaded later, scrolls back
        // to the same row.
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 this fills each section, and hides its heading, line and text when the value is
     * empty. For dialog 3 it starts the lookup: RemoteTrackInfoTask for live streams, AssetMetadataTask for
     * bundled assets, RemoteMetadataTask for everything else. Each result closes dialog 3 and opens
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only for a non-empty value, so the text filled by
            // showTrackInfo, with blank artist, album and year, shows only title, stream data and
            // description.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the view has laid out the new
                        // description text. A direct scrollTo could land before there is anything
                        // to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast24417.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The item is read once, so the branches below use one snapshot even if a callback
            // clears the field meanwhile.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.sourceType.isStream()) {
                    // A stream URL equal to lastBadHtml gets no remote lookup and goes straight to
                    // the empty info dialog.
                    if (isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Podcast24417InfoDownloadListener(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback listener = new Podcast24417TrackInfoLoadedCallback(this, item);
                if (item.isLocalAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = this.playlist != null ? this.playlist.assetDir : null;
                        // The asset path joins the playlist's asset folder and the item URL.
                        // Trace: folder "audio" and URL "ep1.mp3" give "audio/ep1.mp3". A null or
                        // empty folder uses the URL alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Podcast24417ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither streams nor bundled assets have their metadata read from
                // their URL.
                RemoteMetadataTask urlTask = new RemoteMetadataTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is closed again
            // with the error toast.
            if (this.handler != null) {
                this.handler.post(new Podcast24417TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isPlaylistPlaying && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneAfterPermission, and a first result of 0 is
        // PERMISSION_GRANTED. Alarm (3) maps to ringtone type 4. An empty result array, from an
        // interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared on every outcome, including codes handled by the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists that go through the manager are refreshed here. EXPANDED expands again and
        // SAVED reloads with a one-day maximum age. Any other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Podcast24417_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved only when present. onCreate reads a null
        // "GettingTrackInfo" as no lookup.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise no offset is written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindRequested keeps repeated starts from binding again before the connection
        // callback arrives. onStop resets both flags after unbinding.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, 1);
        }
        // The cache service is started as well as bound. If it is already bound, the shared and
        // per-screen cache files are applied again instead.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev625086.app648218.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.switchToFile("audio_cache.dat");
            this.cacheService.mergeCacheFile("Podcast24417_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so every start-stop pair registers once.
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioReceiver == null) {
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
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app648218.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving it.
        if (this.playlistExpandable && !Podcast24417_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The adapter loses its cache source before the cache service is unbound, so rows do not
        // read from a released service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // A save of the cache is requested before unbinding, with whatever service reference is
        // held at that moment.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped. The progress runnable then stops, because it needs a seek
        // bar, and setStatusText looks the title view up again.
        this.trackTitleView = null;
        this.seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int i) {
        // -1 means no color, and the last color is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this list, so another list's
            // state, position or errors never reach this screen.
            if (Podcast24417.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev625086.app648218.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev625086.app648218.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev625086.app648218.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast24417.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else if ("com.mivorio.dev625086.app648218.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast24417.this.seekBar != null) {
                        // The position extra defaults to 0 and drives both the seek bar and the
                        // formatted time text.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev625086.app648218.extra.SEEK_POSITION", 0);
                        Podcast24417.this.seekBar.setProgress(seekPosition);
                        String oHMS = TimeFormatter.formatTime(seekPosition);
                        if (Podcast24417.this.currentTimeView == null) {
                            Podcast24417.this.currentTimeView = (TextView) Podcast24417.this.findViewById(R.id.time_current);
                        }
                        if (Podcast24417.this.currentTimeView != null) {
                            Podcast24417.this.currentTimeView.setText(oHMS);
                        }
                    }
                    return;
                } else if ("com.mivorio.dev625086.app648218.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev625086.app648218.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.mivorio.dev625086.app648218.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Podcast24417.this.setStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev625086.app648218.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev625086.app648218.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the list is replaced: the service counts as playing this list
                // when it has no list or holds the one being replaced.
                boolean isPlaylistPlaying = Podcast24417.this.audioService != null && (Podcast24417.this.audioService.getPlaylist() == null || Podcast24417.this.audioService.getPlaylist().isSamePlaylist(Podcast24417.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the old list's shuffle mode carries over. The new
                // list's repeat mode is always forced to OFF.
                Playlist.ShuffleMode shuffleMode = Podcast24417.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast24417_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast24417.this.playlist = loadedPlaylist;
                    Podcast24417.this.playlist.repeatMode = repeatMode;
                    Podcast24417.this.playlist.shuffleMode = shuffleMode;
                    // Syncing with the service comes before the adapter refresh, so the rows
                    // already show the service's current track and state.
                    Podcast24417.this.setCurrentPlaylistFromReceiver(Podcast24417.this.playlist);
                    Podcast24417.this.refreshListAdapter();
                    Podcast24417.this.savePlaylist();
                    if (isPlaylistPlaying) {
                        Podcast24417.this.audioService.setPlaylist(Podcast24417.this.playlist);
                        Podcast24417.this.audioService.playerType = 2;
                    }
                    Podcast24417.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // With no saved list to load, the list is expanded from resources and saved
                // afterwards.
                Podcast24417.this.expandPlaylist();
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isPlaylistPlaying2 = Podcast24417.this.audioService != null && (Podcast24417.this.audioService.getPlaylist() == null || Podcast24417.this.audioService.getPlaylist().isSamePlaylist(Podcast24417.this.playlist));
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Podcast24417.this.getShuffleMode();
                Playlist playlist3 = Podcast24417_PlaylistManager.getCurrentPlaylist();
                if (playlist3 != null) {
                    Podcast24417.this.playlist = playlist3;
                    Podcast24417.this.playlist.repeatMode = repeatMode2;
                    Podcast24417.this.playlist.shuffleMode = shuffleMode2;
                    Podcast24417.this.setCurrentPlaylistFromReceiver(Podcast24417.this.playlist);
                    // No explicit save is needed here, because the expand request asked the
                    // manager to save after expanding. The refresh action collapses even when no
                    // list came back.
                    Podcast24417.this.refreshListAdapter();
                    if (isPlaylistPlaying2) {
                        Podcast24417.this.audioService.setPlaylist(Podcast24417.this.playlist);
                        Podcast24417.this.audioService.playerType = 2;
                    }
                    Podcast24417.this.supportInvalidateOptionsMenu();
                }
                Podcast24417.this.collapseRefreshAction();
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev625086.app648218.Podcast24417.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.mivorio.dev625086.app648218.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect, which is to stop the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast24417.this.collapseRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Status changes can affect any row, so all rows are redrawn.
            if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = Podcast24417.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev625086.app648218.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                if (fromUri2 != null && fromUri2.length() > 0 && Podcast24417.this.playlist != null) {
                    Podcast24417.this.playlist.indexOf(fromUri2);
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri3 = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                // The toast appears only when the deleted URL belongs to this list.
                if (fromUri3 != null && fromUri3.length() > 0 && Podcast24417.this.playlist != null && Podcast24417.this.playlist.indexOf(fromUri3) != -1) {
                    Toast.makeText(Podcast24417.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FILENAME");
                if (filename != null) {
                    String sharedCacheFilename = "audio_cache.dat";
                    String cacheFilename = "Podcast24417_cache.dat";
                    // Only the shared cache file or this screen's cache file triggers a new sync
                    // and a redraw. Loads of other files are ignored.
                    if (filename.equals(sharedCacheFilename) || filename.equals(cacheFilename)) {
                        Podcast24417.this.startCacheSync();
                        RecyclerView.Adapter adapter2 = Podcast24417.this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else {
                if ("com.mivorio.dev625086.app648218.AudioCache.broadcast.ERROR".equals(intentAction)) {
                    String error = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(Podcast24417.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles each cache entry of the list with the files on disk
     * and with the player. It returns whether anything changed, so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        @Override // android.os.AsyncTask
        protected final Boolean doInBackground(Void... voidArr) {
            boolean dirty = false;
            AudioCacheService cacheService = Podcast24417.this.cacheService;
            if (!(Podcast24417.this.playlist == null || cacheService == null)) {
                boolean externalStorageMounted = StorageUtils.isExternalStorageReadable();
                boolean canDownload = StorageUtils.isExternalStorageWritable();
                if (Podcast24417.this.audioService != null) {
                    boolean isPlaylistPlaying = Podcast24417.this.playlist.isSamePlaylist(Podcast24417.this.audioService.getPlaylist());
                    // When the service plays another list, an empty item is the comparison target
                    // for item.isSameTrack below.
                    AudioItem playingItem = isPlaylistPlaying ? Podcast24417.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Podcast24417.this.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = Podcast24417.this.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean itemIsPlaying = item.isSameTrack(playingItem);
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A flagged entry whose file is gone loses its flag. A DOWNLOADED
                                // entry without a flag gets one if its file exists, or is reset to
                                // NONE if it does not. If external storage is not readable, every
                                // file counts as missing.
                                if (cacheItem.flagged) {
                                    boolean fileExists = false;
                                    if (externalStorageMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        cacheService.setFileFlag(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists2 = false;
                                    if (externalStorageMounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists2 = true;
                                    }
                                    if (fileExists2) {
                                        cacheService.setFileFlag(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued entry is downloaded again when storage is writable and
                                // the item is downloadable and not a stream. A PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isStream()) {
                                        cacheService.download(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaylistPlaying || !itemIsPlaying)) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track is then marked STREAMING or PLAYING
                            // while it plays, or PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (isPlaylistPlaying && itemIsPlaying) {
                                CacheItem.CacheStatus status2 = null;
                                if (Podcast24417.this.audioService.isPlaying()) {
                                    status2 = Podcast24417.this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (Podcast24417.this.audioService.isPaused()) {
                                    status2 = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status2 != null) {
                                    cacheService.setStatus(fromUri, status2);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no player state to compare, so only the file
                    // checks run.
                    int trackCount2 = Podcast24417.this.playlist.size();
                    for (int i2 = 0; i2 < trackCount2 && !isCancelled(); i2++) {
                        AudioItem item2 = Podcast24417.this.playlist.getItem(i2);
                        if (item2 != null) {
                            String fromUri2 = item2.url;
                            if (cacheService.isInCache(fromUri2)) {
                                CacheItem cacheItem2 = cacheService.getCacheItem(fromUri2);
                                if (cacheItem2.flagged) {
                                    boolean fileExists3 = false;
                                    if (externalStorageMounted && cacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem2.fileName)).exists()) {
                                        fileExists3 = true;
                                    }
                                    if (!fileExists3) {
                                        cacheService.setFileFlag(fromUri2, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem2.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists4 = false;
                                    if (externalStorageMounted && cacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem2.fileName)).exists()) {
                                        fileExists4 = true;
                                    }
                                    if (fileExists4) {
                                        cacheService.setFileFlag(fromUri2, true);
                                    } else {
                                        cacheService.setStatus(fromUri2, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (Podcast24417.this.playlist != null) {
                AudioCacheService service = Podcast24417.this.cacheService;
            }
            return dirty;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Boolean bool) {
            // A cancelled task or one with no change leaves the rows as they are.
            if (!isCancelled() && bool && Podcast24417.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast24417.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
